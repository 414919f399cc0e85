/*
 * Stand-in for the HR base platform's HRMServiceHelper: hands each call to the stand-in of the
 * named HR application's service. Only hrcs has one: admin orgs the user may pick (from the
 * perm_grant rows) and prompt texts (rows of hrcs_promptcontent: form, panel, content).
 */
package kd.hr.hbp.business.servicehelper;

import java.util.stream.Collectors;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... params) {
        switch (appId + "." + serviceName + "." + methodName) {
            case "hrcs.IHRCSBizDataPermissionService.getUserAdminOrgsF7":
                // userId, app, entity, permission item, property, options
                HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(((Number) params[0]).longValue(), "",
                        (String) params[1], (String) params[2], (String) params[3], false);
                return new AuthorizedOrgResult(orgs.hasAllOrgPerm(), orgs.getHasPermOrgs());
            case "hrcs.IHRCSService.queryPromptContent":
                // form id, panel key, data entity
                QFilter[] filters = {new QFilter("form", "=", params[0]), new QFilter("panel", "=", params[1])};
                return MemoryStore.select("hrcs_promptcontent", filters, null).stream().map(row -> row.getString("content"))
                        .collect(Collectors.toList());
            default:
                throw new UnsupportedOperationException("No stand-in for " + appId + " " + serviceName + "." + methodName);
        }
    }
}
