/*
 * Stand-in for the HR base platform's HRStringUtils: null-safe text checks.
 */
package kd.hr.hbp.common.util;

import java.util.Objects;

public class HRStringUtils {

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
