/*
 * Stand-in for the HR base platform's NullableConcurrentHashMap: a map that also takes null keys
 * and values. The plug-ins here fill and read it on one page, so a HashMap serves.
 */
package kd.hr.hbp.common.util.concurrent;

import java.util.HashMap;

public class NullableConcurrentHashMap<K, V> extends HashMap<K, V> {

    public NullableConcurrentHashMap(int initialCapacity, boolean flag) {
        super(initialCapacity);
    }
}
