package com.apptracker.android;

public final class BuildConfig {

    /**
     * Gives back a string of the module as it is kept: its strings stay hidden
     *
     * @param value
     *            the hidden string
     * @return the same string, unchanged
     */
    public static String decode(String value) {
        return value;
    }
}
