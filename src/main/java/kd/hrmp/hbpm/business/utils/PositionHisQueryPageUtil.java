/*
 * Shows a version list page as of a date: each named reference field of the page rows is replaced
 * by the version of the referenced business object that is valid on that day and not discarded.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PositionHisQueryPageUtil {

    /** fields: comma-separated reference fields of the rows; rows without the field or a value keep theirs. */
    public static void batchPositionHisList(String fields, DynamicObjectCollection pageData, Date date) {
        for (String field : fields.split(",")) {
            String idPath = field + ".id";
            List<DynamicObject> rows = pageData.stream().filter(row -> row.getDataEntityType().getProperty(field) instanceof BasedataProp
                    && row.getLong(idPath) != 0L).collect(Collectors.toList());
            if (rows.isEmpty()) {
                continue;
            }
            String entity = ((BasedataProp) rows.get(0).getDataEntityType().getProperty(field)).getBaseEntityId();
            QFilter filter = new QFilter("boid", "in", rows.stream().map(row -> row.getLong(idPath)).distinct().collect(Collectors.toList()))
                    .and(PositionUtils.getHisFilter(date));
            Map<Long, DynamicObject> versions = Arrays.stream(new HRBaseServiceHelper(entity).loadDynamicObjectArray(filter.toArray()))
                    .collect(Collectors.toMap(version -> version.getLong("boid"), version -> version, (first, second) -> first));
            rows.forEach(row -> {
                DynamicObject version = versions.get(row.getLong(idPath));
                if (version != null) {
                    row.set(field, version);
                }
            });
        }
    }
}
