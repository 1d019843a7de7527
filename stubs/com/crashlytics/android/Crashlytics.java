/* Stand-in for Crashlytics (not served here): what it records goes to the log. */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void setUserName(String name) {
        Log.i("Crashlytics", "user " + name);
    }

    public static void log(String message) {
        Log.i("Crashlytics", message);
    }
}
