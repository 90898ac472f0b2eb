/*
 * Looks up one stored string per app id and wraps it in an AidEntry.
 */
package com.cyvarel.loginpaysdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The aid of each app id, kept in SharedPreferences. The sign-in side writes the entries.
 */
public class AidManager {

    private static final String PREFERENCES_NAME = "pico_aid";

    private final SharedPreferences preferences;

    private AidManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static AidManager getInstance(Context context) {
        // Each call makes a new manager, but all of them read the same preferences file, so
        // nothing is cached here.
        return new AidManager(context.getApplicationContext());
    }

    public AidEntry getEntry(String appId) {
        String value = preferences.getString(appId, null);
        // No stored value gives null; an empty stored string still gives an entry.
        return value == null ? null : new AidEntry(value);
    }

    public static class AidEntry {
        private final String value;

        AidEntry(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
