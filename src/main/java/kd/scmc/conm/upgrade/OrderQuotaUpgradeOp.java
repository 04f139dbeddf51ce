/*
 * Backfills orderquota on entry rows: every bill of the given entity is loaded, each null quota
 * becomes amount minus orderamount, and only bills with such a row are saved. The result is the
 * number of bills saved, not of rows.
 */
package kd.scmc.conm.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 下单额度升级（操作 purcontract_purorder、salcontract_salorder）：下单额度为空的分录行取金额减已下单金额
 */
public class OrderQuotaUpgradeOp extends AbstractOperationServicePlugIn {

    @Override
    public String execute(String entityName) {
        List<DynamicObject> contracts = new ArrayList<>();
        for (DynamicObject contract : BusinessDataServiceHelper.load(entityName, "id,billentry", new QFilter[0])) {
            boolean changed = false;
            for (DynamicObject row : contract.getDynamicObjectCollection("billentry")) {
                // Only null counts as missing, so a quota of 0 stays; e.g. amount 1000 and
                // orderamount 200 give 800.
                if (row.get("orderquota") == null) {
                    row.set("orderquota", row.getBigDecimal("amount").subtract(row.getBigDecimal("orderamount")));
                    changed = true;
                }
            }
            if (changed) {
                contracts.add(contract);
            }
        }
        SaveServiceHelper.save(contracts.toArray(new DynamicObject[0]));
        return String.valueOf(contracts.size());
    }
}
