/*
 * Client of the admin-org application (haos_): admin orgs as valid on a date, and the
 * subordinates of admin orgs through the org structure.
 */
package kd.hrmp.hbpm.business.infrastructure.client.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HaosMServiceHelper {

    /** Per given admin org (boid), its version valid on the date, else its business object; orgs found nowhere are left out. */
    public static Map<Long, DynamicObject> adminOrgInfoQuery(List<Long> adminOrgIds, Date date) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorg");
        Date day = HRDateTimeUtils.truncateDate(date);
        Map<Long, DynamicObject> result = new HashMap<>(adminOrgIds.size());
        for (Long id : adminOrgIds) {
            DynamicObject adminOrg = helper.queryOne(new QFilter[]{new QFilter("boid", "=", id),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("bsed", "<=", day), new QFilter("bsled", ">=", day)});
            if (adminOrg == null) {
                adminOrg = helper.queryOne(id);
            }
            if (adminOrg != null) {
                result.put(id, adminOrg);
            }
        }
        return result;
    }

    /**
     * Each given admin org and all its subordinates, one map {"orgId": id} per org. The structure
     * rows carry no validity, so the date narrows nothing.
     */
    public static List<Map<String, Long>> queryAllSubOrg(List<Long> orgIds, Date date) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminstruct");
        Set<Long> orgs = new LinkedHashSet<>(orgIds);
        List<Long> level = new ArrayList<>(orgs);
        while (!level.isEmpty()) {
            level = Arrays.stream(helper.queryOriginalArray("adminorg.id", new QFilter("parentorg.id", "in", level).toArray()))
                    .map(row -> row.getLong("adminorg.id")).filter(orgs::add).collect(Collectors.toList());
        }
        return orgs.stream().map(id -> Collections.singletonMap("orgId", id)).collect(Collectors.toList());
    }
}
