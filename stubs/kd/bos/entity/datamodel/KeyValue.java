/*
 * Stand-in for the host platform's KeyValue: a key with its value, both public fields.
 */
package kd.bos.entity.datamodel;

public class KeyValue {

    public String key;
    public Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
