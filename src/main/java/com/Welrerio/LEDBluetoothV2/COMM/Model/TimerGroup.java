/*
 * Holds a Calendar base time together with a list of TimerDetailItem entries.
 */
package com.Welrerio.LEDBluetoothV2.COMM.Model;

import java.util.ArrayList;
import java.util.Calendar;

public class TimerGroup {
    public Calendar baseTime;
    public ArrayList<TimerDetailItem> items;
}
