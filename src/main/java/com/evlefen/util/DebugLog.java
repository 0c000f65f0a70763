/*
 * Writes debug lines to Logcat under the tag ClinicApp.
 */
package com.evlefen.util;

import android.util.Log;

public class DebugLog {
    public static void log(String message) {
        Log.d("ClinicApp", message);
    }
}
