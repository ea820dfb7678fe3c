/*
 * Orders dotted version strings numerically and returns -1, 0 or 1: "1.2" against "1.10" gives -1
 * because 2 < 10, and "1.0" equals "1".
 */
package com.vivo.security.utils;

public class VersionComparator {

    /** compares dotted versions part by part as numbers, a missing part counting 0 */
    public static int compare(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            // A part that is not a number, or an empty part as in "1..2", makes parseInt throw
            // NumberFormatException.
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i].trim()) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i].trim()) : 0;
            if (part1 != part2) {
                return part1 < part2 ? -1 : 1;
            }
        }
        return 0;
    }
}
