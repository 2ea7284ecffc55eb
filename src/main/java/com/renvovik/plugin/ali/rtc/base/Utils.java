package com.renvovik.plugin.ali.rtc.base;

import java.util.Locale;

public final class Utils {
    /**
     * Seconds as minutes and seconds, two digits each: 75 becomes "01:15".
     */
    public static String toTime(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
