package com.zeus.core.impl.privacy;

import android.content.Context;

import com.zeus.log.api.LogUtils;

/**
 * The SDK's start-up that waits for the player's privacy agreement. It runs once in a process; a
 * later agreement does not repeat it.
 */
public class PrivacyInitializer {
    private static final String TAG = "PrivacyInitializer";
    private static boolean initialized;

    private PrivacyInitializer() {
    }

    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        LogUtils.d(TAG, "[privacy init] " + context);
    }
}
