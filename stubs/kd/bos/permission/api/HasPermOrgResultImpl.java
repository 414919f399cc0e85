/*
 * Stand-in for the host platform's HasPermOrgResultImpl: all orgs, or its own mutable list of org
 * ids; serialized as JSON, after which small ids come back as Integers.
 */
package kd.bos.permission.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResultImpl implements HasPermOrgResult {

    private final boolean hasAllOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResultImpl(boolean hasAllOrgPerm, List<Long> orgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = orgs == null ? new ArrayList<>() : new ArrayList<>(orgs);
    }

    @Override
    public boolean hasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    @Override
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public String toSerializeStr() {
        JSONObject json = new JSONObject();
        json.put("hasAllOrgPerm", hasAllOrgPerm);
        json.put("hasPermOrgs", hasPermOrgs);
        return json.toJSONString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static HasPermOrgResult fromSerializeStr(String text) {
        JSONObject json = JSON.parseObject(text);
        return new HasPermOrgResultImpl(json.getBooleanValue("hasAllOrgPerm"), (List) json.getJSONArray("hasPermOrgs"));
    }
}
