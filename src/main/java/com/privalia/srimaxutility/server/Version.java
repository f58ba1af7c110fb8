/*
 * Represents a dotted numeric version as an int array and orders versions numerically, part by
 * part. The constructor accepts only digits separated by single dots, then parses each part.
 * compare treats missing trailing parts as zero, so 1.2 and 1.2.0 are equal, and both equals
 * methods use that comparison. A null version sorts before any other version.
 */
package com.privalia.srimaxutility.server;

import android.text.TextUtils;

public class Version implements Comparable<Version> {

    private int[] parts;

    public Version(final String version) {
        if (version == null) {
            throw new IllegalArgumentException("Version can not be null");
        }

        if (!version.matches("^[0-9]+(\\.[0-9]+)*$")) {
            throw new IllegalArgumentException("Invalid version format");
        }

        final String[] stringParts = version.split("\\.");
        parts = new int[stringParts.length];

        for (int i = 0; i < stringParts.length; i++) {
            // A part too large for an int makes parseInt throw NumberFormatException; leading
            // zeros are dropped, so 01.2 prints as 1.2.
            parts[i] = Integer.parseInt(stringParts[i]);
        }
    }

    @Override
    public String toString() {
        String[] stringParts = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            stringParts[i] = String.valueOf(parts[i]);
        }

        return TextUtils.join(".", stringParts);
    }

    public static int compare(final Version v1, final Version v2) {
        if (v1 == v2) return 0;
        if (v1 == null) return -1;
        if (v2 == null) return 1;
        final int length = Math.max(v1.parts.length, v2.parts.length);
        int v1Part, v2Part;
        for (int i = 0; i < length; i++) {
            // For example, 2.1 against 2.0.5 compares 2 with 2, then 1 with 0, and returns 1
            // without reading the third part.
            v1Part = i < v1.parts.length ? v1.parts[i] : 0;
            v2Part = i < v2.parts.length ? v2.parts[i] : 0;
            if (v1Part < v2Part) return -1;
            if (v1Part > v2Part) return 1;
        }
        return 0;
    }

    @Override
    public int compareTo(final Version o) {
        return compare(this, o);
    }

    public static boolean equals(final Version v1, final Version v2) {
        if (v1 == v2) return true;
        if (v1 == null) return false;
        if (v2 == null) return false;
        return compare(v1, v2) == 0;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Version && equals(this, (Version) o);
    }
}
