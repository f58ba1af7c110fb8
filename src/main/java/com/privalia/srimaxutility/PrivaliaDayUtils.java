package com.privalia.srimaxutility;

/**
 * Where a calendar day stands relative to today.
 */
public enum PrivaliaDayUtils {
    None, Today, Yesterday, Tomorrow, PastDay, FutureDay;

    public boolean isToday() {
        return this == Today;
    }

    public boolean isYesterday() {
        return this == Yesterday;
    }

    public boolean isPastDay() {
        return this == PastDay;
    }
}
