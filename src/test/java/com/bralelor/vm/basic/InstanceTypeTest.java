/*
 * Checks the instance-type endpoints against the instance_type table. Types are created by posting
 * JSON through add, read back through the list endpoints, and counted in the table with count.
 * Every name passed to add is recorded before the request, so cleanUp deletes rows by name even
 * when the request failed or the test ended early.
 */
package com.bralelor.vm.basic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** List instance types; create and delete instance types. */
class InstanceTypeTest extends BasicTestSupport {
    private final List<String> names = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        names.forEach(name -> jdbcTemplate.update("delete from instance_type where name = ?", name));
    }

    private JSONObject add(String name, Integer cpu, Integer memory) throws Exception {
        // Recorded before posting, so a name is cleaned up whatever the request does.
        names.add(name);
        JSONObject type = new JSONObject();
        type.put("name", name);
        type.put("cpu", cpu);
        type.put("memory", memory);
        // "other" is sent, but the test expects the stored and returned service to be "vm".
        type.put("service", "other");
        return JSON.parseObject(postAsAdmin("/instance-type/add", type));
    }

    private int count(String name) {
        return jdbcTemplate.queryForObject("select count(*) from instance_type where name = ?", Integer.class, name);
    }

    @Test
    void typesAreAddedUniqueByNameAndDeleted() throws Exception {
        String name = unique("type");
        JSONObject added = add(name, 3, 6);
        Integer id = added.getInteger("id");
        assertNotNull(id);
        assertEquals("vm", added.getString("service"));
        assertEquals(Map.of("name", name, "cpu", 3, "memory", 6, "service", "vm"),
                jdbcTemplate.queryForMap("select name, cpu, memory, service from instance_type where id = ?", id));

        // Neither a duplicate name nor a null cpu may be stored; the count staying at 1 shows that
        // no second row appeared.
        failure(() -> add(name, 4, 8));
        failure(() -> add(unique("type"), null, 8));
        assertEquals(1, count(name));

        // The id alone is posted as the request body.
        postAsAdmin("/instance-type/delete", id);
        assertEquals(0, count(name));
    }

    @Test
    void typesAreListedByCpuThenMemory() throws Exception {
        String prefix = unique("type");
        add(prefix + "-c", 97, 4);
        add(prefix + "-b", 96, 16);
        // Inserted in the order c, b, a. Expecting a (96, 8), b (96, 16), c (97, 4) shows sorting
        // by cpu and then by memory.
        add(prefix + "-a", 96, 8);

        List<String> all = JSON.parseArray(getAsAdmin("/instance-type/list/all")).stream().map(t -> ((JSONObject) t).getString("name"))
                .filter(n -> n.startsWith(prefix)).collect(Collectors.toList());
        assertEquals(List.of(prefix + "-a", prefix + "-b", prefix + "-c"), all);

        // The count comes from the table itself, so itemCount must cover every row, not just the
        // two in listObject.
        int total = jdbcTemplate.queryForObject("select count(*) from instance_type", Integer.class);
        JSONObject page = JSON.parseObject(getAsAdmin("/instance-type/list/1/2"));
        assertEquals(total, page.getIntValue("itemCount"));
        assertEquals(2, page.getJSONArray("listObject").size());
    }
}
