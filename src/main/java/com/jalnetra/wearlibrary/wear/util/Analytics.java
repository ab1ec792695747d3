/*
 * Turns each event, page view or timing into one text hit and hands it to
 * GoogleAnalyticsService.send.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;

/**
 * Records events, page views and timings through {@link GoogleAnalyticsService}.
 */
public class Analytics {

    public static void logEvent(Context context, String category, String action) {
        GoogleAnalyticsService.send("event " + category + " / " + action);
    }

    public static void logPageView(Context context, String category, String page) {
        GoogleAnalyticsService.send("pageview " + category + " / " + page);
    }

    public static void logUserTiming(Context context, String category, String variable, String label, long millis) {
        // For example, category "chat", variable "load", label "list" and 120 give "timing chat /
        // load / list: 120 ms".
        GoogleAnalyticsService.send("timing " + category + " / " + variable + " / " + label + ": " + millis + " ms");
    }
}
