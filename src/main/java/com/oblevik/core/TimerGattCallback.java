/*
 * Routes Bluetooth GATT events into the shared BLEPeripheralClientTimer: it sets the timer's
 * connection flag and service fields, and it passes incoming characteristic data to observers
 * through timer.self2. On connect it starts service discovery. A disconnect, or discovery that
 * finds all four services, stores the outcome in connectResult2 and calls notify on waitLock for a
 * thread waiting there. Services and characteristics are recognised by the first four hex digits
 * of their UUID's most significant bits.
 */
package com.oblevik.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import smb.bytes.ByteUtils;

final class TimerGattCallback extends BluetoothGattCallback {
    private BLEPeripheralClientTimer timer;

    TimerGattCallback(BLEPeripheralClientTimer timer) {
        this.timer = timer;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String s = "---------BLEPeripheralClientTimer onCharacteristicChanged：" + ByteUtils.bytesToHex(characteristic.getValue());
        // Only the characteristic saved during discovery is forwarded, and the check compares
        // object identity, not UUID; any other changed characteristic is ignored.
        if (characteristic == timer.receiveCharacteristic) {
            timer.self2.setChanged();
            timer.self2.notifyObservers(new ObserversMessage(ObserversMessage.ObserversMessage_Data, characteristic.getValue()));
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // For a UUID such as 0000fff3-0000-…, the high long is 0x0000fff300001000; toHexString
        // drops the leading zeros to give "fff300001000", and the first four characters give
        // "fff3".
        String uuidPrefix = Long.toHexString(characteristic.getUuid().getMostSignificantBits()).substring(0, 4);
        String s2 = "---------BLEPeripheralClientTimer onCharacteristicRead：" + ByteUtils.bytesToHex(characteristic.getValue()) + "    Characteristic:" + uuidPrefix;
        // Each read is tagged by source: the receive characteristic as Data, FFF3 as DataPower,
        // FE01 as DataTimer; reads from any other characteristic are dropped.
        if (characteristic == timer.receiveCharacteristic) {
            timer.self2.setChanged();
            timer.self2.notifyObservers(new ObserversMessage(ObserversMessage.ObserversMessage_Data, characteristic.getValue()));
        } else if (uuidPrefix.equalsIgnoreCase("FFF3")) {
            timer.self2.setChanged();
            timer.self2.notifyObservers(new ObserversMessage(ObserversMessage.ObserversMessage_DataPower, characteristic.getValue()));
        } else if (uuidPrefix.equalsIgnoreCase("FE01")) {
            timer.self2.setChanged();
            timer.self2.notifyObservers(new ObserversMessage(ObserversMessage.ObserversMessage_DataTimer, characteristic.getValue()));
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                timer.isConnectedGatt = true;
                // Discovery runs after a 500 ms pause, and an interrupt only cuts the pause short,
                // since discoverServices is still called.
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
                timer.gatt.discoverServices();
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                // After a disconnect the flag is false and the receive and send services are null;
                // close() runs before the waiting thread is told the attempt failed.
                timer.isConnectedGatt = false;
                timer.receiveService = null;
                timer.sendService = null;
                timer.close();
                synchronized (timer.waitLock) {
                    timer.connectResult2 = false;
                    timer.waitLock.notify();
                    // The return ends the method here.
                    return;
                }
            default:
                String s = "onConnectionStateChange other:" + status;
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // On a non-success status no field changes and waitLock is not notified.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            for (BluetoothGattService service : gatt.getServices()) {
                String uuidPrefix = Long.toHexString(service.getUuid().getMostSignificantBits()).substring(0, 4);
                if (uuidPrefix.equalsIgnoreCase("FFE0")) {
                    timer.receiveService = service;
                    // receiveService is assigned first; then the receive characteristic is fetched
                    // and notifications are enabled on it, so that onCharacteristicChanged
                    // receives its updates.
                    timer.receiveCharacteristic = timer.getReceiveDataCharacteristic();
                    timer.gatt.setCharacteristicNotification(timer.receiveCharacteristic, true);
                } else if (uuidPrefix.equalsIgnoreCase("FFE5")) {
                    timer.sendService = service;
                } else if (uuidPrefix.equalsIgnoreCase("FFF0")) {
                    timer.powerService = service;
                } else if (uuidPrefix.equalsIgnoreCase("FE00")) {
                    timer.timerService = service;
                }
                // The check uses the timer's fields, so a service stored earlier also counts, and
                // the loop stops once all four are set.
                if ((timer.receiveService != null) && (timer.sendService != null) && (timer.powerService != null) && (timer.timerService != null)) {
                    break;
                }
            }
            // connectResult2 becomes true only when all four services are present; otherwise
            // nothing is notified from here.
            if ((timer.receiveService != null) && (timer.sendService != null) && (timer.powerService != null) && (timer.timerService != null)) {
                synchronized (timer.waitLock) {
                    timer.connectResult2 = true;
                    timer.waitLock.notify();
                    return;
                }
            }
        }
    }
}
