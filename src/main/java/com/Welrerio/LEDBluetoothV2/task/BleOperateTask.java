/*
 * Sends one command per device without reading its state first, replacing the parent's per-device
 * flow with operateDevice2 while reusing the parent's connect retry logic and cancellation flag.
 * It keeps its own context, adapter, client and lock so that cancelTask can close the client
 * created here. Timer clients whose device version is 3 or more get BleCommands.setTimerPower with
 * the isForce flag, and every other connected device gets the bytes from buildDeviceCommand.
 */
package com.Welrerio.LEDBluetoothV2.task;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.DeviceUtil;
import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BleOperateTask extends BleConnectTask {
    Context        context2;
    Lock lock2 =new ReentrantLock();
    BLEPeripheralClient                              client2;
    BluetoothAdapter bluetoothAdapter2;
    public BleOperateTask(Context context) {
        super(context);
        context2=context;
        final BluetoothManager bluetoothManager = (BluetoothManager) context2.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter2 = bluetoothManager.getAdapter();
    }

    public abstract byte[]  buildDeviceCommand(LedDeviceInfo deviceInfo);
    public abstract boolean isForce();

    @Override
    public void cancelTask() {
        // The parent call sets the cancelled flag and closes its own client and request, and
        // client2 is closed afterwards so the device connected here is released as well.
        super.cancelTask();
        lock2.lock();
        if(client2!=null){
            client2.close();
        }
        lock2.unlock();
    }

    @Override
    public byte[] buildData(LedDeviceInfo deviceInfo, DeviceStateInfoBase stateInfo) {
        return null;
    }

    private void operateDevice2(LedDeviceInfo deviceInfo) {
        final BluetoothDevice device = this.bluetoothAdapter2.getRemoteDevice(deviceInfo.getMac());
        if (device != null) {
            String meshName = deviceInfo.getMeshName();

            lock2.lock();
            // Unlike the parent, a missing mesh name gives a plain client built with false rather
            // than a timer client.
            if(meshName==null){
                client2 = new BLEPeripheralClient(device, false);
            }else {
                boolean unsupportedDevice = DeviceUtil.isUnsupportedDevice(meshName);
                if(unsupportedDevice){
                    client2=new BLEPeripheralClientTimer(device);
                }
                else if(meshName.startsWith("LEDBLE")||meshName.startsWith("LEDSpeaker")||meshName.startsWith("LEDShoe")){
                    client2=new BLEPeripheralClient(device, true);
                }
                else{
                    client2=new BLEPeripheralClient(device, false);
                }
            }
            lock2.unlock();
            boolean result = connect(client2);
            if (result) {
                // This is an exact class comparison, so only a BLEPeripheralClientTimer itself
                // takes the timer branch, not a subclass of it. Below version 3 it falls back to
                // the raw command, like other clients.
                if(client2.getClass()==BLEPeripheralClientTimer.class){
                    if(deviceInfo.getVersion()>=3){
                        BleCommands.setTimerPower((BLEPeripheralClientTimer)client2,isForce());
                    }
                    else {
                        sendCommand(deviceInfo);
                    }
                }
               else{
                    sendCommand(deviceInfo);
                }
                try {
                    // Pauses after the command before the client is closed.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            } else {
                LogUtil.logDebug("BLEDeviceOperateTask operateDevice：无法连接设备：" + deviceInfo.getMeshName());
            }
            client2.close();
        }
    }

    /**
     * A null payload sends nothing. Otherwise the write follows a 150 ms pause, so a device on
     * this path sees about 150 ms before the write and 300 ms after it.
     */
    private void sendCommand(LedDeviceInfo info) {
        byte[] data = buildDeviceCommand(info);
        if (data != null) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
            }
            client2.sendData(data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    @Override
    protected Void operateAll(Collection<LedDeviceInfo>... params) {

        // Same loop as the parent, but each device goes to operateDevice2, and the completion log
        // line is written even when the loop ended through cancellation.
        for (LedDeviceInfo deviceInfo : params[0]) {
            if (this.isCancelled()) {
                break;
            }
            LogUtil.logDebug("BLEDeviceOperateTask Operate:" + deviceInfo.getMac() + " Name:" + deviceInfo.getMeshName());
            operateDevice2(deviceInfo);
        }
        LogUtil.logDebug("BLEDeviceOperateTask operateDevice 完成");
        return null;

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return operateAll((Collection<LedDeviceInfo>[]) params);
    }
}
