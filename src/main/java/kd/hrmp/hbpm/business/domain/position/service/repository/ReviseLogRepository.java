/*
 * Reads the position revise logs (hbpm_reviselog) with their entry rows.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Stateless singleton: every caller shares INSTANCE, and both queries go through its single
 * helper, so nothing here depends on call order.
 */
public final class ReviseLogRepository {

    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static final ReviseLogRepository INSTANCE = new ReviseLogRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reviselog");

    public static ReviseLogRepository getInstance() {
        return INSTANCE;
    }

    /**
     * One in-filter on id fetches all the listed logs in a single load; ids without a stored log
     * simply yield no element.
     */
    public DynamicObject[] queryByIds(List<Long> ids) {
        return helper.loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
    }

    /**
     * Single lookup by primary key through the helper's queryOne.
     */
    public DynamicObject queryById(Long id) {
        return helper.queryOne(id);
    }
}
