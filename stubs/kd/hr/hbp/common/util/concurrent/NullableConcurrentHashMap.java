/*
 * Stand-in for the HR base platform's NullableConcurrentHashMap: a map safe to share between
 * threads that also takes null keys and values (a HashMap with synchronized access).
 */
package kd.hr.hbp.common.util.concurrent;

import java.util.HashMap;
import java.util.Map;

public class NullableConcurrentHashMap<K, V> extends HashMap<K, V> {

    public NullableConcurrentHashMap(int initialCapacity, boolean flag) {
        super(initialCapacity);
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized void putAll(Map<? extends K, ? extends V> m) {
        super.putAll(m);
    }

    @Override
    public synchronized V remove(Object key) {
        return super.remove(key);
    }
}
