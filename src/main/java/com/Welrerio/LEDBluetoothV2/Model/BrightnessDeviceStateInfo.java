/*
 * Marker state type that adds nothing to the shared serializable device state.
 */
package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

public class BrightnessDeviceStateInfo extends DeviceStateInfoBase implements Serializable {
}
