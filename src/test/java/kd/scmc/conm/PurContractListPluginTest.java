/*
 * Opens conm_purcontract_list through Start's list command with a license custom parameter, a
 * lookup flag and an action, which is either selectall or an operation key to run.
 */
package kd.scmc.conm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The purchase contract list, opened through the start.
 */
class PurContractListPluginTest {
    @TempDir
    Path dir;

    @Test
    void licenseFlagAndAttachmentCount() throws Exception {
        Start start = new Start(dir);
        // License true makes the plug-in add isIgnoreLicense, unlike yes below; the count gives
        // contract 301 two attachments and 302 none.
        String out = start.run("list", "conm_purcontract_list", "true", "false", "countattachmentop");
        assertTrue(out.contains("custom params: {license=true, isIgnoreLicense=true}"), out);
        assertTrue(out.contains("success: 附件开始统计，请稍后刷新查看。"), out);
        assertEquals(2, start.row("conm_purcontract", 301).getIntValue("attachmentcount"));
        assertEquals(0, start.row("conm_purcontract", 302).getIntValue("attachmentcount"));
    }

    @Test
    void selectAllHandsOverKeysUnlessOpenedForLookup() throws Exception {
        Start start = new Start(dir);
        String out = start.run("list", "conm_purcontract_list", "yes", "false", "selectall");
        // Outside lookup the selected rows print as bare ids; in lookup mode as whole JSON rows.
        assertTrue(out.contains("custom params: {license=yes}") && out.contains("row: 301\n"), out);
        String lookup = start.run("list", "conm_purcontract_list", "yes", "true", "selectall");
        assertTrue(lookup.contains("row: {\"id\":301,\"billno\":\"CG001\""), lookup);
    }

    @Test
    void failingCountServiceIsShownAsBizException() throws Exception {
        Start start = new Start(dir);
        // A contract whose billentry is not an array makes the count fail; the error shows as a
        // KDBizException mentioning JSONArray, and no count is stored, not even 301's.
        start.edit(data -> data.getJSONArray("conm_purcontract").add(JSON.parseObject("{'id':304,'billentry':'broken'}")));
        String out = start.run("list", "conm_purcontract_list", "true", "false", "countattachmentop");
        assertTrue(out.contains("KDBizException: ") && out.contains("JSONArray"), out);
        assertFalse(out.contains("success:"), out);
        assertNull(start.row("conm_purcontract", 301).get("attachmentcount"));
    }
}
