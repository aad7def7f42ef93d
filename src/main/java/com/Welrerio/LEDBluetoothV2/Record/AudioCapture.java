/*
 * Reads mono 16-bit microphone audio at 44100 Hz on a background thread and passes each buffer to
 * a SamplesListener. start launches that thread, and stop clears the running flag and joins it;
 * after that, run stops and releases the recorder. Every callback receives the same array, so a
 * listener must consume it before returning.
 */
package com.Welrerio.LEDBluetoothV2.Record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;

import com.Welrerio.LEDBluetoothV2.Common.LogUtil;

public class AudioCapture implements Runnable {

    public interface SamplesListener
    {
        public void onSamples(short[] samples);
    }

    private final SamplesListener listener;
    private AudioRecord recorder = null;
    private Thread thread;
    /**
     * Written by the caller in stop and read by the capture loop; volatile lets the loop see the
     * cleared flag.
     */
    private volatile boolean running;
    private int bufferSize = 0;
    private Visualizer visualizer;
    int totalSamples = 0;

    public AudioCapture(SamplesListener l) {

        listener = l;

        // getMinBufferSize returns a byte count, but here it is used as the number of shorts per
        // buffer and per read.
        bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    public void start() {
        if (!running) {

            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        try {

            if (visualizer != null)
                visualizer.release();

            if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
            }

            if (running) {

                running = false;
                thread.join();
            }

        } catch (InterruptedException e) {
            LogUtil.logInfoWithThrowable("Welrerio", "InterruptedException.", e);
        }
    }

    public void run() {

        short[] audioSamples = new short[bufferSize];
        int sampleRate = 44100;

        try {

            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            recorder.startRecording();
            while (running) {

                totalSamples += recorder.read(audioSamples, 0, bufferSize);
                listener.onSamples(audioSamples);
            }

            Visualizer.getMaxCaptureRate();

            recorder.stop();
            recorder.release();

            recorder = null;

        } catch (Throwable t) {
            LogUtil.logInfoWithThrowable("Welrerio", "Error reading audio", t);
            running = false;
            if (recorder != null) recorder.release();
            recorder = null;
        }

    }
}
