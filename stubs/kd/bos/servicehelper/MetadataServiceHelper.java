/*
 * Stand-in for the host platform's metadata service: builds each entity's type from the schema
 * files on the class path (schema/platform.json in stubs/ for other applications' entities,
 * schema/hbpm.json for this application's own). A schema entry names its fields as
 * "kind[ refEntity][|display name]" (text, long, int, decimal, date, datetime, bool, ref) or as a
 * nested object for an entry; "view" names the entity whose rows it reads and whose fields it
 * shares; "columns" lists its list columns; "controls" maps form control keys to their kinds. An
 * entity without a schema is plain base data: id, number and name.
 */
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class MetadataServiceHelper {

    private static final String[] SCHEMA_FILES = {"schema/platform.json", "schema/hbpm.json"};
    private static final JSONObject SCHEMAS = loadSchemas();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            JSONObject schema = SCHEMAS.getJSONObject(entityNumber);
            type = build(entityNumber, schema != null ? schema
                    : JSON.parseObject("{\"fields\":{\"number\":\"text|Number\",\"name\":\"text|Name\"}}", Feature.OrderedField));
            TYPES.put(entityNumber, type);
        }
        return type;
    }

    private static MainEntityType build(String name, JSONObject schema) {
        String view = schema.getString("view");
        MainEntityType base = view == null ? null : getDataEntityType(view);
        JSONObject fields = schema.getJSONObject("fields");
        List<String> columns = new ArrayList<>();
        if (schema.containsKey("columns")) {
            columns.addAll(schema.getJSONArray("columns").toJavaList(String.class));
        } else if (base != null) {
            columns.addAll(base.getColumns());
        } else if (fields != null) {
            fields.forEach((key, spec) -> {
                if (spec instanceof String) {
                    columns.add(key);
                }
            });
        }
        Map<String, String> controls = new LinkedHashMap<>();
        if (schema.containsKey("controls")) {
            schema.getJSONObject("controls").forEach((key, kind) -> controls.put(key, kind.toString()));
        }
        MainEntityType type = new MainEntityType(name, base == null ? name : base.getStoreName(), columns, controls);
        if (base != null) {
            base.getProperties().forEach(p -> type.addProperty((DynamicProperty) p));
        }
        addFields(type, fields);
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        fields.forEach((key, spec) -> {
            if (spec instanceof JSONObject) {
                DynamicObjectType itemType = new DynamicObjectType(key);
                addFields(itemType, (JSONObject) spec);
                type.addProperty(new EntryProp(key, itemType, key));
                return;
            }
            String text = spec.toString();
            int bar = text.indexOf('|');
            String display = bar < 0 ? key : text.substring(bar + 1);
            String[] kind = (bar < 0 ? text : text.substring(0, bar)).trim().split("\\s+");
            type.addProperty("ref".equals(kind[0]) ? new BasedataProp(key, kind[1], display) : new DynamicProperty(key, kind[0], display));
        });
    }

    private static JSONObject loadSchemas() {
        JSONObject schemas = new JSONObject(true);
        for (String file : SCHEMA_FILES) {
            try (InputStream in = MetadataServiceHelper.class.getClassLoader().getResourceAsStream(file)) {
                if (in != null) {
                    schemas.putAll(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return schemas;
    }
}
