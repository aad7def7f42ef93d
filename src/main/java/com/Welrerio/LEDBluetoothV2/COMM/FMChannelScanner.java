/*
 * Runs an FM channel scan on a BLE peripheral and reports its progress to a ScanListener.
 * startScan resets the found-frequency list, registers this object as an observer of the client
 * and sends the start command. update then parses each incoming frame on the thread the client
 * notifies from and posts a message to the handler, so listener callbacks run on the handler's
 * thread. A 0x86…0x68 frame reports a found frequency, a 0x82…0x28 frame ends the scan and
 * unregisters the observer, and a 0x83…0x38 frame carries signal strength. stopScan unregisters
 * and sends the stop command.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import android.os.Handler;
import android.os.Message;

import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.ObserversMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FMChannelScanner implements Observer {

    /**
     * Peripheral that commands are written to; while this scanner is registered, it delivers
     * incoming frames through update.
     */
    BLEPeripheralClient client;

    ScanListener listener;

    /**
     * Replaced by a new list in each startScan and appended to on the handler's thread; this same
     * list instance is handed to onScanComplete.
     */
    ArrayList<Integer> frequencies;

    public FMChannelScanner(BLEPeripheralClient client) {
        this.client = client;
    }

    /**
     * Built with no Looper argument, so it posts to the Looper of the thread that constructs the
     * scanner; the what codes 0, 1 and 2 are the ones update sends.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0: {
                    //FM频道
                    Integer data = message.arg1;
                    frequencies.add(data);
                    if (listener != null) {
                        listener.onChannelFound(FMChannelScanner.this, data);
                    }
                    break;
                }
                case 1: {
                    //扫描结束
                    if (listener != null) {
                        listener.onScanComplete(FMChannelScanner.this, frequencies);
                    }
                    break;
                }
                case 2:
                    //信号强度
                    Float data = (Float) message.obj;
                    if (listener != null) {
                        listener.onSignalStrength(FMChannelScanner.this, data);
                    }
                    break;
            }
        }
    };

    /**
     * Uses the same 0x83…0x38 framing that update recognises for signal-strength frames; the
     * middle byte selects the action, so start gives 83 01 38 and stop gives 83 00 38.
     */
    private static byte[] buildScanCommand(boolean start) {
        return new byte[]{(byte) 0x83, (byte) (start ? 0x01 : 0x00), (byte) 0x38};
    }

    public void startScan() {
        try {
            // The list is reset before the observer is registered, so frequencies from an earlier
            // scan never appear in this scan's results.
            this.frequencies = new ArrayList<Integer>();
            client.addObserver(this);
            byte[] data = buildScanCommand(true);
            client.sendData(data);
            LogUtil.logWarn("", "FMChannelScaner startScan sendData:" + smb.bytes.ByteUtils.bytesToHex(data));
        } catch (Exception ex) {
            ex.printStackTrace();
            if (listener != null) {
                listener.onError();
            }
        }
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public void stopScan() {
        try {
            // The observer is removed before the stop command goes out, so frames that arrive
            // afterwards are not parsed here; messages already posted to the handler are still
            // delivered.
            client.deleteObserver(this);
            byte[] data = buildScanCommand(false);
            client.sendData(data);
            LogUtil.logWarn("", "FMChannelScaner abort sendData:" + smb.bytes.ByteUtils.bytesToHex(data));
        } catch (Exception ex) {
            ex.printStackTrace();
            if (listener != null) {
                listener.onError();
            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        ObserversMessage message = (ObserversMessage) arg;

        LogUtil.logWarn("", "FMChannelScaner update data:" + smb.bytes.ByteUtils.bytesToHex(message.data));

        // Only data-type notifications that carry a payload are parsed; other notifications are
        // dropped.
        if (message == null || message.what != ObserversMessage.ObserversMessage_Data || message.data == null) {
            return;
        }

        if (message.data.length >= 6 && message.data[0] == (byte) 0x86 && message.data[5] == 0x68) {
            //获取到FM频道了
            byte[] bytes = new byte[4];
            // The four frequency bytes data[1..4] are reversed before they are handed to
            // bytesToInt32LE, the same decoding readCurrentChannel uses.
            bytes[3] = message.data[1];
            bytes[2] = message.data[2];
            bytes[1] = message.data[3];
            bytes[0] = message.data[4];
            Integer frequency = smb.bytes.ByteUtils.bytesToInt32LE(bytes);

            LogUtil.logWarn("", "FMChannelScaner FM频道:" + frequency);

            Message msg = handler.obtainMessage(0);
            msg.arg1 = frequency;
            handler.sendMessage(msg);
        } else if (message.data.length >= 3 && message.data[0] == (byte) 0x82 && message.data[2] == 0x28) {
            //扫描结束
            Message msg = handler.obtainMessage(1);
            handler.sendMessage(msg);

            // The completion message is queued before unregistering, so the listener still
            // receives onScanComplete, and later frames are ignored.
            client.deleteObserver(this);
        } else if (message.data.length >= 3 && message.data[0] == (byte) 0x83 && message.data[2] == 0x38) {
            //信号强度
            Float data =
                    (float) (message.data[1] & 0xff) / 100f;
            Message msg = handler.obtainMessage(2);
            msg.obj = data;
            handler.sendMessage(msg);
        }
    }


    public interface ScanListener {
        /*
         * 发生错误
         */
        void onError();

        /**
         * 发现信号频率
         */
        void onChannelFound(FMChannelScanner scanner, Integer channel);

        /**
         * 信号强度
         */
        void onSignalStrength(FMChannelScanner scanner, float strength);

        /**
         * 扫描结束
         */
        void onScanComplete(FMChannelScanner scanner, ArrayList<Integer> frequencies);
    }
}
