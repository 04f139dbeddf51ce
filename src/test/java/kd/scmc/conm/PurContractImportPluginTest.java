/*
 * Imports purchase contract rows through Start's import command, which runs each row through the
 * import plug-in and prints whether it was cancelled or saved; saved bills are read back from
 * data.json by billno. Rows are fastjson text with single quotes, and one test calls
 * format4ImportAndApi directly without an import run.
 */
package kd.scmc.conm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.scmc.conm.formplugin.contract.PurContractImportPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Import of purchase contracts through the start.
 */
class PurContractImportPluginTest {
    @TempDir
    Path dir;

    /** Imports the rows (JSON with single quotes) and returns what the start printed. */
    private String importRows(Start start, String rows) throws Exception {
        // rows.json is overwritten on each call, so earlier rows are not imported again, while the
        // bills they saved stay in data.json.
        start.write("rows.json", rows);
        return start.run("import", "conm_purcontract", dir.resolve("rows.json").toString());
    }

    private JSONObject bill(Start start, String billno) throws Exception {
        return start.data().getJSONArray("conm_purcontract").stream().map(JSONObject.class::cast)
                .filter(row -> billno.equals(row.get("billno"))).findFirst().orElse(null);
    }

    @Test
    void sampleRowsAreCheckedAndTheGoodOneSavedWithDefaults() throws Exception {
        Start start = new Start(dir);
        // No rows are written here; the run uses the rows.json copied from the samples.
        String out = start.run("import", "conm_purcontract", dir.resolve("rows.json").toString());
        JSONObject bill = bill(start, "CG101");
        // The accepted row is stored with creation type 1, confirm status E and iscollaconsult
        // false, and all three role suppliers get the same id 12.
        assertEquals("1", bill.get("billcretype"));
        assertEquals("E", bill.get("confirmstatus"));
        assertEquals(false, bill.get("iscollaconsult"));
        assertEquals(12, bill.getIntValue("providersupplier"));
        assertEquals(12, bill.getIntValue("invoicesupplier"));
        assertEquals(12, bill.getIntValue("receivesupplier"));
        // Each cancelled row shows its 1-based position and the plug-in's messages, and none of
        // CG102 to CG106 reaches the store.
        assertTrue(out.contains("row 2 cancelled: [订货供应商【S04】不在该采购组织的使用范围]"), out);
        assertTrue(out.contains("row 3 cancelled: [订货供应商【S03】没有采购职能，不允许引入]"), out);
        assertTrue(out.contains("row 4 cancelled: [供货供应商【S03】没有供货职能，不允许引入]"), out);
        assertTrue(out.contains("row 5 cancelled: [供货供应商【S02】下送货联系人电话【13800000002】重复。]"), out);
        assertTrue(out.contains("row 6 cancelled: [当前采购组织已启用业务组隔离，请填写采购员]"), out);
        for (String cancelled : new String[]{"CG102", "CG103", "CG104", "CG105", "CG106"}) {
            assertNull(bill(start, cancelled), cancelled);
        }
    }

    @Test
    void eachSupplierRoleNeedsTheOrgAndItsFunction() throws Exception {
        Start start = new Start(dir);
        // S05 is added as a supplier usable only by org 1.
        start.edit(data -> data.getJSONArray("bd_supplier").add(JSON.parseObject("{'id':15,'number':'S05','bizfunction':'1,4','useorg':[1]}")));
        // One row per supplier role: S04 is not assigned to org 1001, and S03 and S05 lack a
        // role's function, so each role check gives its own message.
        String out = importRows(start, "["
                + "{'billno':'A1','org':{'number':'1001'},'supplier':{'number':'S01'},'providersupplier':{'number':'S04'}},"
                + "{'billno':'A2','org':{'number':'1001'},'supplier':{'number':'S01'},'invoicesupplier':{'number':'S04'}},"
                + "{'billno':'A3','org':{'number':'1001'},'supplier':{'number':'S01'},'invoicesupplier':{'number':'S05'}},"
                + "{'billno':'A4','org':{'number':'1001'},'supplier':{'number':'S01'},'receivesupplier':{'number':'S04'}},"
                + "{'billno':'A5','org':{'number':'1001'},'supplier':{'number':'S01'},'receivesupplier':{'number':'S03'}},"
                + "{'billno':'A6','org':{'number':'1001'},'supplier':{'number':'S05'},'invoicesupplier':{'number':'S03'}}]");
        assertTrue(out.contains("row 1 cancelled: [供货供应商编码【S04】未分配给采购组织【1001】使用]"), out);
        assertTrue(out.contains("row 2 cancelled: [结算供应商编码【S04】未分配给采购组织【1001】使用]"), out);
        assertTrue(out.contains("row 3 cancelled: [结算供应商【S05】没有结算职能，不允许引入]"), out);
        assertTrue(out.contains("row 4 cancelled: [收款供应商编码【S04】未分配给采购组织【1001】使用]"), out);
        assertTrue(out.contains("row 5 cancelled: [收款供应商【S03】没有收款职能，不允许引入]"), out);
        // A6 is saved: S03 is accepted as invoice supplier and stored as id 13, while no provider
        // supplier is filled in.
        JSONObject bill = bill(start, "A6");
        assertEquals(13, bill.getIntValue("invoicesupplier"));
        assertFalse(bill.containsKey("providersupplier"), "S05 has no supplier to default from");
    }

    @Test
    void deliveryLinkmanPhoneMustExistOnceUnderTheProvider() throws Exception {
        Start start = new Start(dir);
        // L1's phone matches a delivery linkman of S02 and is stored as that linkman's id 31; L2's
        // phone matches none. The sample rows cover the third case, a phone found twice.
        String out = importRows(start, "["
                + "{'billno':'L1','org':{'number':'1001'},'supplier':{'number':'S01'},'providersupplier':{'number':'S02'},'providerlinkman':{'number':'13800000001'}},"
                + "{'billno':'L2','org':{'number':'1001'},'supplier':{'number':'S01'},'providersupplier':{'number':'S02'},'providerlinkman':{'number':'13899999999'}}]");
        assertEquals(31, bill(start, "L1").getIntValue("providerlinkman"));
        assertTrue(out.contains("row 2 cancelled: [供货供应商【S02】下送货联系人电话【13899999999】不存在。]"), out);
    }

    @Test
    void groupIsolationNeedsOperatorAndGroup() throws Exception {
        Start start = new Start(dir);
        // Org 1002 isolates business groups, so an operator alone is not enough and G1 is
        // cancelled; G2 with operator and group is saved, and G3 under org 1001 needs neither.
        String out = importRows(start, "["
                + "{'billno':'G1','org':{'number':'1002'},'supplier':{'number':'S04'},'operator':{'number':'OP01'}},"
                + "{'billno':'G2','org':{'number':'1002'},'supplier':{'number':'S04'},'operator':{'number':'OP01'},'operatorgroup':{'number':'G01'}},"
                + "{'billno':'G3','org':{'number':'1001'},'supplier':{'number':'S01'}}]");
        assertTrue(out.contains("row 1 cancelled: [当前采购组织已启用业务组隔离，请填写采购组]"), out);
        assertEquals(51, bill(start, "G2").getIntValue("operatorgroup"));
        assertEquals(1, bill(start, "G3").getIntValue("org"), "org 1001 does not isolate");
    }

    @Test
    void orgAndSupplierGivenByIdAreChecked() throws Exception {
        Start start = new Start(dir);
        // References given by id go through the same checks; the message then shows the id 14
        // where a number would be.
        String out = importRows(start, "["
                + "{'billno':'I1','org':{'id':1},'supplier':{'id':14}},"
                + "{'billno':'I2','org':{'number':'1001'},'supplier':{'id':11}}]");
        assertTrue(out.contains("row 1 cancelled: [订货供应商【14】不在该采购组织的使用范围]"), out);
        assertEquals(11, bill(start, "I2").getIntValue("supplier"));
    }

    @Test
    void creationTypesSkipCheckOrComplete() throws Exception {
        Start start = new Start(dir);
        // Each %s pair gives billno and billcretype the same digit; S04 is not assigned to org
        // 1001 and confirm status C is preset, so a checked row would fail.
        String bad = "{'billno':'T%s','billcretype':'%s','org':{'number':'1001'},'supplier':{'number':'S04'},'confirmstatus':'C'}";
        importRows(start, "[" + String.format(bad, 2, 2) + "]");
        // Rows of type 2 and 3 are saved with status C, so they skip both the checks and the
        // defaulting that type 1 rows get.
        assertEquals("C", bill(start, "T2").get("confirmstatus"), "type 2 is passed untouched");
        importRows(start, "[" + String.format(bad, 3, 3) + "]");
        assertEquals("C", bill(start, "T3").get("confirmstatus"), "type 3 is neither checked nor reset");
        // A type 4 row is completed as PurContractBillHelper.completeBillInfo does, taking blank
        // parties from the org and supplier names, and its status is set to E.
        importRows(start, "[{'billno':'T4','billcretype':'4','org':{'number':'1001'},'supplier':{'number':'S01'}}]");
        JSONObject bill = bill(start, "T4");
        assertEquals("华东采购中心", bill.get("party1st"));
        assertEquals("供应商甲", bill.get("party2nd"));
        assertEquals("E", bill.get("confirmstatus"));
    }

    @Test
    void format4ImportAndApiNormalisesEachKindOfValue() {
        // importprop names the key to match on: number with name gives number, adding id gives id,
        // and name alone gives name.
        PurContractImportPlugin plugin = new PurContractImportPlugin();
        Map<String, Object> byNumber = new HashMap<>();
        byNumber.put("number", "S01");
        byNumber.put("name", "供应商甲");
        assertEquals("number", plugin.format4ImportAndApi(byNumber).get("importprop"));
        byNumber.put("id", 11);
        assertEquals("id", plugin.format4ImportAndApi(byNumber).get("importprop"));
        assertEquals("name", plugin.format4ImportAndApi(new HashMap<>(Collections.singletonMap("name", "x"))).get("importprop"));
        // A fastjson object is treated as a map and keeps its values; a list comes back under
        // sourceData, and a plain string gives null.
        Map<Object, Object> fromJson = plugin.format4ImportAndApi(JSON.parseObject("{'number':'S01'}"));
        assertEquals("S01", fromJson.get("number"));
        assertEquals("number", fromJson.get("importprop"));
        assertEquals(Collections.singletonList(1), plugin.format4ImportAndApi(JSON.parseArray("[1]")).get("sourceData"));
        List<Object> list = new ArrayList<>(Collections.singletonList(2));
        assertEquals(list, plugin.format4ImportAndApi(list).get("sourceData"));
        assertNull(plugin.format4ImportAndApi("S01"));
    }
}
