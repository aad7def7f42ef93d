/*
 * Handles GATT events for a BLEPeripheralClient: it runs service discovery after a connection,
 * finds the FFE0 receive service and the FFE5 send service, and signals the client's
 * connectWaitLock with connectResult true once both are found, or false on a disconnect.
 * Notifications and reads on the receive characteristic are forwarded to the client's observers as
 * ObserversMessage_Data. The callback writes straight into the client's package-private fields, so
 * the client and this class share that state.
 */
package com.oblevik.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import smb.bytes.ByteUtils;

import java.util.List;
import java.util.UUID;

final class PeripheralGattCallback extends BluetoothGattCallback {

	private BLEPeripheralClient client;

	PeripheralGattCallback(BLEPeripheralClient blePeripheralClient) {
		super();
		this.client = blePeripheralClient;
	}

	/**
	 * Callback indicating when GATT client has connected/disconnected to/from a
	 * remote GATT server.
	 */
	@Override
	public final void onConnectionStateChange(final BluetoothGatt gatt,
			final int status, final int newState) {
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			// Sets the flag, waits 500 ms, then starts discovery. onServicesDiscovered continues
			// from there.
			client.gattConnected = true;
			// short pause before service discovery
			try {
				// This sleep blocks the callback thread. An interruption is ignored and discovery
				// still starts.
				Thread.sleep(500);
			} catch (InterruptedException e1) {
			}
			client.gatt.discoverServices();
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// Clears the services before close, then wakes any connect waiter with false so that
			// it does not wait until its timeout.
			client.gattConnected = false;
			client.receiveService = null;
			client.sendService = null;
			client.close();
			synchronized (client.connectWaitLock) {
				client.connectResult = false;
				client.connectWaitLock.notify();
			}
		}
		else {
			
			String s = "onConnectionStateChange other:" + status;
		}
	}

	@Override
	public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
		// A failed discovery leaves connectWaitLock un-notified, so the waiting connect ends only
		// by timeout.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			List<BluetoothGattService> services = gatt.getServices();
			for (BluetoothGattService mService : services) {
				String uuidPrefix = Long.toHexString(mService.getUuid()
						.getMostSignificantBits()).substring(0, 4);
				if (uuidPrefix.equalsIgnoreCase("FFE0")) {
					client.receiveService = mService;
					// Resolved immediately after receiveService is set, because
					// getReceiveDataCharacteristic searches that service.
					client.receiveCharacteristic = client.getReceiveDataCharacteristic();

					// In the autoConnect branch, notification is enabled locally and also written
					// to the standard Client Characteristic Configuration descriptor (0x2902). The
					// manual branch only enables it locally.
					if (client.autoConnect == true) { //自动搜索连接时用这个
						BluetoothGattCharacteristic receiveCharacteristic = client.receiveCharacteristic;
						client.gatt.setCharacteristicNotification(
								receiveCharacteristic, true);
						BluetoothGattDescriptor descriptor = receiveCharacteristic
								.getDescriptor(UUID
										.fromString("00002902-0000-1000-8000-00805F9B34FB"));
						descriptor
								.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						client.gatt.writeDescriptor(descriptor);
					} 
					else { //手动连接，使用这个
						
						  client.gatt.setCharacteristicNotification(client.receiveCharacteristic, true);
					}
					

				} else if (uuidPrefix.equalsIgnoreCase("FFE5")) {
					client.sendService = mService;
				}
				// Stops scanning as soon as both services are known. Any later services are not
				// examined.
				if(client.receiveService != null && client.sendService != null){
					break;
				}

			}
			// Success is signalled only when both services were found. If either one is missing,
			// the waiter runs into its timeout.
			if (client.receiveService != null && client.sendService != null){
				synchronized (client.connectWaitLock) {
					client.connectResult = true;
					client.connectWaitLock.notify();
				}
			}
		}
	}


	@Override
	public final void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		String t = "---------BLEPeripheralClient onCharacteristicChanged："
				+ ByteUtils.bytesToHex(characteristic.getValue());
		
		// Compared by reference with the characteristic cached during discovery. Values from any
		// other characteristic are not forwarded.
		if (characteristic == client.receiveCharacteristic) { //接收数据
			// java.util.Observable only notifies after setChanged has been called, so this call
			// must come before notifyObservers.
			client.self.setChanged();
			client.self.notifyObservers(new ObserversMessage(
					ObserversMessage.ObserversMessage_Data,
					characteristic.getValue()));
		}
	}

	@Override
	public final void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		String t = "---------BLEPeripheralClient onCharacteristicRead："
				+ ByteUtils.bytesToHex(characteristic.getValue());
		
		// Reads are forwarded only for the receive characteristic, with the same message type as
		// notifications.
		if (characteristic == client.receiveCharacteristic) {
			client.self.setChanged();
			client.self.notifyObservers(new ObserversMessage(
					ObserversMessage.ObserversMessage_Data,
					characteristic.getValue()));
		}
	}
}
