/*
 * Reads the reporting relations (hbpm_reportingrelation) in force whose role is one of the given
 * positions.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class ReportingrelationQueryRepository {

    private static final ReportingrelationQueryRepository INSTANCE = new ReportingrelationQueryRepository();

    public static ReportingrelationQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Position boids are matched against role.id, and only current, enabled relation versions are
     * kept.
     */
    public List<DynamicObject> queryReportRelationByWorkRoleIds(List<Long> positionBoIds) {
        QFilter filter = new QFilter("role.id", "in", positionBoIds).and(new QFilter("iscurrentversion", "=", "1"))
                .and(new QFilter("enable", "=", "1"));
        // Full objects are loaded. Arrays.asList returns a fixed-size view of the array, so
        // callers cannot add or remove relations from it.
        return Arrays.asList(new HRBaseServiceHelper("hbpm_reportingrelation").loadDynamicObjectArray(filter.toArray()));
    }
}
