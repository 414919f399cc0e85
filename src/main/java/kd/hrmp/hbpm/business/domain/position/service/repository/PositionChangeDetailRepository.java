/*
 * Reads the position change events (hbpm_poschangeevent): the event entry row behind a change
 * detail list row, with its change date and the position version it concerns.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class PositionChangeDetailRepository {

    private static final PositionChangeDetailRepository INSTANCE = new PositionChangeDetailRepository();

    public static PositionChangeDetailRepository getInstance() {
        return INSTANCE;
    }

    /** The evententry row with that primary key, or null when it no longer exists. */
    public DynamicObject getEventInfoByEntryId(Object entryPk) {
        DynamicObject event = new HRBaseServiceHelper("hbpm_poschangeevent")
                .queryOne(new QFilter("evententry.id", "=", entryPk).toArray());
        return event == null ? null : event.getDynamicObjectCollection("evententry").stream()
                .filter(entry -> entry.getPkValue().toString().equals(entryPk.toString())).findFirst().orElse(null);
    }
}
