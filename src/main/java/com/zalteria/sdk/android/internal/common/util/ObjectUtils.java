package com.zalteria.sdk.android.internal.common.util;

/**
 * This class is used to compare object equality and object transformation.
 */
public class ObjectUtils {

    /**
     * To prevent the instantiation of this class.
     */
    private ObjectUtils() {
        throw new AssertionError();
    }

    /**
     * Used to compare two objects of same type.
     *
     * @param o1 Source object.
     * @param o2 Object to be compared.
     * @return <code>0</code> for equality.
     */
    @SuppressWarnings("unchecked")
    public static <V> int compare(V o1, V o2) {
        // Null sorts before any non-null value: (null, null) gives 0, (null, x) gives -1, (x,
        // null) gives 1.
        if (o1 == null) {
            return o2 == null ? 0 : -1;
        } else if (o2 == null) {
            return 1;
        }
        // A non-null o1 must implement Comparable, or a ClassCastException is thrown.
        return ((Comparable<V>) o1).compareTo(o2);
    }

    /**
     * Used to compare two objects of same type.
     *
     * @param o1 Source object.
     * @param o2 Object to be compared.
     * @return <code>true</code> for equality.
     */
    public static boolean isEquals(Object o1, Object o2) {
        // The reference check comes first, which also covers both being null.
        return o1 == o2 || (o1 == null ? o2 == null : o1.equals(o2));
    }

    /**
     * Used to check object references null.
     *
     * @param obj Object that is compared with <code>null</code>.
     * @return Empty <code>String</code> or object string.
     */
    public static String nullStrToEmpty(Object obj) {
        // A String is returned as is; any other object goes through toString().
        return obj == null ? "" : (obj instanceof String ? (String) obj : obj.toString());
    }

    /**
     * Used to convert <code>int</code> array to <code>Integer</code> array.
     *
     * @param src Array to be transformed.
     * @return Transformed array.
     */
    public static Integer[] transformIntArray(int[] src) {
        // A null src throws NullPointerException; an empty array gives an empty array.
        Integer[] result = new Integer[src.length];
        for (int i = 0; i < src.length; i++) {
            result[i] = src[i];
        }
        return result;
    }

    /**
     * Used to convert <code>long</code> array to <code>Long</code> array.
     *
     * @param src Array to be transformed.
     * @return Transformed array.
     */
    public static Long[] transformLongArray(long[] src) {
        Long[] result = new Long[src.length];
        for (int i = 0; i < src.length; i++) {
            result[i] = src[i];
        }
        return result;
    }

    /**
     * Used to convert <code>Integer</code> array to <code>int</code> array.
     *
     * @param src Array to be transformed.
     * @return Transformed array.
     */
    public static int[] transformIntArray(Integer[] src) {
        int[] result = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            // Unboxing a null element throws NullPointerException.
            result[i] = src[i];
        }
        return result;
    }

    /**
     * Used to convert <code>Long</code> array to <code>long</code> array.
     *
     * @param src Array to be transformed.
     * @return Transformed array.
     */
    public static long[] transformLongArray(Long[] src) {
        long[] result = new long[src.length];
        for (int i = 0; i < src.length; i++) {
            // Unboxing a null element throws NullPointerException.
            result[i] = src[i];
        }
        return result;
    }
}
