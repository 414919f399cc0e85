/*
 * Stand-in for the host platform's SystemParamServiceHelper: application parameters are rows of
 * bos_appparam (app, org, data = a JSON object text).
 */
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {

    /** Org id (as text) to the parsed parameters, for each of the orgs that has a row for the app. */
    public static Map<String, Map<String, Object>> loadBatchAppParameter(String appId, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        QFilter[] filters = {new QFilter("app", "=", appId), new QFilter("org", "in", orgIds)};
        for (DynamicObject row : MemoryStore.select("bos_appparam", filters, null)) {
            JSONObject data = JSON.parseObject(row.getString("data"));
            result.put(String.valueOf(row.getLong("org")), data == null ? new JSONObject() : data);
        }
        return result;
    }
}
