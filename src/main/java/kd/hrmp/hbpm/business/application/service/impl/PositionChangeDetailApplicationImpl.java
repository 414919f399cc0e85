/*
 * Builds the change details of position change events (hbpm_poschangeevent detail rows): each
 * row's property key with its before and after values turned into display text, as the property
 * of hbpm_positionhr shows them; a key that is no property keeps the raw text.
 */
package kd.hrmp.hbpm.business.application.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.service.IPositionChangeDetailApplication;
import kd.hrmp.hbpm.business.domain.position.models.ChangeDetailBo;
import kd.hrmp.hbpm.business.utils.DynamicConvertUtils;

public class PositionChangeDetailApplicationImpl implements IPositionChangeDetailApplication {

    private static final String CHANGE_ENTITY = "hbpm_positionhr";

    private static final String DETAIL = "evententry.detailentry.";

    @Override
    public List<ChangeDetailBo> getChangeDetail(List<Long> detailIds) {
        DynamicObject[] rows = new HRBaseServiceHelper("hbpm_poschangeevent").queryOriginalArray(
                DETAIL + "id," + DETAIL + "propkey," + DETAIL + "beforevalue," + DETAIL + "aftervalue",
                new QFilter(DETAIL + "id", "in", detailIds).toArray());
        // A query through the entry gives every detail row of a matching event; keep the asked ones.
        return Arrays.stream(rows).filter(row -> detailIds.contains(row.getLong(DETAIL + "id"))).map(row -> {
            String propKey = row.getString(DETAIL + "propkey");
            return new ChangeDetailBo(row.getLong(DETAIL + "id"), propKey, CHANGE_ENTITY,
                    toDisplay(propKey, row.getString(DETAIL + "beforevalue")), toDisplay(propKey, row.getString(DETAIL + "aftervalue")));
        }).collect(Collectors.toList());
    }

    private static String toDisplay(String propKey, String rawValue) {
        DynamicObject position = new HRBaseServiceHelper(CHANGE_ENTITY).generateEmptyDynamicObject();
        DynamicProperty property = position.getDataEntityType().getProperty(propKey);
        if (property == null) {
            return rawValue;
        }
        position.set(propKey, rawValue);
        return DynamicConvertUtils.getDisplayValueByProp(position, property);
    }
}
