package com.telvifen.sdk;

import android.util.Log;

/**
 * The SDK's debug log; called from the main, GL and playback threads.
 */
class LogUtil {
    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
