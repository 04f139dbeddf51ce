/*
 * Sets attachmentcount of every purchase contract to the number of bos_attachment records whose
 * interid is its primary key, querying once per contract, then saves all of them and returns how
 * many were loaded; the four arguments are not used.
 */
package kd.scmc.conm.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 采购合同附件数统计服务：附件数取 interid 为该合同的附件记录数
 */
public class PurConAttachCountUpgradePlugin {

    public String beforeExecuteSqlWithResult(String billType, String ver, String dbKey, String sqlFile) {
        DynamicObject[] contracts = BusinessDataServiceHelper.load("conm_purcontract", "id,attachmentcount", new QFilter[0]);
        for (DynamicObject contract : contracts) {
            contract.set("attachmentcount", BusinessDataServiceHelper.load("bos_attachment", "id",
                    new QFilter("interid", "=", contract.getPkValue()).toArray()).length);
        }
        SaveServiceHelper.save(contracts);
        return String.valueOf(contracts.length);
    }
}
