/*
 * Stand-in for the host platform (kd.bos), which no registry serves: string helpers, handed on
 * to Apache Commons Lang.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(String value) {
        return org.apache.commons.lang3.StringUtils.isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isEmpty(value);
    }

    public static boolean equals(String value1, String value2) {
        return org.apache.commons.lang3.StringUtils.equals(value1, value2);
    }
}
