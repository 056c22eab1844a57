package com.sollavan.android.cobo.util;

import android.content.Context;

/**
 * Texts for the time between now and a moment, in the largest whole unit: "5 minutes",
 * "1 day". With the tense, a past moment reads "5 minutes ago" and a future one "in 5 minutes";
 * without it the caller puts the span in its own string ("%s ago", "%s left").
 */
public class TimeCalculation {

    private static final long[] UNIT_SECONDS = {365L * 24 * 3600, 30L * 24 * 3600, 24 * 3600, 3600, 60, 1};
    private static final String[] UNIT_NAMES = {"year", "month", "day", "hour", "minute", "second"};

    public static boolean inFuture(long timeMs) {
        return timeMs > System.currentTimeMillis();
    }

    public static String timeDifferenceFromNow(Context context, long timeMs, boolean withTense) {
        long diffMs = timeMs - System.currentTimeMillis();
        long seconds = Math.abs(diffMs) / 1000;
        String span = "0 seconds";
        for (int i = 0; i < UNIT_SECONDS.length; i++) {
            long count = seconds / UNIT_SECONDS[i];
            if (count > 0) {
                span = count + " " + UNIT_NAMES[i] + (count == 1 ? "" : "s");
                break;
            }
        }
        if (!withTense) {
            return span;
        }
        return diffMs > 0 ? "in " + span : span + " ago";
    }
}
