/*
 * Client of the permission service for position data: the orgs on which the current user holds
 * the position view permission, and the base-data filter that keeps what those orgs may use.
 */
package kd.hrmp.hbpm.business.infrastructure.client.perm;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermHelper {

    public static HasPermOrgResult getHRPermOrg(String appId, String entityName) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "21", appId, entityName,
                "47150e89000000ac", false);
    }

    /** Admin orgs by id, org-controlled data by its admin org; data without org control is kept whole. */
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
        if ("haos_adminorg".equals(type.getStoreName())) {
            return new QFilter("id", "in", orgIds);
        }
        if (type.getProperty("adminorg") instanceof BasedataProp) {
            return new QFilter("adminorg.id", "in", orgIds);
        }
        return new QFilter("id", "is not null", null);
    }
}
