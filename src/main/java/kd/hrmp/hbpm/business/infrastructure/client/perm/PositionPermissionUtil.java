/*
 * The current user's data rule on the admin orgs of positions, as a filter on admin orgs.
 */
package kd.hrmp.hbpm.business.infrastructure.client.perm;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PositionPermissionUtil {

    /** Null when every org passes, else a new filter on the permitted admin org ids. */
    public static QFilter getDataRuleForBdProp(long userId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, "21", "homs", "hbpm_positionhr",
                "47150e89000000ac", false);
        return result.hasAllOrgPerm() ? null : new QFilter("id", "in", result.getHasPermOrgs());
    }
}
