package com.mirafen.core;

import java.lang.reflect.Array;

/**
 * Array helpers for arrays of any component type.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * A shallow copy of an array (of objects or primitives); null stays null.
     */
    public static Object cloneArray(Object array) {
        if (array == null) {
            return null;
        }
        int length = Array.getLength(array);
        Object copy = Array.newInstance(array.getClass().getComponentType(), length);
        System.arraycopy(array, 0, copy, 0, length);
        return copy;
    }
}
