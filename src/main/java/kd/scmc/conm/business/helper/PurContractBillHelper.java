/*
 * Fills each bill's blank party1st and party2nd in place from its org.name and supplier.name
 * values; nothing is saved here.
 */
package kd.scmc.conm.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 采购合同单据帮助类
 */
public class PurContractBillHelper {

    /**
     * 补全 API 生成的采购合同：甲方为空时取组织名称，乙方为空时取供应商名称
     */
    public static void completeBillInfo(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            // Through CommonUtils.isNull a whitespace-only party counts as blank and is
            // overwritten too.
            if (CommonUtils.isNull(bill.get("party1st"))) {
                bill.set("party1st", bill.get("org.name"));
            }
            if (CommonUtils.isNull(bill.get("party2nd"))) {
                bill.set("party2nd", bill.get("supplier.name"));
            }
        }
    }
}
