package com.zeus.core.impl.base;

public interface PersonalizedSwitchListener {
    /**
     * isOn is false when the player has switched personalized content off.
     */
    void personalizedSwitch(boolean isOn);
}
