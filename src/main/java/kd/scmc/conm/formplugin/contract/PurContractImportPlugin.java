/*
 * Checks and fills in purchase contract rows during import, through the form's import events.
 * initImportData sees the source rows first: it hands them and the page cache to BillImportHelper,
 * and it caches the user's permitted organisation ids. beforeImportData reads "billcretype" back
 * from the page cache and resolves the row's org. When the type is not "2" and BillImportHelper
 * does not treat it as an import, it validates the supplier fields and the operator group rules,
 * cancelling the row on failure. afterImportData then sets default and confirmation fields on the
 * model and, for API-created bills, completes the bill info.
 */
package kd.scmc.conm.formplugin.contract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.helper.AppParameterHelper;
import kd.scmc.conm.business.helper.BillImportHelper;
import kd.scmc.conm.business.helper.PurContractBillHelper;
import kd.scmc.conm.utils.CommonUtils;

public class PurContractImportPlugin extends AbstractFormPlugin {

    // 缓存信息
    private Map<String, Object> tempCache = new HashMap<>();

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // With no rows the helper below is not called, so this event does not set billcretype in
        // the page cache.
        if (sourceDataList.isEmpty()) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        // The helper receives the page cache together with the rows; beforeImportData and
        // afterImportData later read the "billcretype" key from that same cache rather than from
        // each row.
        BillImportHelper.billCreTypeFlag(pageCache, sourceDataList);
        IDataModel model = (IDataModel) e.getSource();
        List<Long> hasPermissionOrg = (List) this.tempCache.get("hasPermissionOrg");
        // Looked up only while nothing is cached for this instance; a null result is stored as
        // null, so the lookup runs again on the next call.
        if (hasPermissionOrg == null) {
            String dataEntityName = model.getDataEntityType().getName();
            // The permission lookup uses the entity name of the model actually being imported, not
            // a fixed form id.
            hasPermissionOrg = getHasPermissionOrg(dataEntityName, "02");
            this.tempCache.put("hasPermissionOrg", hasPermissionOrg);
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {

        // Read from the page cache, so every row handled by this instance follows the same
        // creation type.
        String billcretype = this.getPageCache().get("billcretype");
        if (isSkip(billcretype)) {
            return;
        }
        //先校验供应商的采购权限
        //判断采购组织是否启用了业务组隔离，如果启动了，就必须填写相关的数据
        DynamicObject org = this.getBaseDataFromCache(e.getSourceData(), "org", "bos_org", null, null);
        if (org == null) {
            return;
        }
        // verifyGroupIsolate runs even when verifySupplier has cancelled the row, so one row can
        // collect messages from both.
        if (!BillImportHelper.isImport(billcretype)) {
            verifySupplier(e, org);
            verifyGroupIsolate(e, org);
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        String billcretype = this.getPageCache().get("billcretype");
        if (isSkip(billcretype)) {
            return;
        }
        // 未设置单据生成类型时默认为 1
        if (CommonUtils.isNull(this.getModel().getValue("billcretype"))) {
            this.getModel().setValue("billcretype", "1");
        }
        // For non-import types the confirmation state is reset: collaboration off, status "E",
        // confirmer and date cleared. Imported values for these four fields are therefore
        // discarded.
        if (!BillImportHelper.isImport(billcretype)) {
            this.getModel().setValue("iscollaconsult", Boolean.FALSE);
            this.getModel().setValue("confirmstatus", "E");
            this.getModel().setValue("confirmer", null);
            this.getModel().setValue("confirmdate", null);
        }
        if (BillImportHelper.isAPI(billcretype)) {
            // The current bill is wrapped in a one-element list because the helper takes a
            // collection of bills.
            DynamicObject bill = this.getModel().getDataEntity(true);
            PurContractBillHelper.completeBillInfo(Collections.singletonList(bill));
        }
    }

    // 单据生成类型为 2 时跳过导入处理
    private static boolean isSkip(String billcretype) {
        return "2".equals(billcretype);
    }

    /**
     * 获得当前用户拥有权限的组织id列表
     */
    private static List<Long> getHasPermissionOrg(String entityName, String orgViewType) {
        // Each returned map describes one org, with its id as a string under "id"; orgViewType is
        // passed through unchanged.
        List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);
        // Returns null rather than an empty list when CommonUtils.isNull reports no orgs, so
        // callers must handle null.
        if (CommonUtils.isNull(hasPermissionOrgs)) {
            return null;
        }
        List<Long> orgs = new ArrayList<Long>(hasPermissionOrgs.size());
        for (Map<String, String> tempOrg : hasPermissionOrgs) {
            // Long.valueOf throws NumberFormatException when the id is missing or not numeric.
            orgs.add(Long.valueOf(tempOrg.get("id")));
        }
        return orgs;
    }

    /**
     * Each map is null when the row has no value for the field, or when the value is not a JSON
     * object, map or list.
     */
    private void verifyGroupIsolate(BeforeImportDataEventArgs e, DynamicObject org) {
        Map<?, ?> operatorGroupMap = format4ImportAndApi(e.getSourceData().get("operatorgroup"));
        Map<?, ?> operatorMap = format4ImportAndApi(e.getSourceData().get("operator"));

        if (org == null) {
            return;
        }

        // Reads the group isolation switch from the purchase contract app parameters for this
        // org's primary key.
        Object operatorGroupIsolate = AppParameterHelper.getAppParameterByFormId("conm_purcontract",
                (Long) org.getPkValue(), "foperatorgroupisolate");

        // Only a Boolean true enforces isolation; null or any other type skips both checks. The
        // operator is checked first, so a row missing both gets only the operator message.
        if (operatorGroupIsolate instanceof Boolean && (Boolean) operatorGroupIsolate) {
            if (operatorMap == null) {
                e.setCancel(true);
                e.addCancelMessage(0, 0, ResManager.loadKDString("当前采购组织已启用业务组隔离，请填写采购员", "PurContractImportPlugin_4", "scmc-conm-formplugin", new Object[0]));
                e.setFireAfterImportData(false);
                return;
            }
            if (operatorGroupMap == null) {
                e.setCancel(true);
                e.addCancelMessage(0, 0, ResManager.loadKDString("当前采购组织已启用业务组隔离，请填写采购组", "PurContractImportPlugin_5", "scmc-conm-formplugin", new Object[0]));
                e.setFireAfterImportData(false);
                return;
            }
        }

    }

    private void verifySupplier(BeforeImportDataEventArgs e, DynamicObject org) {
        // The cache key joins the org's primary key and a suffix, so each org's supplier filter is
        // built once per instance and reused for every supplier field below.
        QFilter supplierOrgFilter = (QFilter) this.tempCache.get(org.getPkValue() + "_supplierOrgFilter");
        if (supplierOrgFilter == null) {
            supplierOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long) org.getPkValue());
            this.tempCache.put(org.getPkValue() + "_supplierOrgFilter", supplierOrgFilter);
        }

        // For a source entry {"number":"S01"}, format4ImportAndApi adds importprop "number", and
        // supplierMap.get(supplierMap.get("importprop")) yields "S01". The same lookup pattern
        // repeats for every supplier field below.
        Map<?, ?> supplierMap = format4ImportAndApi(e.getSourceData().get("supplier"));

        // When the row has no ordering supplier, none of the supplier, provider, invoice or
        // receiving checks and defaults run.
        if (supplierMap != null) {
            // The supplier must match both the import value and the org's data filter. The extra
            // fields selected here are read further down to default the other supplier roles.
            DynamicObject supplier = getBaseDataFromCache(e.getSourceData(), "supplier", "bd_supplier",
                    "id,enablevmi,bizfunction,invoicesupplierid,deliversupplierid,receivingsupplierid", new QFilter[]{
                            new QFilter((String) supplierMap.get("importprop"), "=", supplierMap.get(supplierMap.get("importprop"))),
                            supplierOrgFilter});

            // 判断主供应商的采购权限
            if (supplier == null) {
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("订货供应商【%1$s】不在该采购组织的使用范围", "PurContractImportPlugin_1", "scmc-conm-formplugin", new Object[0]), supplierMap.get(supplierMap.get("importprop"))));
                e.setFireAfterImportData(false);
                return;
            }

            // 判断主供应商是否有采购职能
            String supplierBizFunction = supplier.getString("bizfunction");
            // Passes when bizfunction contains the character "1" anywhere; an empty or null value,
            // or one such as "23", cancels the row.
            if (StringUtils.isEmpty(supplierBizFunction) || !supplierBizFunction.contains("1")) {
                e.setCancel(true);
                e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("订货供应商【%s】没有采购职能，不允许引入", "PurContractImportPlugin_12", "scmc-conm-formplugin", new Object[0]), supplierMap.get(supplierMap.get("importprop"))));
                e.setFireAfterImportData(false);
                return;
            }

            // 校验供货供应商下送货联系人电话唯一性
            Map<?, ?> providerSupplierMap = format4ImportAndApi(e.getSourceData().get("providersupplier"));
            if (providerSupplierMap != null) {
                // Matches the provider supplier on the field and value picked by importprop, and
                // without the org filter applied elsewhere.
                DynamicObject providerSupplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", new QFilter[]{
                        new QFilter((String) providerSupplierMap.get("importprop"), "=", providerSupplierMap.get(providerSupplierMap.get("importprop")))});
                if (providerSupplier != null) {
                    Map<?, ?> linkmanMap = format4ImportAndApi(e.getSourceData().get("providerlinkman"));
                    if (linkmanMap != null) {
                        Map<Object, DynamicObject> providerLinkMans = BusinessDataServiceHelper
                                .loadFromCache("bd_supplierlinkman", "supplierid,id,contactperson,phone", new QFilter[]{
                                        new QFilter("supplierid", "=", providerSupplier.getPkValue()),
                                        new QFilter("phone", "=", linkmanMap.get(linkmanMap.get("importprop")))});
                        // Exactly one linkman with this phone under the provider supplier is
                        // accepted; zero matches and two or more matches each cancel the row with
                        // their own message.
                        if (providerLinkMans == null || providerLinkMans.size() == 0) {
                            e.setCancel(true);
                            e.addCancelMessage(0, 0,
                                    String.format(ResManager.loadKDString("供货供应商【%1$s】下送货联系人电话【%2$s】不存在。", "PurContractImportPlugin_2", "scmc-conm-formplugin", new Object[0]), providerSupplierMap.get(providerSupplierMap.get("importprop")), linkmanMap.get(linkmanMap.get("importprop"))));
                            e.setFireAfterImportData(false);
                            return;
                        } else if (providerLinkMans.size() != 1) {
                            e.setCancel(true);
                            e.addCancelMessage(0, 0,
                                    String.format(ResManager.loadKDString("供货供应商【%1$s】下送货联系人电话【%2$s】重复。", "PurContractImportPlugin_3", "scmc-conm-formplugin", new Object[0]), providerSupplierMap.get(providerSupplierMap.get("importprop")), linkmanMap.get(linkmanMap.get("importprop"))));
                            e.setFireAfterImportData(false);
                            return;
                        } else {
                            // The source entry is replaced by {"id": pk}, so the import resolves
                            // the linkman by primary key rather than by a phone that could repeat.
                            Map<String, Object> newLinkman = new HashMap<>();
                            newLinkman.put("id", providerLinkMans.values().stream().findFirst().get().getPkValue());
                            e.getSourceData().put("providerlinkman", newLinkman);
                        }
                    }
                }
            }

            // 判断供货供应商是否需要设置
            Map<?, ?> providerSuppliersMap = format4ImportAndApi(e.getSourceData().get("providersupplier"));
            if (providerSuppliersMap != null) {
                // Unlike the earlier provider lookup, this one filters on importprop and the org
                // filter, so a supplier not assigned to the org is rejected.
                DynamicObject providerSupplier = getBaseDataFromCache(e.getSourceData(), "providersupplier", "bd_supplier",
                        "id,bizfunction", new QFilter[]{
                                new QFilter((String) providerSuppliersMap.get("importprop"), "=", providerSuppliersMap.get(providerSuppliersMap.get("importprop"))),
                                supplierOrgFilter});
                // 判断供货供应商的采购权限
                if (providerSupplier == null) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0,
                            String.format(ResManager.loadKDString("供货供应商编码【%1$s】未分配给采购组织【%2$s】使用", "PurContractImportPlugin_6", "scmc-conm-formplugin", new Object[0]), providerSuppliersMap.get(providerSuppliersMap.get("importprop")), org.get("number")));
                    e.setFireAfterImportData(false);
                    return;
                }
                String bizFunction = providerSupplier.getString("bizfunction");
                // Each role requires its own code, tested by substring: "4" here, "2" for the
                // invoice supplier and "3" for the receiving supplier.
                if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("4")) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("供货供应商【%s】没有供货职能，不允许引入", "PurContractImportPlugin_7", "scmc-conm-formplugin", new Object[0]), providerSuppliersMap.get(providerSuppliersMap.get("importprop"))));
                    e.setFireAfterImportData(false);
                    return;
                }
            } else {
                // 没有供货供应商,默认使用主供应商下的供货供应商
                DynamicObject providerSupplier = supplier.getDynamicObject("deliversupplierid");
                Map<String, Object> newProviderSupplier = new HashMap<>();
                if (providerSupplier != null) {
                    newProviderSupplier.put("id", providerSupplier.getPkValue());
                    e.getSourceData().put("providersupplier", newProviderSupplier);
                }
            }

            // 判断结算供应商是否需要设置
            Map<?, ?> invoiceSupplierMap = format4ImportAndApi(e.getSourceData().get("invoicesupplier"));
            if (invoiceSupplierMap != null) {
                DynamicObject invoiceSupplier = getBaseDataFromCache(e.getSourceData(), "invoicesupplier", "bd_supplier",
                        "id,bizfunction", new QFilter[]{
                                new QFilter((String) invoiceSupplierMap.get("importprop"), "=", invoiceSupplierMap.get(invoiceSupplierMap.get("importprop"))),
                                supplierOrgFilter});
                // 判断结算供应商的采购权限
                if (invoiceSupplier == null) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0,
                            String.format(ResManager.loadKDString("结算供应商编码【%1$s】未分配给采购组织【%2$s】使用", "PurContractImportPlugin_8", "scmc-conm-formplugin", new Object[0]), invoiceSupplierMap.get(invoiceSupplierMap.get("importprop")), org.get("number")));
                    e.setFireAfterImportData(false);
                    return;
                }
                String bizFunction = invoiceSupplier.getString("bizfunction");
                if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("2")) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0,
                            String.format(ResManager.loadKDString("结算供应商【%s】没有结算职能，不允许引入", "PurContractImportPlugin_9", "scmc-conm-formplugin", new Object[0]), invoiceSupplierMap.get(invoiceSupplierMap.get("importprop"))));
                    e.setFireAfterImportData(false);
                    return;
                }
            } else {
                // 没有结算供应商,默认使用主供应商下的结算供应商
                DynamicObject invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
                Map<String, Object> newInvoiceSupplier = new HashMap<>();
                if (invoiceSupplier != null) {
                    newInvoiceSupplier.put("id", invoiceSupplier.getPkValue());
                    e.getSourceData().put("invoicesupplier", newInvoiceSupplier);
                }
            }

            // 判断收款供应商是否需要设置
            Map<?, ?> receiveSupplierMap = format4ImportAndApi(e.getSourceData().get("receivesupplier"));
            if (receiveSupplierMap != null) {
                DynamicObject receiveSupplier = getBaseDataFromCache(e.getSourceData(), "receivesupplier", "bd_supplier",
                        "id,bizfunction", new QFilter[]{
                                new QFilter((String) receiveSupplierMap.get("importprop"), "=", receiveSupplierMap.get(receiveSupplierMap.get("importprop"))),
                                supplierOrgFilter});
                // 判断收款供应商的采购权限
                if (receiveSupplier == null) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0,
                            String.format(ResManager.loadKDString("收款供应商编码【%1$s】未分配给采购组织【%2$s】使用", "PurContractImportPlugin_10", "scmc-conm-formplugin", new Object[0]), receiveSupplierMap.get(receiveSupplierMap.get("importprop")), org.get("number")));
                    e.setFireAfterImportData(false);
                    return;
                }
                String bizFunction = receiveSupplier.getString("bizfunction");
                if (StringUtils.isEmpty(bizFunction) || !bizFunction.contains("3")) {
                    e.setCancel(true);
                    e.addCancelMessage(0, 0,
                            String.format(ResManager.loadKDString("收款供应商【%s】没有收款职能，不允许引入", "PurContractImportPlugin_11", "scmc-conm-formplugin", new Object[0]), receiveSupplierMap.get(receiveSupplierMap.get("importprop"))));
                    e.setFireAfterImportData(false);
                    return;
                }
            } else {
                // 没有收款供应商,默认使用主供应商下的收款供应商
                DynamicObject receiveSupplier = supplier.getDynamicObject("receivingsupplierid");
                Map<String, Object> newReceiveSupplier = new HashMap<>();
                if (receiveSupplier != null) {
                    newReceiveSupplier.put("id", receiveSupplier.getPkValue());
                    e.getSourceData().put("receivesupplier", newReceiveSupplier);
                }
            }
        }

    }

    /**
     * Normalises a source field value into a map. For a map it adds "importprop", picking the
     * first non-null of id, number and name, and returns that same map, so the row's source data
     * is changed in place; a fastjson JSONObject is first copied, so it is left as it was. If none
     * of the three is set, no importprop is added. A fastjson JSONArray or a java.util.ArrayList
     * comes back wrapped under "sourceData". Any other type, including null, gives null.
     */
    public Map<Object, Object> format4ImportAndApi(Object sourceData) {

        // Must be tested before the Map branch, because fastjson's JSONObject implements Map. This
        // branch swaps in a new map parsed from the JSON text, which the Map branch then normalises.
        if (sourceData instanceof JSONObject) {
            sourceData = SerializationUtils.fromJsonString(sourceData.toString(), Map.class);
        }
        if (sourceData instanceof Map) {
            // 按 id、number、name 的顺序确定导入依据属性
            Map<String, String> propMap = (Map) sourceData;
            if (propMap.get("id") != null) {
                propMap.put("importprop", "id");
            } else if (propMap.get("number") != null) {
                propMap.put("importprop", "number");
            } else if (propMap.get("name") != null) {
                propMap.put("importprop", "name");
            }
            return (Map) sourceData;
        } else if (sourceData instanceof JSONArray) {
            List list = new ArrayList(((JSONArray) sourceData).size());
            Map<Object, Object> propMap = new HashMap(((JSONArray) sourceData).size());
            JSONArray items = (JSONArray) sourceData;
            for (int i = 0; i < items.size(); i++) {
                Object item = items.toArray()[i];
                list.add(item);
            }
            propMap.put("sourceData", list);
            return propMap;
        } else if (sourceData instanceof ArrayList) {
            Map<Object, Object> propMap = new HashMap(((ArrayList) sourceData).size());
            propMap.put("sourceData", sourceData);
            return propMap;
        }
        return null;

    }

    /**
     * Resolves a base data reference from a source row. It normalises the field with
     * format4ImportAndApi, checks tempCache under "<propName>_<value>", and otherwise loads one
     * record of propEntityName from cache. select defaults to "id", and when no filters are given
     * the lookup matches importprop against the value; e.g. org {"number":"1001"} queries bos_org
     * where number = "1001".
     */
    @SuppressWarnings("unchecked")
    private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName, String propEntityName,
                                               String select, QFilter[] qFilters) {
        if (sourceData == null) {
            return null;
        }
        Map<?, ?> propMap = format4ImportAndApi(sourceData.get(propName));
        String importProp = null;
        if (propMap != null) {
            importProp = (String) propMap.get("importprop");
            DynamicObject value = (DynamicObject) this.tempCache.get(propName + "_" + propMap.get(importProp));
            if (value == null) {
                if (select == null) {
                    select = "id";
                }
                if (qFilters == null) {
                    qFilters = new QFilter[]{new QFilter(importProp, "=", propMap.get(importProp))};
                }
                value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
            }
            return value;
        }
        return null;
    }
}
