/*
 * Finds the enabled position templates (hbpm_positiontpl) with a set scope that apply to an admin
 * org: an application-scope row names the org, or names an ancestor and contains subordinates,
 * and no exception-scope row excludes it by the same rules. Ancestry is read from structure long
 * numbers (org numbers joined by "!"), compared by whole segments.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.domain.position.service.IPositionTplApplicationScopeService;

public class PositionTplApplicationScopeServiceImpl implements IPositionTplApplicationScopeService {

    @Override
    public List<Long> queryApplicationScope(long adminorgId, String structlongnumber) {
        QFilter filter = new QFilter("issetscope", "=", "1").and(new QFilter("enable", "=", "1"));
        return Arrays.stream(new HRBaseServiceHelper("hbpm_positiontpl").loadDynamicObjectArray(filter.toArray()))
                .filter(tpl -> covers(tpl.getDynamicObjectCollection("applicationscope"), "adminorg", "containssubordinate",
                        adminorgId, structlongnumber)
                        && !covers(tpl.getDynamicObjectCollection("exceptionscope"), "exceptionadminorg", "excontainssubordinate",
                        adminorgId, structlongnumber))
                .map(tpl -> tpl.getLong("id")).collect(Collectors.toList());
    }

    private static boolean covers(DynamicObjectCollection rows, String orgKey, String subKey, long adminorgId, String structlongnumber) {
        return rows.stream().anyMatch(row -> {
            if (row.getLong(orgKey + ".id") == adminorgId) {
                return true;
            }
            String ancestor = row.getString(orgKey + ".structlongnumber");
            return row.getBoolean(subKey) && ancestor != null && (structlongnumber + "!").startsWith(ancestor + "!");
        });
    }
}
