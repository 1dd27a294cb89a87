/*
 * Adds helpers shared by the resource tests on top of VmTestSupport: a USER session bound to a
 * given workspace, a POST that returns the raw response bytes for downloads, and a reader that
 * flattens the first worksheet of an exported .xlsx into text that assertions can search.
 */
package com.bralelor.vm.resource;

import com.bralelor.vm.VmTestSupport;
import org.springframework.mock.web.MockHttpSession;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Helpers of the image, IP-pool, network, keypair, middleware and script tests. */
abstract class ResourceTestSupport extends VmTestSupport {

    /** Signs in a new user holding role USER in the given workspace (created in the default organization when missing). */
    MockHttpSession userInWorkspace(String workspaceId) throws Exception {
        // insert ignore leaves an existing workspace row untouched, so several sessions can be
        // opened in the same workspace id.
        jdbcTemplate.update("insert ignore into workspace (id, name, organization_id) values (?, ?, 'default-organization')", workspaceId, workspaceId);
        return userSession("USER", workspaceId);
    }

    byte[] postForBytes(MockHttpSession session, String url, Object body, Object... vars) throws Exception {
        return postJson(session, url, body, vars).getResponse().getContentAsByteArray();
    }

    /** The cells of an exported .xlsx file, as lines of "cell;cell;". */
    static String sheet(byte[] xlsx) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals("xl/worksheets/sheet1.xml")) {
                    // Row ends become newlines and cell ends become semicolons before every
                    // remaining tag is stripped. For example, a row with cells a and b reads
                    // "a;b;" followed by a newline.
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8).replace("</row>", "\n").replace("</c>", ";").replaceAll("<[^>]+>", "");
                }
            }
        }
        // Reached when the zip has no sheet1 entry, for instance when the response bytes are not a
        // workbook at all.
        throw new AssertionError("no worksheet in the export");
    }
}
