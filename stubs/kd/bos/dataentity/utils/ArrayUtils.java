/*
 * Stand-in for the host platform (kd.bos), which no registry serves: array helpers, handed on to
 * Apache Commons Lang.
 */
package kd.bos.dataentity.utils;

public class ArrayUtils {

    /**
     * A new array, typed like the first, holding both arrays' items; a null array adds none.
     */
    @SafeVarargs
    public static <T> T[] addAll(T[] array1, T... array2) {
        return org.apache.commons.lang3.ArrayUtils.addAll(array1, array2);
    }
}
