/*
 * Sets allorderamount of every purchase contract to the sum of its entry rows' orderamount,
 * replacing any previous total, saves all contracts and returns how many were loaded.
 */
package kd.scmc.conm.upgrade;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 采购合同累计下单金额升级服务：累计下单金额取分录已下单金额之和
 */
public class PurContractAllOrderAmountUpGrade {

    public String beforeExecuteSqlWithResult(String billType, String ver, String dbKey, String sqlFile) {
        DynamicObject[] contracts = BusinessDataServiceHelper.load("conm_purcontract", "id,allorderamount,billentry", new QFilter[0]);
        for (DynamicObject contract : contracts) {
            // Starting at zero gives 0 for a contract without rows; rows ordering 100 and 200 give
            // 300.
            BigDecimal allOrderAmount = BigDecimal.ZERO;
            for (DynamicObject row : contract.getDynamicObjectCollection("billentry")) {
                allOrderAmount = allOrderAmount.add(row.getBigDecimal("orderamount"));
            }
            contract.set("allorderamount", allOrderAmount);
        }
        SaveServiceHelper.save(contracts);
        return String.valueOf(contracts.length);
    }
}
