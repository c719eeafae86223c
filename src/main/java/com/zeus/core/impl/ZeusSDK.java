package com.zeus.core.impl;

import android.content.Context;

import com.zeus.core.impl.service.ServiceController;

/**
 * The SDK's start. A game calls init once, from its Application or its first Activity.
 */
public class ZeusSDK {
    private static volatile ZeusSDK instance;
    private static final Object LOCK = new Object();
    private Context context;

    private ZeusSDK() {
    }

    public static ZeusSDK getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ZeusSDK();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the application context, so no Activity is held, and creates the configured services
     * with it.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        ServiceController.getInstance().init(this.context);
    }

    /**
     * Null until init has run.
     */
    public Context getContext() {
        return context;
    }
}
