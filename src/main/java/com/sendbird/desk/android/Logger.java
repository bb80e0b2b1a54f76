package com.sendbird.desk.android;

import android.util.Log;

/**
 * Writes to android.util.Log. Errors are always written; debug lines only while sLevel is
 * DEBUG_LEVEL, which the STAGING build sets.
 */
class Logger {
    private static final String TAG = "SendBirdDesk";
    static final int DEBUG_LEVEL = 98765;

    static int sLevel;

    static void d(String message) {
        if (sLevel == DEBUG_LEVEL) Log.d(TAG, message);
    }

    static void d(Exception e) {
        if (sLevel == DEBUG_LEVEL) Log.d(TAG, String.valueOf(e.getMessage()), e);
    }

    static void e(String message) {
        Log.e(TAG, message);
    }
}
