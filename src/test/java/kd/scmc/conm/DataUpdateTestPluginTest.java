/*
 * Clicks the conm_dataupdate form's buttons through Start, on a fresh copy of the sample data per
 * test, and checks both the printed output and the rewritten data.json. The first test answers the
 * prompt with no, the rest with yes; tests needing other data edit data.json before clicking.
 */
package kd.scmc.conm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The maintenance form's buttons, each clicked and answered through the start.
 */
class DataUpdateTestPluginTest {
    /**
     * Paired with CONTRACTS by index: each entity is checked on the contract id at the same
     * position, e.g. conm_salendagrt on 504.
     */
    private static final String[] ENTITIES = {"conm_purcontract", "conm_pursupagrt", "conm_purendagrt",
            "conm_salcontract", "conm_salsupagrt", "conm_salendagrt"};
    private static final long[] CONTRACTS = {301, 501, 502, 101, 503, 504};

    @TempDir
    Path dir;

    /**
     * Always answers yes; the button key and the answer follow the form id as the form command's
     * arguments.
     */
    private String click(Start start, String button) throws Exception {
        return start.run("form", "conm_dataupdate", button, "yes");
    }

    @Test
    void everyButtonAsksFirstAndNoChangesNothing() throws Exception {
        Start start = new Start(dir);
        byte[] before = Files.readAllBytes(dir.resolve("data.json"));
        // All ten buttons raise the same irreversible-upgrade confirm; answering no must leave
        // updateres null and print no success line.
        for (int i = 1; i <= 10; i++) {
            String out = start.run("form", "conm_dataupdate", "btn" + i, "no");
            assertTrue(out.contains("升级操作不可逆,是否继续?") && out.contains("updateres: null"), out);
            assertFalse(out.contains("success:"), out);
        }
        // Identical bytes show data.json was written back unchanged, and the missing 612 folder
        // shows no template file was copied.
        assertArrayEquals(before, Files.readAllBytes(dir.resolve("data.json")));
        assertFalse(Files.exists(dir.resolve("attachments/conm_purcontract/61/612")));
    }

    @Test
    void partiesAreFilledFromCustomerOrSupplierWhereBlank() throws Exception {
        Start start = new Start(dir);
        // Contract 101 takes its customer's name; 102 stays null as its customer is 0, and 103
        // keeps the party it had.
        assertTrue(click(start, "btn1").contains("[101,XS001,华南采购中心] ->>> 升级更新成功。 取到的客户 ：客户甲"));
        assertEquals("客户甲", start.row("conm_salcontract", 101).get("party1st"));
        assertNull(start.row("conm_salcontract", 102).get("party1st"), "customer 0 is skipped");
        assertEquals("已有甲方", start.row("conm_salcontract", 103).get("party1st"));
        // A second run finds no blank party1st and only prints the not-found tip, so btn1 can be
        // run again.
        String again = click(start, "btn1");
        assertTrue(again.contains("tip: 没有找到甲方为 null 或者 为 \" \" 的单据记录。"), again);
        click(start, "btn2");
        assertEquals("客户甲", start.row("conm_xsalcontract", 201).get("party1st"));

        // btn3 and btn4 repeat this on the supplier side for party2nd; 302's single-space party2nd
        // stays because its supplier is 0.
        assertTrue(click(start, "btn3").contains("[301,CG001,华东采购中心] ->>> 升级更新成功。 取到的供应商 ：供应商甲"));
        assertEquals("供应商甲", start.row("conm_purcontract", 301).get("party2nd"));
        assertEquals(" ", start.row("conm_purcontract", 302).get("party2nd"), "supplier 0 is skipped");
        assertEquals("供应商丙", start.row("conm_purcontract", 303).get("party2nd"));
        assertTrue(click(start, "btn4").contains("conm_xpurcontract"));
        assertEquals("供应商甲", start.row("conm_xpurcontract", 401).get("party2nd"), "a null party2nd is filled");
    }

    @Test
    void orderQuotaOperationsFillEmptyQuotas() throws Exception {
        Start start = new Start(dir);
        // btn5 fills the empty quotas of purchase contracts and btn6 those of sales contracts; msg
        // reports 1 for the sample data.
        assertTrue(click(start, "btn5").contains("updateres: 升级true, msg : 1"));
        JSONObject contract = start.row("conm_purcontract", 301);
        assertEquals(800, contract.getJSONArray("billentry").getJSONObject(0).getIntValue("orderquota"));
        assertEquals(400, contract.getJSONArray("billentry").getJSONObject(1).getIntValue("orderquota"));
        click(start, "btn6");
        assertEquals(250, start.row("conm_salcontract", 101).getJSONArray("billentry").getJSONObject(0).getIntValue("orderquota"));
    }

    @Test
    void templateUpgradeAddsAnAttachmentRowOrReportsFailure() throws Exception {
        Start start = new Start(dir);
        // Template 62 had a url and no attachment rows, so it gains one with that url; 61 keeps
        // its three.
        assertTrue(click(start, "btn7").contains("updateres: 合同模版升级成功"));
        assertEquals("/tpl/T02.docx", start.row("conm_template", 62).getJSONArray("attachmententry").getJSONObject(0).get("url"));
        assertEquals(3, start.row("conm_template", 61).getJSONArray("attachmententry").size());

        // An attachmententry that is not an array makes btn7 report failure, and identical bytes
        // show nothing of the failed run reached data.json.
        start.edit(data -> data.getJSONArray("conm_template").add(JSON.parseObject("{'id':63,'url':'/tpl/T03.docx','attachmententry':'broken'}")));
        byte[] before = Files.readAllBytes(dir.resolve("data.json"));
        assertTrue(click(start, "btn7").contains("updateres: 合同模版升级失败"));
        assertArrayEquals(before, Files.readAllBytes(dir.resolve("data.json")));
    }

    @Test
    void templateVersionIsTheLatestAttachmentAndFilesAreCopied() throws Exception {
        Start start = new Start(dir);
        // btn8 reports the six entities in turn, sets each listed contract's version to 612 and
        // copies CG001's document from template folder 61 into its 612 subfolder byte for byte.
        String out = click(start, "btn8");
        assertTrue(out.contains("6.conm_salendagrt升级成功已开启异步升级合同附件"), out);
        for (int i = 0; i < ENTITIES.length; i++) {
            assertEquals(612, start.row(ENTITIES[i], CONTRACTS[i]).getIntValue("templateversion"), ENTITIES[i]);
        }
        assertArrayEquals(Files.readAllBytes(dir.resolve("attachments/conm_purcontract/61/CG001.docx")),
                Files.readAllBytes(dir.resolve("attachments/conm_purcontract/61/612/CG001.docx")));
    }

    @Test
    void contractsLeftWithoutVersionAreNotCopiedAndDoNotStopTheOthers() throws Exception {
        Start start = new Start(dir);
        // Contract 300 is put first and points at template 62, which has no attachment rows in the
        // samples; it keeps version 0, yet contract 301 after it is still copied.
        start.edit(data -> data.getJSONArray("conm_purcontract").add(0, JSON.parseObject("{'id':300,'billno':'CG000','template':62,'templateversion':0}")));
        Files.createDirectories(dir.resolve("attachments/conm_purcontract/62"));
        start.write("attachments/conm_purcontract/62/CG000.docx", "x");
        click(start, "btn8");
        assertEquals(0, start.row("conm_purcontract", 300).getIntValue("templateversion"));
        assertTrue(Files.exists(dir.resolve("attachments/conm_purcontract/61/612/CG001.docx")));
    }

    @Test
    void templateVersionErrorRollsAllEntitiesBack() throws Exception {
        Start start = new Start(dir);
        start.edit(data -> {
            // Template 63 is added and the conm_salendagrt contract pointed at it, which makes the
            // sixth step fail after five printed success.
            data.getJSONArray("conm_template").add(JSON.parseObject("{'id':63,'url':'/tpl/T03.docx','attachmententry':[{'id':631}]}"));
            data.getJSONArray("conm_salendagrt").getJSONObject(0).put("template", 63);
        });
        String out = click(start, "btn8");
        assertTrue(out.contains("5.conm_salsupagrt升级成功升级失败：conm_salendagrt：errorInfo:"), out);
        // Every contract, including those of the five entities reported as upgraded, is back at
        // version 0, so the steps are rolled back together.
        for (int i = 0; i < ENTITIES.length; i++) {
            assertEquals(0, start.row(ENTITIES[i], CONTRACTS[i]).getIntValue("templateversion"), ENTITIES[i]);
        }
    }

    @Test
    void upgradeServicesFillRowNumbersAndOrderAmounts() throws Exception {
        Start start = new Start(dir);
        // btn9 numbers entry rows by position: 1 and 2 on contract 301, 1 on contract 101.
        assertTrue(click(start, "btn9").contains("updateres: 升级结束."));
        JSONObject contract = start.row("conm_purcontract", 301);
        assertEquals(1, contract.getJSONArray("billentry").getJSONObject(0).getIntValue("rownum"));
        assertEquals(2, contract.getJSONArray("billentry").getJSONObject(1).getIntValue("rownum"));
        assertEquals(1, start.row("conm_salcontract", 101).getJSONArray("billentry").getJSONObject(0).getIntValue("rownum"));

        String out = click(start, "btn10");
        // btn10 reports through a success message, leaving updateres null; 300 is the sum of
        // contract 301's ordered amounts.
        assertTrue(out.contains("success: 升级结束.") && out.contains("updateres: null"), out);
        assertEquals(300, start.row("conm_purcontract", 301).getIntValue("allorderamount"));
    }
}
