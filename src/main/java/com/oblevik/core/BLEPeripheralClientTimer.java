/*
 * Manages the GATT connection to a timer device and exposes its power, timer and data
 * characteristics for reads and writes. ConnectSynch opens or reuses the inherited gatt with
 * gattCallback2 and blocks until something sets connectResult2 and notifies waitLock, or until the
 * timeout passes. Each getter finds a characteristic by the first four hex digits of its UUID
 * inside powerService, timerService, receiveService or sendService, so those services must be
 * populated before any read or write. Reads are only started here; their values come back later
 * through the GATT callback. The command classes call the write helpers, and close resets the
 * connection state.
 */
package com.oblevik.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import smb.bytes.ByteUtils;
import android.content.Context;

public class BLEPeripheralClientTimer extends BLEPeripheralClient{

	/**
	 * Static, so it is shared by every instance: one ConnectSynch call at a time across all timer
	 * clients, whichever device each one targets.
	 */
	private static Object staticLock = new Object();
	BLEPeripheralClientTimer self2 = this;
	boolean isConnectedGatt = false;  //是否已经开始gatt广播并连接服务

	private BluetoothGattCharacteristic timeReadWriteCharacteristic; //FE01
	private BluetoothGattCharacteristic powerReadCharacteristic;  //FFF3
	
	/**
	 * ConnectSynch waits on waitLock with connectResult2 as the outcome, so whatever ends a
	 * connection attempt has to set connectResult2 and notify this same object.
	 */
	Object waitLock = new Object();   //connect wait
	boolean connectResult2 = false;
	/**
	 * The timer client passes this callback to connectGatt instead of PeripheralGattCallback, so
	 * GATT events for this client are handled there.
	 */
	private BluetoothGattCallback gattCallback2 = new TimerGattCallback(this);

	private BluetoothGattCharacteristic getPowerEnableCharacteristic() {
		BluetoothGattCharacteristic result = null;
		if(powerService != null) {
			for(BluetoothGattCharacteristic mchar : powerService.getCharacteristics()) {
				// For a 16-bit UUID on the Bluetooth base, such as 0000FFF1-0000-1000-…, the most
				// significant bits print without leading zeros as "fff100001000", so the first
				// four characters are "fff1". Every lookup in this class relies on this prefix
				// match.
				String uuidStr = Long.toHexString(mchar.getUuid().getMostSignificantBits()).substring(0, 4);
				if(uuidStr.equalsIgnoreCase("FFF1")) {
					result = mchar;
					break;
				}
			}
		}
		return result;
	}
	
	BluetoothGattService powerService;
	BluetoothGattService timerService;
	private BluetoothGattCharacteristic getPowerReadCharacteristic() {
		BluetoothGattCharacteristic result = null;
		if(powerService != null) {
			for(BluetoothGattCharacteristic mchar : powerService.getCharacteristics()) {
				String uuidStr = Long.toHexString(mchar.getUuid().getMostSignificantBits()).substring(0, 4);
				if(uuidStr.equalsIgnoreCase("FFF3")) {
					result = mchar;
					break;
				}
			}
		}
		return result;
	}
	
	private BluetoothGattCharacteristic getPowerWriteCharacteristic() {
		BluetoothGattCharacteristic result = null;
		if(powerService != null) {
			for(BluetoothGattCharacteristic mchar : powerService.getCharacteristics()) {
				String uuidStr = Long.toHexString(mchar.getUuid().getMostSignificantBits()).substring(0, 4);
				if(uuidStr.equalsIgnoreCase("FFF2")) {
					result = mchar;
					break;
				}
			}
		}
		return result;
	}
	
	
	   // 获取接收数据用的特征  FFE4
		final BluetoothGattCharacteristic getReceiveDataCharacteristic() {
			BluetoothGattCharacteristic result = null;
			if(receiveService != null) {
				for(BluetoothGattCharacteristic mchar : receiveService.getCharacteristics()) {
					String uuidStr = Long.toHexString(mchar.getUuid().getMostSignificantBits()).substring(0, 4);
					if(uuidStr.equalsIgnoreCase("FFE4")) {
						result = mchar;
						break;
					}
				}
			}
			return result;
		}

		/**
		 * Caches the result in the inherited sendCharacteristic, which close clears. A missing
		 * FFE9 returns null without caching, so the lookup runs again on the next call.
		 */
		private BluetoothGattCharacteristic getSendCharacteristic() {
			if(sendCharacteristic == null) {
				BluetoothGattCharacteristic result = null;
				if(sendService != null) {
					for(BluetoothGattCharacteristic mchar : sendService.getCharacteristics()) {
						String uuidStr = Long.toHexString(mchar.getUuid().getMostSignificantBits()).substring(0, 4);
						if(uuidStr.equalsIgnoreCase("FFE9")) {
							result = mchar;
							break;
						}
					}
					if(result == null) {
						return null;
					}
				}
				
				sendCharacteristic = result;
				return result;
			}
			else {
				return sendCharacteristic;
			}
		}
	
	@Override
	public boolean ConnectSynch(Context context) throws Exception {
		// Default wait of 5000 ms.
		return ConnectSynch(context, 5000); //默认连接时间
	}
	
	@Override
	public boolean ConnectSynch(Context context, int timeOut) throws Exception {
		// staticLock is always taken before waitLock, so concurrent callers queue up and cannot
		// deadlock on these two locks.
		synchronized (staticLock) {
			boolean result;
			synchronized (waitLock) {
				// After close sets gatt to null, a new connectGatt is made; otherwise the existing
				// gatt is reused and only asked to reconnect.
				if (gatt == null) {
					gatt = device.connectGatt(context, false, gattCallback2);
				}
				if (isConnectedGatt == false) {
					if (gatt.connect() == false) { //重新连接
						throw new Exception("the connection attempt initiated failed.");
					}
				}
				
				
				// Cleared before waiting, so a result left from an earlier attempt cannot be
				// mistaken for this one.
				connectResult2 = false;
				// wait releases waitLock while blocked, which lets the callback thread take the
				// lock and notify. The wait also returns on timeout with connectResult2 still
				// false.
				waitLock.wait(timeOut);
			}
			// Read after leaving waitLock, then reset so the next call starts from false.
			result = connectResult2;
			connectResult2 = false;
			return result;
		}
	}
	
	public BLEPeripheralClientTimer(BluetoothDevice device) {
		super(device, false); //不自动重连
		this.device = device;
	}
	
	/**
	 * Looks up FE01 once and caches it. readCharacteristic only queues the read, and the value
	 * comes back asynchronously through the GATT callback.
	 */
	public void ReadDeviceTimeAnsy() {
		if(timeReadWriteCharacteristic == null) {
			timeReadWriteCharacteristic = getTimeReadAndWriteCharacteristic();
		}
		gatt.readCharacteristic(timeReadWriteCharacteristic);
	}
	
	/**
	 * Same pattern as the time read, for FFF3 in powerService. BLEPowerCommandRequest waits for
	 * the answer to this read.
	 */
	public void ReadPowerStateAnsy() {
		if(powerReadCharacteristic == null) {
			powerReadCharacteristic = getPowerReadCharacteristic();
		}
		gatt.readCharacteristic(powerReadCharacteristic);
	}
	
	@Override
	public void close() {
		// disconnect comes before close. An exception from close is ignored so that the fields
		// below are still reset.
		if(gatt != null) {
			gatt.disconnect();
			try {
				gatt.close();
			}
		    catch(Exception ex) {
		    }
			gatt = null;
		}
		// Clearing the services and the cached send characteristic makes isConnectedDataService
		// false and forces a fresh lookup after the next connect.
		receiveService = null;
		sendService = null;
		sendCharacteristic = null;
		isConnectedGatt = false;
	}
	
	@Override
	public BluetoothGatt getBluetoothGatt() {
		return gatt;
	}
	
	@Override
	public boolean getIsConnectedGatt() {
		return isConnectedGatt;
	}
	
	
	public BluetoothGattCharacteristic getTimeReadAndWriteCharacteristic() {
		BluetoothGattCharacteristic result = null;
		if(timerService != null) {
			for(BluetoothGattCharacteristic mchar : timerService.getCharacteristics()) {
				String uuidStr = Long.toHexString(mchar.getUuid().getMostSignificantBits()).substring(0, 4);
				if(uuidStr.equalsIgnoreCase("FE01")) {
					result = mchar;
					break;
				}
			}
		}
		return result;
	}
	
	public BluetoothGattCharacteristic getTimerPortEnableCharacteristic() {
		BluetoothGattCharacteristic result = null;
		if(timerService != null) {
			for(BluetoothGattCharacteristic mchar : timerService.getCharacteristics()) {
				String uuidStr = Long.toHexString(mchar.getUuid().getMostSignificantBits()).substring(0, 4);
				if(uuidStr.equalsIgnoreCase("FE06")) {
					result = mchar;
					break;
				}
			}
		}
		return result;
	}
	
	public BluetoothGattCharacteristic getTimerEventEnableCharacteristic() {
		BluetoothGattCharacteristic result = null;
		if(timerService != null) {
			for(BluetoothGattCharacteristic mchar : timerService.getCharacteristics()) {
				String uuidStr = Long.toHexString(mchar.getUuid().getMostSignificantBits()).substring(0, 4);
				if(uuidStr.equalsIgnoreCase("FE05")) {
					result = mchar;
					break;
				}
			}
		}
		return result;
	}
	
	public BluetoothGattCharacteristic getTimerDataCharacteristic() {
		BluetoothGattCharacteristic result = null;
		if(timerService != null) {
			for(BluetoothGattCharacteristic mchar : timerService.getCharacteristics()) {
				String uuidStr = Long.toHexString(mchar.getUuid().getMostSignificantBits()).substring(0, 4);
				if(uuidStr.equalsIgnoreCase("FE03")) {
					result = mchar;
					break;
				}
			}
		}
		return result;
	}
	
	
	@Override
	public boolean isConnectedDataService() {
		boolean result = false;
		// True only when a gatt exists and both the FFE0 receive service and the FFE5 send service
		// have been found.
		if(gatt != null && receiveService != null && sendService != null) {
			result = true;
		}
		return result;
	}
	
	
	/**
	 * 发送数据
	 */
	@Override
	public void sendData(byte[] data) {
		// Payloads of up to 20 bytes use a write without response. Longer ones use the default
		// acknowledged write, for example 21 bytes → WRITE_TYPE_DEFAULT.
		if(data.length <= 20) {
			sendData(data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		}
		else {
			sendData(data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
	}
	
	@Override
	public void sendData(byte[] data, int writeType) {
		BluetoothGattCharacteristic sendCharacteristic = getSendCharacteristic();
		// When FFE9 is not found, the data is dropped without any error.
		if(sendCharacteristic != null) {
			sendCharacteristic.setWriteType(writeType);
			sendCharacteristic.setValue(data);
			gatt.writeCharacteristic(sendCharacteristic);
			String s = "---sendData:" + ByteUtils.bytesToHex(data);
			s += "   by:" + sendCharacteristic.getUuid();
		}
	}
	
	@Override
	public void sendDataWithResponse(byte[] data) {
		sendData(data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	}
	
	/**
	 * The write helpers below set the default (acknowledged) write type before writing. Each one
	 * silently does nothing when its characteristic is missing.
	 */
	public void writeValueToPowerEnableCharacteristic(byte[] data) {
		 BluetoothGattCharacteristic mchar = getPowerEnableCharacteristic();
		 if(mchar != null) {
			 mchar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			 mchar.setValue(data);
			 gatt.writeCharacteristic(mchar);
		 }
	}
	
	public void writeValueToPowerWriteCharacteristic(byte[] data) {
		 BluetoothGattCharacteristic mchar = getPowerWriteCharacteristic();
		 if(mchar != null) {
			 mchar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			 mchar.setValue(data);
			 gatt.writeCharacteristic(mchar);
		 }
	}
	
	public void writeValueToTimerDataWriteCharacteristic(byte[] data) {
		 BluetoothGattCharacteristic mchar = getTimeReadAndWriteCharacteristic();
		 if(mchar != null) {
			 mchar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			 mchar.setValue(data);
			 gatt.writeCharacteristic(mchar);
		 }
	}
	
}
