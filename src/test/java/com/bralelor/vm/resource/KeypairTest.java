package com.bralelor.vm.resource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SSH keypairs of a workspace. */
class KeypairTest extends ResourceTestSupport {

    /** A generated pair is stored for the caller's workspace and listed there only. */
    @Test
    void generatedKeypairBelongsToTheCallersWorkspace() throws Exception {
        String workspace = unique("ws");
        MockHttpSession user = userInWorkspace(workspace);
        String name = unique("gen");

        JSONObject generated = JSON.parseObject(getAs(user, "/keypair/add/{name}", name));
        assertTrue(generated.getString("publicKey").startsWith("ssh-rsa "));
        assertTrue(generated.getString("privateKey").contains("PRIVATE KEY"));
        assertTrue(generated.getString("name").matches(name + "-[0-9a-f]{8}"), generated.getString("name"));
        Map<String, Object> row = jdbcTemplate.queryForMap("select * from keypair where id = ?", generated.getString("id"));
        assertEquals(workspace, row.get("workspace_id"));
        assertEquals(generated.getString("fingerPrint"), row.get("finger_print"));
        assertEquals(generated.getString("privateKey"), row.get("private_key"));
        assertTrue(((String) row.get("finger_print")).matches("SHA256:[A-Za-z0-9+/]{43}"), (String) row.get("finger_print"));

        Map<String, Object> byName = new HashMap<>();
        byName.put("name", name);
        assertEquals(generated.getString("id"), JSON.parseObject(postAs(user, "/keypair/list/1/10", byName))
                .getJSONArray("listObject").getJSONObject(0).getString("id"));
        assertTrue(getAs(user, "/keypair/list/all").contains(generated.getString("id")));

        MockHttpSession other = userInWorkspace(unique("ws"));
        assertFalse(getAs(other, "/keypair/list/all").contains(generated.getString("id")));
        assertFalse(postAs(other, "/keypair/list/1/10", byName).contains(generated.getString("id")));
    }

    /** An imported pair, or a public key alone, gets the fingerprint of its key; a key that is not ssh-rsa is refused. */
    @Test
    void importedKeypairGetsTheFingerprintOfItsKey() throws Exception {
        String workspace = unique("ws");
        MockHttpSession user = userInWorkspace(workspace);
        JSONObject generated = JSON.parseObject(getAs(user, "/keypair/add/{name}", unique("src")));

        String name = unique("imp");
        Map<String, Object> upload = new HashMap<>();
        upload.put("name", name);
        upload.put("publicKey", generated.getString("publicKey"));
        upload.put("privateKey", generated.getString("privateKey"));
        postAs(user, "/keypair/upload", upload);
        Map<String, Object> row = jdbcTemplate.queryForMap("select * from keypair where name like ?", name + "-%");
        assertEquals(generated.getString("fingerPrint"), row.get("finger_print"));
        assertEquals(workspace, row.get("workspace_id"));
        assertEquals(generated.getString("publicKey"), row.get("public_key"));

        upload.put("name", unique("pub"));
        upload.remove("privateKey");
        postAs(user, "/keypair/upload", upload);
        assertEquals(generated.getString("fingerPrint"), jdbcTemplate.queryForObject(
                "select finger_print from keypair where name like ?", String.class, upload.get("name") + "-%"), "a public key alone");

        upload.put("name", unique("bad"));
        upload.put("publicKey", "ecdsa-sha2-nistp256 AAAA");
        assertTrue(failure(() -> postAs(user, "/keypair/upload", upload)).contains("无效的公钥"));
        assertEquals(0, count("select count(*) from keypair where name like ?", upload.get("name") + "-%"));
    }

    /** A pair that ssh-keygen writes in its default (OpenSSH) format, with the fingerprint ssh-keygen prints. */
    @Test
    void keypairWrittenBySshKeygenImports(@TempDir Path dir) throws Exception {
        Path key = dir.resolve("id_rsa");
        assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-N", "", "-f", key.toString()).start().waitFor());
        Process print = new ProcessBuilder("ssh-keygen", "-l", "-f", key + ".pub").start();
        String fingerPrint = new String(print.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split(" ")[1];
        assertTrue(Files.readString(key).startsWith("-----BEGIN OPENSSH PRIVATE KEY-----"));

        String name = unique("ossh");
        postAs(userInWorkspace(unique("ws")), "/keypair/upload", Map.of("name", name, "publicKey", Files.readString(Path.of(key + ".pub")),
                "privateKey", Files.readString(key)));
        assertEquals(fingerPrint, jdbcTemplate.queryForObject("select finger_print from keypair where name like ?", String.class, name + "-%"));
    }

    /** Deleting a keypair. */
    @Test
    void deleteRemovesTheKeypair() throws Exception {
        MockHttpSession user = userInWorkspace(unique("ws"));
        String id = JSON.parseObject(getAs(user, "/keypair/add/{name}", unique("del"))).getString("id");
        getAs(user, "/keypair/delete/{id}", id);
        assertEquals(0, count("select count(*) from keypair where id = ?", id));
    }
}
