/*
 * Resolves the app that owns the form, then reads that app's parameter for the given organization
 * from the parameter cache.
 */
package kd.scmc.conm.business.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数帮助类
 */
public class AppParameterHelper {

    /**
     * 取单据所属应用下该组织的应用参数 key 的值
     */
    public static Object getAppParameterByFormId(String formId, Long orgId, String key) {
        String appId = SystemParamServiceHelper.getAppIdByFormId(formId);
        return SystemParamServiceHelper.loadAppParameterFromCache(appId, orgId, key);
    }
}
