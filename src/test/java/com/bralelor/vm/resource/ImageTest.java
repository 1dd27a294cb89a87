/*
 * Checks the image endpoints against the account returned by syncedAccountId(), which has synced
 * templates such as vm-101 and vm-102. Each test gets a unique tag, and before it runs two
 * dictionary rows map the OS key "OS" + tag to a display name and to version 9.1; after it they
 * are deleted. image() inserts a cloud image and, when given an availability, its local settings
 * row in vm_cloud_image. The tests then list, export, edit, enable and rename images through the
 * endpoints and read the tables back.
 */
package com.bralelor.vm.resource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The images of the synced stand-in account and their local settings. */
class ImageTest extends ResourceTestSupport {

    /**
     * Set anew before each test; tag makes image names, ids and the OS key unique to the test.
     */
    private String account;
    private String tag;
    private String os;

    @BeforeEach
    void dictionary() throws Exception {
        account = syncedAccountId();
        tag = unique();
        os = "OS" + tag;
        // The vm_os entry gives the OS key its display name, which the list returns as extOsName.
        jdbcTemplate.update("insert into dictionary (id, category, dictionary_key, dictionary_value) values (?, 'vm_os', ?, ?)", "os-" + tag, os, "Linux " + tag);
        // The vm_os_version entry is keyed by the OS key and supplies the version "9.1" shown as
        // extOsVersionName.
        jdbcTemplate.update("insert into dictionary (id, category, dictionary_key, dictionary_value) values (?, 'vm_os_version', ?, '9.1')", "osv-" + tag, os);
    }

    @AfterEach
    void dropDictionary() {
        // Both dictionary ids are derived from tag, so only this test's entries are removed.
        jdbcTemplate.update("delete from dictionary where id in (?, ?)", "os-" + tag, "osv-" + tag);
    }

    /** An image of the synced account (no sync timestamp, so a later sync keeps it), set to this test's OS 9.1 with its template password. */
    private String image(String name, Boolean available) {
        // A null availability leaves the image without a vm_cloud_image row. editImageSettings and
        // the enable checks use that to exercise images without settings.
        String id = unique("img");
        jdbcTemplate.update("insert into cloud_image (id, account_id, image_id, image_name, region) values (?, ?, ?, ?, 'Datacenter')",
                id, account, "vm-" + id, name);
        if (available != null) {
            jdbcTemplate.update("insert into vm_cloud_image (id, cloud_image_id, os, os_version, available, customization, ext_properties)"
                    + " values (?, ?, ?, '9.1', ?, 'spec-1', '[{\"name\":\"imageLoginPassword\",\"value\":\"pw-1\"}]')", unique("vci"), id, os, available);
        }
        return id;
    }

    /**
     * Reads the availability flag of the image's settings row; only called for images that have
     * one.
     */
    private Boolean available(String imageId) {
        return jdbcTemplate.queryForObject("select available from vm_cloud_image where cloud_image_id = ?", Boolean.class, imageId);
    }

    /** The list with clusters, datastores and OS names, the region and zone pickers, and the export. */
    @Test
    void listImagesWithTheirClustersAndOsNames() throws Exception {
        String name = "image " + tag;
        String enabled = image(name + " a", true);
        String repeated = image(name + " b", false);
        String zone = "zone-" + tag;
        // Only the enabled image gets a cluster relation, so only it has a zone and datastore.
        jdbcTemplate.update("insert into image_cluster_relations (id, account_id, cloud_image_id, region, zone, datastores) values (?, ?, ?, 'Datacenter', ?, 'datastore1')",
                "icr-" + tag, account, enabled, zone);
        MockHttpSession admin = admin();

        Map<String, Object> request = new HashMap<>();
        request.put("accountId", account);
        request.put("imageName", tag);
        request.put("sort", "image_name");
        JSONObject page = JSON.parseObject(postAs(admin, "/image/list/1/10", request));
        // The name filter matches both images by the tag they share.
        assertEquals(2, page.getLongValue("itemCount"));
        // The list is sorted by image_name, so the " a" image comes first.
        JSONObject first = page.getJSONArray("listObject").getJSONObject(0);
        assertEquals(enabled, first.getString("id"));
        assertEquals(List.of(zone), first.getJSONArray("clusters").toJavaList(String.class));
        assertEquals("datastore1", first.getString("datastores"));
        assertEquals("spec-1", first.getString("customization"));
        assertEquals("Linux " + tag, first.getString("extOsName"));
        assertEquals("9.1", first.getString("extOsVersionName"));
        // The account name comes from the synced account, not from the image row.
        assertEquals("vCenter", first.getString("accountName"));

        request.put("zone", zone);
        // Adding the zone filter keeps only the image related to that zone.
        assertEquals(1, JSON.parseObject(postAs(admin, "/image/list/1/10", request)).getLongValue("itemCount"));
        Map<String, Object> repeats = new HashMap<>();
        repeats.put("repeatFlag", true);
        repeats.put("extOs", os);
        // repeatFlag with an OS returns every image set to that OS, whether or not it is enabled.
        assertEquals(Set.of(enabled, repeated), JSON.parseObject(postAs(admin, "/image/list/1/10", repeats)).getJSONArray("listObject")
                .stream().map(i -> ((JSONObject) i).getString("id")).collect(Collectors.toSet()));

        assertTrue(JSON.parseArray(getAs(admin, "/image/region/list?accountId={a}", account)).contains(Map.of("region", "Datacenter")));
        assertEquals(List.of(Map.of("zone", zone)), JSON.parseArray(getAs(admin, "/image/zone/list?accountId={a}&region=Datacenter", account))
                .stream().filter(z -> zone.equals(((JSONObject) z).getString("zone"))).collect(Collectors.toList()));

        Map<String, Object> export = new HashMap<>();
        export.put("columns", List.of(Map.of("key", "image_name", "value", "名称"), Map.of("key", "account.id", "value", "云账号")));
        export.put("params", Map.of("imageName", tag));
        // The export writes the given column headers, then one row per image, each cell followed
        // by ';'; the second column is the account id.
        String sheet = sheet(postForBytes(admin, "/image/export", export));
        assertTrue(sheet.startsWith("名称;云账号;\n") && sheet.contains(name + " a;" + account + ";\n") && sheet.contains(name + " b;"), sheet);
    }

    /** The local settings of one image or a batch; blank OS drops them. */
    @Test
    void editImageSettings() throws Exception {
        String image = image("edit " + tag, null);
        String other = image("edit other " + tag, false);
        MockHttpSession admin = admin();
        Map<String, Object> edit = new HashMap<>();
        edit.put("id", image);
        edit.put("extOs", os);
        edit.put("extOsVersion", "9.1");
        edit.put("customization", "spec-2");
        edit.put("extProperties", "[{\"name\":\"loginUser\",\"value\":\"root\"}]");
        edit.put("available", false);
        edit.put("systemDisk", 50);
        // The image had no settings row, so editing creates one; systemDisk goes to cloud_image,
        // and one update entry is logged.
        postAs(admin, "/image/edit", edit);
        Map<String, Object> row = jdbcTemplate.queryForMap("select * from vm_cloud_image where cloud_image_id = ?", image);
        assertEquals(os, row.get("os"));
        assertEquals("spec-2", row.get("customization"));
        assertEquals(50L, count("select system_disk from cloud_image where id = ?", image));
        assertEquals(1, count("select count(*) from operation_log where resource_id = ? and operation = '更新'", image));

        edit.remove("id");
        edit.put("ids", List.of(image, other));
        edit.put("customization", "spec-3");
        // The batch edit applies the same settings to every listed id.
        postAs(admin, "/image/batchEdit", edit);
        assertEquals(List.of("spec-3", "spec-3"), jdbcTemplate.queryForList(
                "select customization from vm_cloud_image where cloud_image_id in (?, ?)", String.class, image, other));

        edit.remove("ids");
        edit.put("id", image);
        edit.put("extOs", "");
        // A blank OS deletes the image's settings row.
        postAs(admin, "/image/edit", edit);
        assertEquals(0, count("select count(*) from vm_cloud_image where cloud_image_id = ?", image));
        // Even without settings the endpoint still returns a JSON array.
        assertEquals(JSONArray.class, JSON.parse(getAs(admin, "/image/properties/{id}", image)).getClass(), "the plugin's image-property template");
    }

    /** Enabling disables the other images of the same OS, version, region and account; an image without settings is refused. */
    @Test
    void enableAndDisableImages() throws Exception {
        String current = image("current " + tag, true);
        String chosen = image("chosen " + tag, false);
        String unconfigured = image("unconfigured " + tag, null);
        MockHttpSession admin = admin();

        // Enabling chosen disables current, which shares its OS, version, region and account.
        postAs(admin, "/image/batchAvailable/true", Map.of("ids", List.of(Map.of("id", chosen))));
        assertTrue(available(chosen));
        assertFalse(available(current));

        // The refusal names only the image without settings, and the whole batch is left
        // unapplied.
        String refused = failure(() -> postAs(admin, "/image/batchAvailable/true", Map.of("ids", List.of(Map.of("id", current), Map.of("id", unconfigured)))));
        assertTrue(refused.contains("unconfigured " + tag) && !refused.contains("current " + tag), refused);
        assertFalse(available(current), "a refused batch changes nothing");

        postAs(admin, "/image/batchAvailable/false", Map.of("ids", List.of(Map.of("id", chosen))));
        assertFalse(available(chosen));
    }

    /** The plugin's image properties of a synced template; an image is enabled only once its template password is set. */
    @Test
    void imageLoginPropertiesAreRequiredToEnable() throws Exception {
        String template = jdbcTemplate.queryForObject("select id from cloud_image where account_id = ? and image_id = 'vm-101'", String.class, account);
        MockHttpSession admin = admin();
        // The template's properties come back in this fixed order.
        assertEquals(List.of("loginUser", "imageLoginPassword", "loginPort"), JSON.parseArray(getAs(admin, "/image/properties/{id}", template))
                .stream().map(p -> ((JSONObject) p).getString("name")).collect(Collectors.toList()));

        String image = image("login " + tag, null);
        Map<String, Object> edit = new HashMap<>(Map.of("id", image, "extOs", os, "extOsVersion", "9.1", "available", false,
                "extProperties", "[{\"name\":\"loginUser\",\"value\":\"admin\"}]"));
        postAs(admin, "/image/edit", edit);
        // With only loginUser set and no imageLoginPassword, enabling is refused.
        String refused = failure(() -> postAs(admin, "/image/batchAvailable/true", Map.of("ids", List.of(Map.of("id", image)))));
        assertTrue(refused.contains("login " + tag), refused);
        assertFalse(available(image));

        edit.put("extProperties", "[{\"name\":\"loginUser\",\"value\":\"admin\"},{\"name\":\"imageLoginPassword\",\"value\":\"pw-2\"},{\"name\":\"loginPort\",\"value\":\"2222\"}]");
        postAs(admin, "/image/edit", edit);
        // The properties of an edited image return the values saved for it.
        assertEquals(Map.of("loginUser", "admin", "imageLoginPassword", "pw-2", "loginPort", "2222"), JSON.parseArray(getAs(admin, "/image/properties/{id}", image))
                .stream().collect(Collectors.toMap(p -> ((JSONObject) p).getString("name"), p -> ((JSONObject) p).getString("value"))));
        postAs(admin, "/image/batchAvailable/true", Map.of("ids", List.of(Map.of("id", image))));
        assertTrue(available(image));
    }

    /** The template is renamed on the cloud, then locally. */
    @Test
    void renameImageOnTheCloud() throws Exception {
        String image = jdbcTemplate.queryForObject("select id from cloud_image where account_id = ? and image_id = 'vm-102'", String.class, account);
        String original = jdbcTemplate.queryForObject("select image_name from cloud_image where id = ?", String.class, image);
        String renamed = "template-" + tag;
        MockHttpSession admin = admin();
        // The finally block gives the template its original name back even if the check fails, so
        // later syncs and tests see it unchanged.
        try {
            postAs(admin, "/image/name/edit/{id}/{name}", "", image, renamed);
            assertEquals(renamed, jdbcTemplate.queryForObject("select image_name from cloud_image where id = ?", String.class, image));
        } finally {
            postAs(admin, "/image/name/edit/{id}/{name}", "", image, original);
        }
        // Checked after the finally block, so it shows the second rename reached the template
        // under its new name.
        assertEquals(original, jdbcTemplate.queryForObject("select image_name from cloud_image where id = ?", String.class, image),
                "renamed back on the cloud under the new name");
    }
}
