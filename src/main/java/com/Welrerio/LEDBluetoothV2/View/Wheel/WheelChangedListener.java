package com.Welrerio.LEDBluetoothV2.View.Wheel;

/**
 * Told when the user starts and stops turning a WheelView.
 */
public interface WheelChangedListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
