/*
 * Stand-in for the host platform's DynamicProperty: one field of an entity type. Its kind (text,
 * long, int, decimal, date, datetime, bool, ref, entry) comes from the entity schema, and values
 * set on a DynamicObject are converted to that kind: "2024-01-31" becomes a Date, "1" a Boolean
 * on a bool field, a number a Long on a long field or an id on a reference.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private final LocaleString displayName;

    public DynamicProperty(String name, String kind, String displayName) {
        this.name = name;
        this.kind = kind;
        this.displayName = displayName == null ? null : new LocaleString(displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getKind() {
        return kind;
    }

    /** Turns a value into this property's kind; values that cannot be converted stay as given. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "text":
                return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
            case "long":
            case "ref":
                if (value instanceof DynamicObject) {
                    return value;
                }
                return value instanceof Number ? (Object) ((Number) value).longValue() : toLong(value);
            case "int":
                return value instanceof Number ? (Object) ((Number) value).intValue()
                        : value.toString().isEmpty() ? null : Integer.valueOf(value.toString().trim());
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "bool":
                return value instanceof Boolean ? value : toBoolean(value);
            case "date":
            case "datetime":
                return toDate(value);
            default:
                return value;
        }
    }

    private static Object toLong(Object value) {
        String text = value.toString().trim();
        try {
            return text.isEmpty() ? null : Long.valueOf(text);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    public static Boolean toBoolean(Object value) {
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /** Reads a Date from a Date, a LocalDate or a "yyyy-MM-dd[ HH:mm:ss]" text; null for anything else. */
    public static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value == null ? "" : value.toString().trim();
        try {
            return text.isEmpty() ? null : new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
