/*
 * Stand-in for the HR base platform's ExportHeaderWriterFormat: the header of one entity in an
 * import template, with its live field key -> field property map.
 */
package kd.hr.hies.business.export;

import java.util.Map;

public class ExportHeaderWriterFormat {

    private final String enityName;
    private final Map<String, Map<String, Object>> properties;

    public ExportHeaderWriterFormat(String enityName, Map<String, Map<String, Object>> properties) {
        this.enityName = enityName;
        this.properties = properties;
    }

    public String getEnityName() {
        return enityName;
    }

    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }
}
