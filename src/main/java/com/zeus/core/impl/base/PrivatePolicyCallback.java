/*
 * Marks a service that receives the privacy agreement without any Activity.
 */
package com.zeus.core.impl.base;

public interface PrivatePolicyCallback {
    void onPrivacyPolicyAgree();
}
