package com.zeus.core.impl.cache;

import android.content.Context;

import com.zeus.core.impl.ZeusSDK;

/**
 * The SDK's own settings, kept in the SharedPreferences file zeus_cache. Needs ZeusSDK to be
 * initialised first.
 */
public class ZeusCache {
    private static final String FILE_NAME = "zeus_cache";
    private static volatile ZeusCache instance;
    private static final Object LOCK = new Object();

    private ZeusCache() {
    }

    public static ZeusCache getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ZeusCache();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false when the key is absent.
     */
    public boolean getBoolean(String key) {
        return ZeusSDK.getInstance().getContext()
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .getBoolean(key, false);
    }
}
