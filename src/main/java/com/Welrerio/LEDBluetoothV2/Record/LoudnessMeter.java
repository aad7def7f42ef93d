/*
 * Converts microphone buffers from an AudioCapture into a loudness figure. Each buffer's RMS is
 * smoothed, turned into decibels against a reference set by sensitivity, scaled so that 60 dB
 * gives 1, and posted through a Handler to the LoudnessListener. The listener therefore runs on
 * the handler's thread rather than the capture thread.
 */
package com.Welrerio.LEDBluetoothV2.Record;

import android.os.Handler;
import android.os.Message;

public class LoudnessMeter {
    private Handler handler;
    private AudioCapture capture;
    LoudnessMeter self = this;

    private double gainDb = 10;
    private double smoothedRms;
    private double referenceLevel = 2500/(Math.pow(10, 90 / 20.0));
    private double smoothing = 0;

    private int attenuationDb = 40;
    LoudnessListener listener;

    /**
     * A value of 50 gives 40 dB of attenuation, the default. Each extra unit raises the reference
     * by 1 dB, so the same sound reads louder.
     */
    public void setSensitivity(int value)
    {
        attenuationDb = 90 - value;

        referenceLevel = 2500/(Math.pow(10, 90 / 20.0));
        referenceLevel = referenceLevel * Math.pow(10.0, (-attenuationDb) / 20.0);
    }

    public interface LoudnessListener
    {
        void onLoudness(LoudnessMeter meter, float loudness);
    }

    public LoudnessMeter() {

        // The no-argument Handler binds to the constructing thread's looper, so the meter must be
        // created on a thread that has one.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                float loudness = msg.arg1/(float)10000;

                if (listener != null) {
                    listener.onLoudness(self, loudness);
                }
            }
        };

        referenceLevel = 2500/(Math.pow(10, 90 / 20.0));
        referenceLevel = referenceLevel * Math.pow(10.0, (-attenuationDb) / 20.0);
    }

    public void setListener(LoudnessListener l)
    {
        this.listener = l;
    }

    public void start() {
        stop();

        capture = new AudioCapture(new AudioCapture.SamplesListener() {
            @Override
            public void onSamples(short[] samples) {

                    /* Compute RMS value. */
                double sum = 0;
                for (int i = 0; i < samples.length; i++) {
                    sum += samples[i] * samples[i];
                }
                // With the default reference near 0.00079, an RMS of 1000 gives 10 +
                // 20·log10(0.79) ≈ 8 dB, which is a loudness of about 0.133. A silent buffer gives
                // log10(0), which is negative infinity.
                double rms = Math.sqrt(sum / samples.length);

                    /* Smooth */
                smoothedRms = smoothedRms * smoothing + rms * (1 - smoothing);

                    /* Compute dB value with a fixed gain. */
                double intensityDb = gainDb + 20 * Math.log10(smoothedRms * referenceLevel);

                    /* Scale so that 60 dB maps to 1. */
                float loudness = (float)(intensityDb / 60.0);

                Message msg = handler.obtainMessage(0);
                // Put the scaled loudness value as the arg1 of the message
                msg.arg1 = (int) (loudness*10000);
                handler.sendMessage(msg);
            }
        });
        capture.start();
    }

    public void stop() {
        if (capture != null) {
            capture.stop();
            capture = null;
        }
    }
}
