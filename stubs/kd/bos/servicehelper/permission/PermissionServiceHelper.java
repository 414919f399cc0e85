/*
 * Stand-in for the host platform's PermissionServiceHelper: answers from the grants seeded in the
 * store (entity perm_grant: user, app, entity, permitem, allorg, org).
 */
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;

public class PermissionServiceHelper {

    public static boolean hasViewPermission(long userId, String appId, String entityNumber) {
        return !grants(userId, appId, entityNumber, null).isEmpty();
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNumber, String permItemId) {
        return !grants(userId, appId, entityNumber, permItemId).isEmpty();
    }

    /**
     * This stub ignores viewType and flag, unlike the platform's service, which takes the org view
     * type into account.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNumber,
                                                  String permItemId, boolean flag) {
        List<DynamicObject> grants = grants(userId, appId, entityNumber, permItemId);
        if (grants.stream().anyMatch(g -> g.getBoolean("allorg"))) {
            return new HasPermOrgResultImpl(true, null);
        }
        return new HasPermOrgResultImpl(false, grants.stream().map(g -> (Long) g.get("org")).filter(Objects::nonNull)
                .distinct().collect(Collectors.toList()));
    }

    private static List<DynamicObject> grants(long userId, String appId, String entityNumber, String permItemId) {
        return MemoryStore.select("perm_grant", new QFilter[]{new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entityNumber), permItemId == null ? null : new QFilter("permitem", "=", permItemId)}, null);
    }
}
