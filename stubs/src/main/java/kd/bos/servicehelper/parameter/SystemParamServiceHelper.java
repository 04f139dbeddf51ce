/*
 * Platform stand-in (kd.bos): app parameters per org, read from "appparameters" of the user's data
 * file as {appId: {orgId: {key: value}}}; the app of a form is its "app" in metadata.json.
 */
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSONObject;
import kd.bos.orm.DataStore;

public class SystemParamServiceHelper {
    public static String getAppIdByFormId(String formId) {
        return DataStore.META.getJSONObject("forms").getJSONObject(formId).getString("app");
    }

    public static Object loadAppParameterFromCache(String appId, Long orgId, String key) {
        JSONObject params = (JSONObject) DataStore.setting("appparameters");
        JSONObject app = params == null ? null : params.getJSONObject(appId);
        JSONObject org = app == null ? null : app.getJSONObject(String.valueOf(orgId));
        return org == null ? null : org.get(key);
    }
}
