/*
 * Tracks how a bill was created: billCreTypeFlag stores the first non-blank billcretype of the
 * source rows in the page cache, and isImport and isAPI compare a type string with the codes 3 and
 * 4.
 */
package kd.scmc.conm.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 单据引入帮助类：单据生成类型 1 手工（默认）、2、3 引入、4 API
 */
public class BillImportHelper {

    private static final String BILLCRETYPE = "billcretype";

    private static final String IMPORT = "3";

    private static final String API = "4";

    /**
     * 把源数据携带的单据生成类型放入页面缓存，没有行携带时不放
     */
    public static void billCreTypeFlag(IPageCache pageCache, List<Map<String, Object>> sourceDataList) {
        for (Map<String, Object> sourceData : sourceDataList) {
            Object billCreType = sourceData.get(BILLCRETYPE);
            if (!CommonUtils.isNull(billCreType)) {
                // toString lets a numeric 3 be cached as the string "3" that isImport matches, and
                // returning here stops later rows from overwriting it.
                pageCache.put(BILLCRETYPE, billCreType.toString());
                return;
            }
        }
    }

    public static boolean isImport(String billCreType) {
        return IMPORT.equals(billCreType);
    }

    public static boolean isAPI(String billCreType) {
        return API.equals(billCreType);
    }
}
