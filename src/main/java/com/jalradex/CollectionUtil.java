package com.jalradex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Set-like operations on collections, decided by the elements' equals.
 */
public final class CollectionUtil {

    /** The elements of first that are also in second, in first's order. */
    public static <T> List<T> getIntersection(Collection<T> first, Collection<T> second) {
        final List<T> retval = new ArrayList<>();
        for (T item : first) {
            if (second.contains(item)) {
                retval.add(item);
            }
        }
        return retval;
    }

    /** The elements of first that are not in second, in first's order. */
    public static <T> List<T> getDifference(Collection<T> first, Collection<T> second) {
        final List<T> retval = new ArrayList<>();
        for (T item : first) {
            if (!second.contains(item)) {
                retval.add(item);
            }
        }
        return retval;
    }

    /** False for a null array. */
    public static <T> boolean contains(T[] array, T value) {
        if (array == null) {
            return false;
        }
        for (T item : array) {
            if (item == null ? value == null : item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private CollectionUtil() {}
}
