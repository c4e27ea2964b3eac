/*
 * Builds a string of len characters. Each character first picks a digit, an uppercase letter or a
 * lowercase letter with equal chance, then a uniform character within that range. Digits therefore
 * make up about a third of the output, and a len of zero or less yields an empty string.
 */
package com.obvarex.sdk.common.utils;

public class RandomUtil {
    public static String randomString(int len) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            double r = Math.random() * 3;
            if (r < 1) {
                builder.append(randomChar('0', '9'));
            } else if (r < 2) {
                builder.append(randomChar('A', 'Z'));
            } else {
                builder.append(randomChar('a', 'z'));
            }
        }
        return builder.toString();
    }

    private static char randomChar(int start, int end) {
        int d = end - start + 1;
        // Math.random() stays below 1, so truncation keeps the result within start..end inclusive.
        return (char) (Math.random() * d + start);
    }
}
