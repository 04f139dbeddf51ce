/*
 * Platform stand-in (kd.bos): the user's permitted orgs are the ids in "permissionorgs" of the
 * user's data file.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import kd.bos.orm.DataStore;

public class OrgViewServiceHelper {
    public static List<Map<String, String>> getAllPermissionOrgs(String entityName, String orgViewType) {
        List<Map<String, String>> orgs = new ArrayList<>();
        JSONArray ids = (JSONArray) DataStore.setting("permissionorgs");
        for (Object id : ids == null ? new JSONArray() : ids) {
            orgs.add(Collections.singletonMap("id", String.valueOf(id)));
        }
        return orgs;
    }
}
