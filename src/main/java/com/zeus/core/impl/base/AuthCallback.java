/*
 * Marks a service that receives the controller's argument-free onAuthSuccess call.
 */
package com.zeus.core.impl.base;

public interface AuthCallback {
    void onAuthSuccess();
}
