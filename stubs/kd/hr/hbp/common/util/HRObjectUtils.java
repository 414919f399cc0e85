/*
 * Stand-in for the HR base platform's HRObjectUtils: null, or an empty text, collection, map or
 * array, is empty.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {

    public static boolean isEmpty(Object o) {
        return ObjectUtils.isEmpty(o);
    }
}
