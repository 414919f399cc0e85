/*
 * Reads positions (hbpm_positionhr and its standard-position view) for the position pages: first
 * effective dates, business objects, the positions of admin orgs in sort order, selected fields
 * and version validity by id. Business-object rows have id = boid; version rows point at it
 * through boid.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class PositionQueryRepository {

    private static final PositionQueryRepository INSTANCE = new PositionQueryRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");

    public static PositionQueryRepository getInstance() {
        return INSTANCE;
    }

    /** The business-object rows (id, firstbsed) of the given boids. */
    public DynamicObject[] queryPositionFirstBsed(List<Long> boIds) {
        return helper.queryOriginalArray("id,firstbsed", new QFilter("id", "in", boIds).toArray());
    }

    /** The whole business-object row of a position. */
    public DynamicObject queryDataById(long boid) {
        return helper.queryOne(boid);
    }

    /** Whether any actual (non-standard, not deleted) position exists. */
    public boolean existPosData() {
        return helper.isExists(new QFilter("isstandardpos", "=", "0").and(new QFilter("isdeleted", "!=", "1")));
    }

    /** Whether any standard (not deleted) position exists. */
    public boolean existStdPosData() {
        return new HRBaseServiceHelper("hbpm_stposition").isExists(new QFilter("isstandardpos", "=", "1").and(new QFilter("isdeleted", "!=", "1")));
    }

    /** The current actual positions under the given admin orgs (boids), disabled ones included, in the given order. */
    public DynamicObject[] queryPositionInfoByBoId(String selectFields, List<Long> orgIds, String sortFields) {
        QFilter filter = new QFilter("adminorg.id", "in", orgIds).and(new QFilter("iscurrentversion", "=", "1"))
                .and(new QFilter("isstandardpos", "=", "0")).and(new QFilter("isdeleted", "!=", "1"));
        return helper.query(selectFields, filter.toArray(), sortFields);
    }

    /** The rows with these ids, carrying id and the comma-separated props. */
    public DynamicObject[] queryPositionsPropsByIds(String props, Set<Long> ids) {
        return helper.queryOriginalArray("id," + props, new QFilter("id", "in", ids).toArray());
    }

    /** The validity (id, bsed, bsled) of the given versions; null ids are dropped. */
    public DynamicObject[] queryPositionFId(List<Long> positionIds) {
        List<Long> ids = positionIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        return helper.queryOriginalArray("id,bsed,bsled", new QFilter("id", "in", ids).toArray());
    }

    /** A new, unsaved, empty position. */
    public DynamicObject generateEmptyDynamicObject() {
        return helper.generateEmptyDynamicObject();
    }
}
