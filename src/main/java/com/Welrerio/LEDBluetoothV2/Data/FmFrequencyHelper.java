/*
 * Static entry points for saving FM frequencies with optional station names, switching their
 * enabled flags and reading them back. Each method builds a fresh FmFrequencyTable from the given
 * Context and passes the call straight to it, so nothing is kept between calls.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;

import com.Welrerio.LEDBluetoothV2.Model.NamedValue;

import java.util.List;

public class FmFrequencyHelper {

    public static void saveFrequency(int frequency, String radioStationName, Context context) {
        FmFrequencyTable fmFrequencyTable = new FmFrequencyTable(context);
        fmFrequencyTable.saveFrequency(frequency, radioStationName);
    }

    public static void disableAllFrequencies(Context context) {
        FmFrequencyTable fmFrequencyTable = new FmFrequencyTable(context);
        fmFrequencyTable.disableAll();
    }

    /**
     * Only the listed frequencies are written, and rows that are not listed keep their current
     * flag. An empty array writes nothing. To make the list the only enabled set, call
     * disableAllFrequencies first.
     */
    public static void enableFrequencies(int[] frequencies, Context context) {
        FmFrequencyTable fmFrequencyTable = new FmFrequencyTable(context);
        fmFrequencyTable.enableFrequencies(frequencies);
    }

    public static List<NamedValue> getEnabledFrequencies(Context context) {
        FmFrequencyTable fmFrequencyTable = new FmFrequencyTable(context);
        return fmFrequencyTable.getEnabledFrequencies();
    }

    public static List<NamedValue> findFrequencies(int[] frequencies, Context context) {
        FmFrequencyTable fmFrequencyTable = new FmFrequencyTable(context);
        return fmFrequencyTable.findFrequencies(frequencies);
    }
}
