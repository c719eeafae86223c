package com.zeus.core.impl.base;

import android.app.Activity;

/**
 * The privacy agreement for services that need the Activity it was given in. They do not receive
 * the personalization switch that the no-argument agreement pushes.
 */
public interface SpecialPrivatePolicyCallback {
    void onPrivacyPolicyAgree(Activity activity);
}
