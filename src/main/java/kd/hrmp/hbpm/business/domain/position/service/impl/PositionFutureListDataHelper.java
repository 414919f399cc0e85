/*
 * Fills the pending-versions list's computed columns from the failed change log entries of the
 * page: effectstatus shows the failed caption for a failed entry (pending when the row has none),
 * failreason its error message.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;

public class PositionFutureListDataHelper {

    public static void packageData(PackageDataEvent event, Map<Long, DynamicObject> failDataMap) {
        String key = ((ColumnDesc) event.getSource()).getKey();
        if (!"effectstatus".equals(key) && !"failreason".equals(key)) {
            return;
        }
        DynamicObject entry = failDataMap.get(event.getRowData().getLong("id"));
        if ("effectstatus".equals(key)) {
            event.setFormatValue(getEffectStatusText(entry == null ? "0" : entry.getString("entrydatastatus")));
        } else {
            event.setFormatValue(Objects.toString(entry == null ? null : entry.getString("errormsg"), ""));
        }
    }

    /** The caption of a status code: failed for "2", pending for any other. */
    private static String getEffectStatusText(String status) {
        return "2".equals(status) ? ResManager.loadKDString("生效失败", "PositionFutureListDataHelper_2", "hrmp-hbpm-business")
                : ResManager.loadKDString("待生效", "PositionFutureListDataHelper_0", "hrmp-hbpm-business");
    }
}
