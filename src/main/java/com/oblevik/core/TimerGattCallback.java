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
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        String s = "---------BLEPeripheralClientTimer onCharacteristicChanged：" + ByteUtils.bytesToHex(bluetoothGattCharacteristic.getValue());
        if (bluetoothGattCharacteristic == timer.spareCharacteristic) {
            timer.self2.setChanged();
            timer.self2.notifyObservers(new ObserversMessage(ObserversMessage.ObserversMessage_Data, bluetoothGattCharacteristic.getValue()));
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        String s = Long.toHexString(bluetoothGattCharacteristic.getUuid().getMostSignificantBits()).substring(0, 4);
        String s2 = "---------BLEPeripheralClientTimer onCharacteristicRead：" + ByteUtils.bytesToHex(bluetoothGattCharacteristic.getValue()) + "    Characteristic:" + s;
        if (bluetoothGattCharacteristic == timer.spareCharacteristic) {
            timer.self2.setChanged();
            timer.self2.notifyObservers(new ObserversMessage(ObserversMessage.ObserversMessage_Data, bluetoothGattCharacteristic.getValue()));
        } else if (s.equalsIgnoreCase("FFF3")) {
            timer.self2.setChanged();
            timer.self2.notifyObservers(new ObserversMessage(ObserversMessage.ObserversMessage_DataPower, bluetoothGattCharacteristic.getValue()));
        } else if (s.equalsIgnoreCase("FE01")) {
            timer.self2.setChanged();
            timer.self2.notifyObservers(new ObserversMessage(ObserversMessage.ObserversMessage_DataTimer, bluetoothGattCharacteristic.getValue()));
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                timer.isConnectedGatt = true;
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
                timer.gatt.discoverServices();
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                timer.isConnectedGatt = false;
                timer.receiveService = null;
                timer.sendService = null;
                timer.close();
                synchronized (timer.waitLock) {
                    timer.connectResult2 = false;
                    timer.waitLock.notify();
                    return;
                }
            default:
                String s = "onConnectionStateChange other:" + status;
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            for (BluetoothGattService bluetoothGattService : gatt.getServices()) {
                String substring = Long.toHexString(bluetoothGattService.getUuid().getMostSignificantBits()).substring(0, 4);
                if (substring.equalsIgnoreCase("FFE0")) {
                    timer.receiveService = bluetoothGattService;
                    timer.spareCharacteristic = timer.getReceiveDataCharacteristic();
                    timer.gatt.setCharacteristicNotification(timer.spareCharacteristic, true);
                } else if (substring.equalsIgnoreCase("FFE5")) {
                    timer.sendService = bluetoothGattService;
                } else if (substring.equalsIgnoreCase("FFF0")) {
                    timer.powerService = bluetoothGattService;
                } else if (substring.equalsIgnoreCase("FE00")) {
                    timer.timerService = bluetoothGattService;
                }
                if ((timer.receiveService != null) && (timer.sendService != null) && (timer.powerService != null) && (timer.timerService != null)) {
                    break;
                }
            }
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
