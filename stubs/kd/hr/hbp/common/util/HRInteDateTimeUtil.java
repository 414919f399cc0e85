/*
 * Stand-in for the HR base platform's HRInteDateTimeUtil: a date as text in the pattern of the
 * field's kind, "yyyy-MM-dd HH:mm:ss" for a datetime field, else "yyyy-MM-dd".
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.MetadataServiceHelper;

public class HRInteDateTimeUtil {

    public static String formatDate(String entityName, String fieldKey, Date date) {
        if (date == null) {
            return null;
        }
        DynamicProperty property = MetadataServiceHelper.getDataEntityType(entityName).getProperty(fieldKey);
        boolean time = property != null && "datetime".equals(property.getKind());
        return new SimpleDateFormat(time ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(date);
    }
}
