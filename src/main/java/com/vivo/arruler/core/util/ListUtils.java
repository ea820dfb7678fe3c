/*
 * Treats a null list the same as one with no elements.
 */
package com.vivo.arruler.core.util;

import java.util.List;

public class ListUtils {
    public static boolean isEmpty(List list) {
        return list == null || list.size() == 0;
    }
}
