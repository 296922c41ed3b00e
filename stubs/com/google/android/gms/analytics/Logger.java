// Stand-in for the analytics service (not served here): its log level.
package com.google.android.gms.analytics;

public class Logger {
    public enum LogLevel {
        VERBOSE
    }

    public void setLogLevel(LogLevel level) {
    }
}
