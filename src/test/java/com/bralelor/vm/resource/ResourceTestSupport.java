package com.bralelor.vm.resource;

import com.alibaba.fastjson.JSON;
import com.bralelor.vm.VmTestSupport;
import org.apache.shiro.crypto.hash.Md5Hash;
import org.junit.jupiter.api.function.Executable;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertThrows;

/** Helpers of the image, IP-pool, network, keypair, middleware and script tests. */
abstract class ResourceTestSupport extends VmTestSupport {

    static String uid() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** Signs in a new user holding role USER in the given workspace (created in the default organization when missing). */
    MockHttpSession userInWorkspace(String workspaceId) throws Exception {
        String user = "h4-user-" + uid();
        jdbcTemplate.update("insert ignore into workspace (id, name, organization_id) values (?, ?, 'default-organization')", workspaceId, workspaceId);
        jdbcTemplate.update("insert into `user` (id, name, email, password, source, status, create_time) values (?, ?, ?, ?, 'local', 'active', ?)",
                user, user, user + "@example.com", new Md5Hash("pw").toHex(), System.currentTimeMillis());
        jdbcTemplate.update("insert into user_role (id, user_id, role_id, source_id) values (?, ?, 'USER', ?)", user + "-USER", user, workspaceId);
        return login(user, "pw");
    }

    String get(MockHttpSession session, String url, Object... vars) throws Exception {
        return perform(session, MockMvcRequestBuilders.get(url, vars)).getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    String post(MockHttpSession session, String url, Object body, Object... vars) throws Exception {
        return perform(session, MockMvcRequestBuilders.post(url, vars).contentType(MediaType.APPLICATION_JSON)
                .content(body instanceof String ? (String) body : JSON.toJSONString(body))).getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    byte[] postForBytes(MockHttpSession session, String url, Object body, Object... vars) throws Exception {
        return perform(session, MockMvcRequestBuilders.post(url, vars).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body)))
                .getResponse().getContentAsByteArray();
    }

    MockHttpSession admin() throws Exception {
        return login("admin", "admin");
    }

    /** The messages of the exception a request ends with, causes included. */
    static String failure(Executable request) {
        Throwable thrown = assertThrows(Throwable.class, request);
        StringBuilder messages = new StringBuilder();
        for (Throwable t = thrown; t != null; t = t.getCause()) {
            messages.append(t.getMessage()).append('\n');
        }
        return messages.toString();
    }

    /** The cells of an exported .xlsx file, as lines of "cell;cell;". */
    static String sheet(byte[] xlsx) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals("xl/worksheets/sheet1.xml")) {
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8).replace("</row>", "\n").replace("</c>", ";").replaceAll("<[^>]+>", "");
                }
            }
        }
        throw new AssertionError("no worksheet in the export");
    }

    long count(String sql, Object... args) {
        return jdbcTemplate.queryForObject(sql, Long.class, args);
    }
}
