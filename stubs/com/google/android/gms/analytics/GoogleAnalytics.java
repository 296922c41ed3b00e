// Stand-in for the analytics service (not served here): nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private final Logger logger = new Logger();

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker();
    }

    public Logger getLogger() {
        return logger;
    }
}
