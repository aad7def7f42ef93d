/*
 * Wraps one BluetoothDevice's GATT link as an Observable, so observers can be told about incoming
 * messages. ConnectSynch opens or reuses the GATT connection and blocks until connectWaitLock is
 * notified or the timeout passes, then returns connectResult. Writes go to the characteristic in
 * sendService whose UUID high bits begin with FFE9, found on first use and cached; reads use FFE4
 * in receiveService. close tears down the link and clears the services, the cached characteristic
 * and the connected flag.
 */
package com.oblevik.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.List;
import java.util.Observable;

public class BLEPeripheralClient extends Observable {

    /**
     * Static, so connection attempts from every peripheral in the process happen one at a time.
     */
    private static Object connectLock = new Object();
    BLEPeripheralClient self=this;
    BluetoothDevice device;
    BluetoothGatt gatt;
    BluetoothGattService receiveService;
    BluetoothGattService sendService;
    BluetoothGattCharacteristic sendCharacteristic;
    BluetoothGattCharacteristic receiveCharacteristic;
    boolean autoConnect =false;
    boolean gattConnected=false;
    Object connectWaitLock=new Object();
    /**
     * Set to false before each wait and read afterwards, so a timeout with no success reported
     * makes ConnectSynch return false.
     */
    boolean connectResult=false;

    private BluetoothGattCallback gattCallback =new PeripheralGattCallback(this);

    @Override
    protected synchronized void setChanged() {
        super.setChanged();
    }

    public BLEPeripheralClient(BluetoothDevice device, boolean autoConnect) {
        this.device = device;
        this.autoConnect= autoConnect;
    }

    // 取得接收数据的Characteristic
    BluetoothGattCharacteristic getReceiveDataCharacteristic() {
        if (receiveService != null) {
            List<BluetoothGattCharacteristic> list = receiveService.getCharacteristics();
            for (BluetoothGattCharacteristic c : list) {
                String uuid = Long.toHexString(c.getUuid()
                        .getMostSignificantBits());
                // Long.toHexString drops leading zeros, so for
                // 0000ffe4-0000-1000-8000-00805f9b34fb the high bits print as ffe400001000 and the
                // first four characters match.
                if(uuid.substring(0, 4).equalsIgnoreCase("FFE4"))
                    return c;
            }
        }
        return null;
    }

    // 取得发送数据的Characteristic
    private BluetoothGattCharacteristic getSendCharacteristic() {
        // Cached after the first match and cleared by close, so a new connection searches again.
        if (sendCharacteristic != null) {
            return sendCharacteristic;
        }
        else {
            BluetoothGattCharacteristic result = null;

            if (sendService != null) {
                List<BluetoothGattCharacteristic> list = sendService.getCharacteristics();
                for (BluetoothGattCharacteristic c : list) {
                    String uuid = Long.toHexString(c.getUuid()
                            .getMostSignificantBits());
                    if (uuid.substring(0, 4).equalsIgnoreCase("FFE9")) {
                        sendCharacteristic = c;
                        return sendCharacteristic;
                    }
                }
            }

            // Null when there is no send service or no FFE9 characteristic, and then every
            // sendData call does nothing.
            return result;
        }
    }

    // 链接过程是一个同步阻塞的操作，运行在后台线程中  
    public boolean ConnectSynch(Context context) throws Exception {
        return ConnectSynch(context,8000);
    }

    // 链接过程是一个同步阻塞的操作，运行在后台线程中
    public boolean ConnectSynch(Context context, int timeoutMS) throws Exception {
        boolean result=false;
        synchronized (connectLock)
        {
            synchronized (connectWaitLock)
            {
                // An existing gatt is reused; a new one is created with autoConnect passed as
                // false.
                if(gatt==null)
                    gatt = device.connectGatt(context, false, gattCallback);
                // When the link is already up no new attempt is made, yet the call still waits for
                // a notify or the full timeout.
                if(!gattConnected)
                    if(!gatt.connect())
                        throw new Exception("the connection attempt initiated failed.");

                connectResult=false;
                connectWaitLock.wait(timeoutMS);
            }
            // Copied out and then reset so the next call starts from false.
            result= connectResult;
            connectResult=false;
        }
        return result;
    }

    public void close()
    {
        if(gatt!=null)
        {
            // Errors from disconnect or close are ignored, so the fields below are reset either
            // way.
            try{
                gatt.disconnect();
                gatt.close();
            }catch (Exception e){}
            gatt=null;
        }
        receiveService =null;
        sendService =null;
        sendCharacteristic =null;
        gattConnected=false;
    }

    public BluetoothGatt getBluetoothGatt()
    {
        return gatt;
    }

    public boolean getIsConnectedGatt(){
        return gattConnected;
    }

    /**
     * True as soon as both services are known, whether or not the link is still connected.
     */
    public boolean isConnectedDataService() {
        return (gatt != null && receiveService != null && sendService != null);
    }

    // 发送数据
    public void sendData(byte[] data){
        // 20 bytes is the default ATT payload for a 23-byte MTU; short writes skip
        // acknowledgement, and longer ones ask for a write response.
        if(data.length<=20)
            sendData(data,BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        else
            sendData(data,BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    // 发送数据
    public void sendData(byte[] data,int writeType)
    {
        BluetoothGattCharacteristic c = getSendCharacteristic();
        if (c != null) {
            c.setWriteType(writeType);
            c.setValue(data);
            // This queues a single GATT write and does not wait for it to finish.
            gatt.writeCharacteristic(c);
        }
    }

    // 发送数据
    public void sendDataWithResponse(byte[] data){
        sendData(data,BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void sendDataWithSpliteData(byte[] data,int writeType)
    {
        BluetoothGattCharacteristic c = getSendCharacteristic();
        if (c == null)
            return;

        // Short payloads use the caller's write type; chunked sends below always use no-response.
        if(data.length<=20)//一次性发送结束
        {
            c.setWriteType(writeType);
            c.setValue(data);
            gatt.writeCharacteristic(c);
        }
        else
        {
            // Chunks of 20 bytes are sent with a 60 ms pause after each, so a 45-byte payload goes
            // out as 20, 20 and 5 bytes over about 180 ms.
            for(int i=0;i<data.length;i+=20)//分包发送,每包最多20字节
            {
                int c_size=i+20>data.length?data.length-i:20;
                byte[] c_data=new byte[c_size];
                for(int j=0,nn=i;j<c_data.length;j++,nn++)
                    c_data[j]=data[nn];

                c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                c.setValue(c_data);
                gatt.writeCharacteristic(c);

                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns, so the remaining chunks are not
                    // sent.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

}
