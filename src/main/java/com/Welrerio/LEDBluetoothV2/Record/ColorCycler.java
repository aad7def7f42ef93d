/*
 * Picks a random colour from a fixed palette of eleven entries every two seconds on a Timer
 * thread, and exposes the latest pick through getCurrentColor. Until the first pick, it holds the
 * first palette entry.
 */
package com.Welrerio.LEDBluetoothV2.Record;

import android.graphics.Color;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ColorCycler {

    int[] palette = {
            Color.rgb(0xff, 0, 0),
            Color.rgb(0xff, 0, 0x80),
            Color.rgb(0, 0xff, 0),
            Color.rgb(0x80, 0, 0xff),
            Color.rgb(0, 0, 0xff),
            Color.rgb(0, 0x80, 0xff),
            Color.rgb(0, 0xff, 0x80),
            Color.rgb(0xff, 0xff, 0),
            Color.rgb(0, 0xff, 0xff),
            Color.rgb(0xff, 0x80, 0),
            Color.rgb(0xff, 0, 0xff),
    };

    int currentColor = palette[0];

    public int getCurrentColor()
    {
        return currentColor;
    }

    Timer timer;

    /**
     * Cancels any earlier timer first, so repeated calls leave only one task running.
     */
    public void start() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();

        TimerTask task = new TimerTask() {
            public void run() {

                int length = palette.length;
                int index = new Random().nextInt(length);
                currentColor = palette[index];
            }
        };

        // A zero delay makes the first pick happen at once; a pick may repeat the previous colour.
        timer.schedule(task, 0, 2000);
    }

    public void stop()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }
}
