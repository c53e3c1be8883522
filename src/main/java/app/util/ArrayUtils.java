/*
 * Joins any number of same-typed arrays into one new array, in argument order.
 */
package app.util;

import java.lang.reflect.Array;
import java.util.Arrays;

public final class ArrayUtils {
    public static <T> T[] concatenate(T[]... arrays) {
        if (arrays.length == 0) {
            return (T[]) Array.newInstance(arrays.getClass().getComponentType().getComponentType(), 0);
        }

        int totalLength = 0;
        for (int i = 0; i < arrays.length; ++i) {
            totalLength += arrays[i].length;
        }

        // The result takes its runtime type from the first array, and copyOf already fills its
        // leading part, so copying resumes from the second array.
        T[] result = Arrays.copyOf(arrays[0], totalLength);

        int offset = arrays[0].length;
        for (int i = 1; i < arrays.length; ++i) {
            T[] array = arrays[i];
            int length = array.length;
            System.arraycopy(array, 0, result, offset, length);
            offset += length;
        }

        return result;
    }
}
