/*
 * Stand-in for the HR base platform's HRObjectUtils: null, or an empty text, collection, map or
 * array, is empty.
 */
package kd.hr.hbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class HRObjectUtils {

    public static boolean isEmpty(Object o) {
        return o == null || o instanceof CharSequence && ((CharSequence) o).length() == 0
                || o instanceof Collection && ((Collection<?>) o).isEmpty() || o instanceof Map && ((Map<?, ?>) o).isEmpty()
                || o.getClass().isArray() && Array.getLength(o) == 0;
    }
}
