/*
 * A bound service that turns each LoudnessMeter reading into a colour and a level for the
 * LevelListener a client sets through LocalBinder. Each reading is clamped to [-0.3, 1.2] and
 * widens the lowest and highest values seen. It is then passed, with those bounds and the range 0
 * to 1, to NumberUtils.mapRange, and the result sets the brightness of the ColorCycler's current
 * colour. A timer and setSensitivity both reset the bounds. onCreate starts the meter, cycler and
 * timer; onUnbind stops and drops them.
 */
package com.Welrerio.LEDBluetoothV2.Record;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lanlevio.util.NumberUtils;

import java.util.Timer;
import java.util.TimerTask;

import smb.android.graphics.ColorUtils;

public class RecordService extends Service {

    LocalBinder binder;

    LoudnessMeter loudnessMeter;
    private RecordService.LevelListener levelListener;
    ColorCycler colorCycler;
    Timer timer;

    /**
     * The bounds start inverted, with lowest at the top of the clamp range and highest at the
     * bottom, so the first reading replaces both.
     */
    float lowestLevel = 1.2f;
    float highestLevel = -0.3f;

    String[] deviceUniIds = null;
    int deviceType = 0;
    int minDeviceVersion = 0xff;

    RecordService self = this;

    public void startResetTimer() {

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();

        TimerTask task = new TimerTask() {
            public void run() {

                self.lowestLevel = 1.2f;
                self.highestLevel = -0.3f;
            }
        };

        // Fires at once and then every 20 seconds on the timer thread, forgetting the bounds so
        // they follow recent sound.
        timer.schedule(task, 0, 20 * 1000);
    }

    public void setSensitivity(int value)
    {
        lowestLevel = 1.2f;
        highestLevel = -0.3f;

        if (loudnessMeter != null) {
            loudnessMeter.setSensitivity(value);
        }
    }

    public void stopResetTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    public RecordService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // One binder is created and returned to every client.
        if (binder == null)
            binder = new LocalBinder();

        return binder;
    }

    @Override
    public void onCreate() {

        loudnessMeter = new LoudnessMeter();
        loudnessMeter.setListener(new LoudnessMeter.LoudnessListener() {
            @Override
            public void onLoudness(LoudnessMeter meter, float level) {

                // Readings that arrive after onUnbind are dropped because the cycler is null by
                // then.
                if (colorCycler != null) {

                    // clamp the level to [-0.3, 1.2]
                    float newLevel = (level < -0.3f ? -0.3f : level);
                    newLevel = (newLevel > 1.2f ? 1.2f : newLevel);
                    level = newLevel;

                    if (self.lowestLevel > level) {
                        self.lowestLevel = level;
                    }

                    if (self.highestLevel < level) {
                        self.highestLevel = level;
                    }

                    // Right after a reset, lowest and highest both equal this reading, so mapRange
                    // receives equal bounds.
                    float mappedLevel = NumberUtils.mapRange(self.lowestLevel, self.highestLevel, 0f, 1f, level);

                    int color = ColorUtils.withBrightness(colorCycler.getCurrentColor(), mappedLevel);

                    if (levelListener != null)
                    {
                        levelListener.onLevel(color, mappedLevel);
                    }
                }

            }
        });

        colorCycler = new ColorCycler();
        colorCycler.start();

        loudnessMeter.start();
        startResetTimer();

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopResetTimer();
        levelListener = null;

        if (colorCycler != null) {
            colorCycler.stop();
            colorCycler = null;
        }

        if (loudnessMeter != null) {
            loudnessMeter.stop();
            loudnessMeter = null;
        }

        // Returning true asks Android to call onRebind for later clients instead of onBind.
        return true;
    }

    public interface LevelListener
    {
        void onLevel(int color, float level);
    }

    public class LocalBinder extends Binder
    {
        public void setSensitivity(int value)
        {
            self.setSensitivity(value);
        }

        public void configure(int deviceType, int minDeviceVersion, String[] deviceUniIds)
        {
            // A null array keeps the earlier ids, while type and version are always overwritten.
            if (deviceUniIds != null)
            {
                self.deviceUniIds = deviceUniIds;
            }

            self.deviceType = deviceType;
            self.minDeviceVersion = minDeviceVersion;
        }

        public void setLevelListener(LevelListener listener)
        {
            levelListener = listener;
        }
    }
}
