/*
 * Stand-in for the HR base platform's HRStringUtils: null-safe text checks, as StringUtils makes them.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.StringUtils;

public class HRStringUtils {

    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }
}
