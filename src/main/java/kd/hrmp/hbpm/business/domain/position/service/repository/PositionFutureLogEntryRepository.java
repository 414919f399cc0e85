/*
 * Reads the position change log entries (haos_positionlogentry) of pending versions: the failed
 * entry of each version, with its status and error message.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class PositionFutureLogEntryRepository {

    private static final PositionFutureLogEntryRepository INSTANCE = new PositionFutureLogEntryRepository();

    public static PositionFutureLogEntryRepository getInstance() {
        return INSTANCE;
    }

    /** One failed entry per version (the last one written). */
    public DynamicObject[] queryFailData(List<Long> versionIds) {
        QFilter filter = new QFilter("entryafterversion", "in", versionIds).and(new QFilter("entrydatastatus", "=", "2"));
        Map<Long, DynamicObject> lastByVersion = new LinkedHashMap<>();
        for (DynamicObject entry : new HRBaseServiceHelper("haos_positionlogentry").queryOriginalArray(
                "entryafterversion,entryafterversion.id,entrydatastatus,errormsg", filter.toArray())) {
            lastByVersion.put(entry.getLong("entryafterversion.id"), entry);
        }
        return lastByVersion.values().toArray(new DynamicObject[0]);
    }
}
