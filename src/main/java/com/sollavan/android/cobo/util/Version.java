/*
 * Orders version strings numerically, part by part, so 1.2.10 ranks above 1.2.9 where a plain text
 * comparison would not.
 */
package com.sollavan.android.cobo.util;

/**
 * A dotted version such as 1.2.10, compared part by part: compareTo gives -1, 0 or 1.
 */
public class Version implements Comparable<Version> {
    private final String version;

    public Version(String version) {
        this.version = version == null ? "" : version.trim();
    }

    @Override
    public int compareTo(Version other) {
        String[] a = version.split("\\.");
        String[] b = other.version.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A missing part counts as 0, so "1.2" equals "1.2.0".
            int x = i < a.length ? part(a[i]) : 0;
            int y = i < b.length ? part(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int part(String s) {
        try {
            // Non-digits are dropped before parsing, so "3b" counts as 3; a part with no digits,
            // or one too long for an int, counts as 0.
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
