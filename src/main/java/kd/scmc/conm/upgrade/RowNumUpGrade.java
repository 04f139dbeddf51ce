/*
 * Gives entry rows of purchase and sales contracts a row number where theirs is zero, saving each
 * entity's contracts before loading the next, and returns the count of rows changed across both
 * entities.
 */
package kd.scmc.conm.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 行号升级服务：采购合同、销售合同分录行号为空或 0 时取其在分录中的位置，从 1 开始
 */
public class RowNumUpGrade {

    public String beforeExecuteSqlWithResult(String billType, String ver, String dbKey, String sqlFile) {
        int count = 0;
        for (String entityName : new String[]{"conm_purcontract", "conm_salcontract"}) {
            DynamicObject[] contracts = BusinessDataServiceHelper.load(entityName, "id,billentry", new QFilter[0]);
            for (DynamicObject contract : contracts) {
                DynamicObjectCollection billentry = contract.getDynamicObjectCollection("billentry");
                for (int i = 0; i < billentry.size(); i++) {
                    // Index i gives i + 1, so an unset third row becomes 3; rows that already have
                    // a number keep theirs whatever their position.
                    if (billentry.get(i).getBigDecimal("rownum").signum() == 0) {
                        billentry.get(i).set("rownum", i + 1);
                        count++;
                    }
                }
            }
            // All loaded contracts are saved, changed or not.
            SaveServiceHelper.save(contracts);
        }
        return String.valueOf(count);
    }
}
