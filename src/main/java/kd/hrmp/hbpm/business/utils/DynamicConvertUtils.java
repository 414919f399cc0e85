/*
 * Turns a property's value on an object into display text: a reference shows its name, a date is
 * formatted for its field, a boolean reads yes or no, anything else its text.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;

public class DynamicConvertUtils {

    /** "" when the object, the property or the value is missing. */
    public static String getDisplayValueByProp(DynamicObject data, IDataEntityProperty prop) {
        Object value = data == null || prop == null ? null : data.get(prop.getName());
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof Date) {
            return HRInteDateTimeUtil.formatDate(data.getDataEntityType().getName(), prop.getName(), (Date) value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? ResManager.loadKDString("是", "DynamicConvertUtils_0", "hrmp-hbpm-business")
                    : ResManager.loadKDString("否", "DynamicConvertUtils_1", "hrmp-hbpm-business");
        }
        return value.toString();
    }
}
