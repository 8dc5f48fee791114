/*
 * Stand-in for the host framework: string helpers.
 */
package org.dorlerio.internal;

public final class StringUtils {
    private StringUtils() {
    }

    public static int countOccurrences(String text, String substring) {
        if (substring.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (int i = text.indexOf(substring); i >= 0; i = text.indexOf(substring, i + substring.length())) {
            count++;
        }
        return count;
    }
}
