/*
 * Buffers outgoing packets and sends one per timer tick through the subclass's sendPacket.
 * enqueuePacket inserts at the front and drainOnePacket takes from the end, so packets leave in
 * arrival order. Both share the list under one lock. Packets enqueued before startSending, or
 * after stopSending, are dropped silently.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import com.Welrerio.LEDBluetoothV2.Common.LogUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class QueuedSender {
    public static int DEFAULT_INTERVAL = 60;
    public ArrayList<byte[]> packetQueue;
    Timer timer;
    private Object lock = new Object();
    int maxQueueSize = 4;

    // Sends the oldest queued packet, if any
    private void drainOnePacket() {
        synchronized (this.lock) {
            if (packetQueue != null) {
                // The tail holds the earliest enqueued packet; index is -1 when the list is empty.
                int index = packetQueue.size() - 1;
                if (index >= 0) {
                    byte[] packet = packetQueue.get(index);
                    // Exceptions are swallowed and the packet is removed anyway, so a failed send
                    // is not retried.
                    try {
                        sendPacket(packet);
                    } catch (Exception e) {
                    }
                    packetQueue.remove(index);
                }
            }
        }
    }

    private void stopAndClear() {
        LogUtil.logDebug("warit in stopSendQuery");
        synchronized (this.lock) {
            LogUtil.logDebug("in stopSendQuery");
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            if (this.packetQueue != null) {
                this.packetQueue.clear();
                this.packetQueue = null;
            }
            LogUtil.logDebug("out stopSendQuery");
        }
    }

    public void stopSending() {
        stopAndClear();
        LogUtil.logDebug("stopSendQuery");
    }

    public void startSending(int interval, int maxSendpacket) {
        this.maxQueueSize = maxSendpacket;
        this.timer = new Timer();
        this.packetQueue = new ArrayList<>();
        // Delay 0 runs the first drain at once, then every interval milliseconds; at 60 ms that is
        // about 16 packets per second.
        this.timer.schedule(new TimerTask() {
            public void run() {
                QueuedSender.this.drainOnePacket();
            }
        }, 0, interval);
    }

    public abstract void sendPacket(byte[] packet);

    // Queue is cleared when full before the new packet is added
    public void enqueuePacket(byte[] packet) {
        synchronized (this.lock) {
            if (this.packetQueue != null) {
                // With maxQueueSize 4, a fifth packet discards the four pending ones and is left
                // alone in the queue.
                if (this.packetQueue.size() >= this.maxQueueSize) {
                    this.packetQueue.clear();
                }
                this.packetQueue.add(0, packet);
            }
        }
    }
}
