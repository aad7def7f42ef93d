/*
 * Turns notification-driven BLE traffic into blocking request and response calls. startRequest
 * registers this object as an observer of the peripheral, writes the command, then waits on a
 * fresh waitLock until update has collected enough data bytes or the timeout passes. A static lock
 * serialises requests across all instances. Close wakes a waiting caller and unregisters from the
 * peripheral.
 */
package com.oblevik.core;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class BLECommandRequest implements Observer {
    private static Object lock = new Object();
    /**
     * -1 means no request is pending and incoming data is ignored, 0 means the first data message
     * completes the request, and a positive value is the number of bytes to collect.
     */
    private int expectedCount=-1;
    BLEPeripheralClient peripheral;

    public BLECommandRequest(BLEPeripheralClient peripheral) {
        this.peripheral = peripheral;
    }

    public synchronized void Close() {
        // Clearing the data before notifying means a woken startRequest finds nothing received and
        // ends in an exception rather than returning partial data.
        this.receivedData = null;
        try {
            Object waiting = waitLock;
            if (waiting != null)
                synchronized (waiting) { waiting.notify(); }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //释放peripheral
        if (peripheral != null) {
            peripheral.deleteObserver(this);
            peripheral = null;
        }
    }

    //不需要响应，直接发送数据
    public void SendDataNotResponse(byte[] data) {
        peripheral.sendData(data);
    }

    // 带发送线程的不响应发送数据

    public void SendDataNotResponseWithThread(final byte[] data) {
        // The write runs on a new thread through SendDataTask, and nothing waits for a reply.
        new Thread(new SendDataTask(this,data)).start();
    }

    public byte[] startRequest(byte[] commandData)
            throws Exception {
        return startRequest(commandData, 3000,0);
    }

    public byte[] startRequest(byte[] commandData, int timeoutMS) throws Exception {
        return startRequest(commandData, timeoutMS,0);
    }

    private Object waitLock;
    private ArrayList<Byte> receivedData;

    // 发送请求，并且等待回应

    public byte[] startRequest(byte[] commandData, int timeoutMS,int expectedCount) throws Exception {
        synchronized (lock)
        {
            waitLock = new Object();
            synchronized (waitLock)
            {
                receivedData = null;
                this.expectedCount=expectedCount;
                peripheral.addObserver(this);
                // Always written with acknowledgement, unlike the one-argument sendData, which
                // picks no-response for payloads of 20 bytes or fewer.
                peripheral.sendData(commandData,BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                // Waiting releases waitLock so update, on the Bluetooth callback thread, can add
                // bytes and notify; a timeout of 0 waits with no limit, as Object.wait does.
                waitLock.wait(timeoutMS);
                waitLock = null;
            }
            if (receivedData == null) {
                this.expectedCount=-1;
                peripheral.deleteObserver(this);
                throw new Exception("request time out:"+commandData+"!");
            }
            // With expectedCount 5 and notifications of 3 and 4 bytes, all 7 bytes are returned,
            // because collection stops only after the message that reaches the count.
            byte[] result = new byte[receivedData.size()];
            for (int i = 0; i < receivedData.size(); i++) {
                result[i] = receivedData.get(i);
            }

            receivedData = null;
            this.expectedCount=-1;
            peripheral.deleteObserver(this);
            return result;
        }
    }

    @Override
    public void update(Observable o, Object arg)
    {
        ObserversMessage message=(ObserversMessage) arg;

        if(message==null)
            return;
        if(message.what!=ObserversMessage.ObserversMessage_Data)
            return;

        if(this.expectedCount!=-1)
        {
            // Appending under waitLock stops the waiting thread from reading the list while it is
            // half-filled.
            synchronized (waitLock) {
                if (receivedData == null) {
                    receivedData = new ArrayList<Byte>();
                }

                for (int i = 0; i < message.data.length; i++) {
                    receivedData.add(message.data[i]);
                }
                //check if receive end
                if((receivedData!=null && expectedCount==0)||(receivedData!=null && receivedData.size()>=expectedCount)){
                    this.expectedCount=-1;
                    // Unregistering here keeps later notifications from adding bytes to a finished
                    // result.
                    peripheral.deleteObserver(this);
                    waitLock.notify();
                }
            }
        }
    }
}
