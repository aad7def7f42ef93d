/*
 * Builds the byte commands for the timer device's clock and its eight scheduled events, writes
 * them to the client's timer characteristics, and reads the device time synchronously. The static
 * encoders produce the payloads, and send methods write them to FE01, FE03, FE05 or FE06.
 * startRequestDateTime starts a read of FE01, waits on responseLock until update delivers an
 * ObserversMessage_DataTimer payload, and decodes that payload with getTimeByData.
 * getCommandDataForSetCurrentTime and getTimeByData share the same 7-byte layout.
 */
package com.oblevik.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class BLETimerCommandRequest implements Observer {

	private BLEPeripheralClientTimer timerClient;

	public BLETimerCommandRequest(BLEPeripheralClientTimer client) {
		this.timerClient = client;
		this.timerClient.addObserver(this);
	}
	
	synchronized public void Close() {
		if(timerClient != null) { 
			timerClient.deleteObserver(this);
			timerClient = null;
		}
	}
	
	/**
	 * 将当前时间写入设备
	 */
	public void sendTimingDeviceTime() {
		byte[] data = getCommandDataForSetCurrentTime();
		timerClient.writeValueToTimerDataWriteCharacteristic(data);
	}
	
	/**
	 * Layout: seconds, minutes, hour (0–23), day, month (1–12, because Calendar's month is
	 * zero-based), then the year low byte and high byte. For example, a year of 0x0102 becomes
	 * bytes 0x02, 0x01.
	 */
	public static byte[] getCommandDataForSetCurrentTime(){
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minutes = now.get(Calendar.MINUTE);
		int seconds = now.get(Calendar.SECOND);
	    
	    byte[] yearBytes = new byte[2];
	    yearBytes[1] = (byte)(year >> 8);
	    yearBytes[0] = (byte)(year);
	    
	    byte[] commandData = new byte[7];
	    commandData[0] = (byte)seconds;
	    commandData[1] = (byte)minutes;
	    commandData[2] = (byte)hour;
	    commandData[3] = (byte)day;
	    commandData[4] = (byte)month;
	    commandData[5] = yearBytes[0];
	    commandData[6] = yearBytes[1];
	    
	    return commandData;
	}
	
	public static Calendar getTimeByData(byte[] response) {
		Calendar car = null;
		// Payloads shorter than 7 bytes give null rather than a partial date.
		if (response.length < 7) {
			return car;
		}

		int second = response[0] & 0xff;
		int minute = response[1] & 0xff;
		int hour = response[2] & 0xff;
		int day = response[3] & 0xff;
		// Converts the device's 1–12 month back to Calendar's zero-based month.
		int month = (response[4] & 0xff) - 1;
		
		byte[] yearBytes = new byte[4];
		yearBytes[0] = response[5];
		yearBytes[1] = response[6];
		yearBytes[2] = 0x00;
		yearBytes[3] = 0x00;

		// [b5, b6, 0, 0] is reversed to [0, 0, b6, b5] and folded big-endian, so year = (b6 << 8)
		// | b5. This undoes the little-endian year written by getCommandDataForSetCurrentTime, for
		// example 0x02, 0x01 → 0x0102.
		byte[] real = new byte[4];
		for (int i = 0; i <= 3; i++)
			real[i] = yearBytes[3 - i];
		int temp = 0;
		for (int i = 0; i <= 3; i++)
			temp = (temp << 8) | (real[i] & 0xff);
		int year = temp;

		// Starts from the current time, so the fields not set here, such as milliseconds, keep the
		// current values.
		car = Calendar.getInstance();
		car.set(Calendar.YEAR, year);
		car.set(Calendar.MONTH, month);
		car.set(Calendar.DAY_OF_MONTH, day);

		car.set(Calendar.HOUR_OF_DAY, hour);
		car.set(Calendar.MINUTE, minute);
		car.set(Calendar.SECOND, second);
		return car;
	}
	
	//Enable/Disable(1)：一个byte，代表8个定时器，每个bit代表一个定时器。置1就是使能这个定时器，置0就是disable这个定时器

	public static byte[] getCommandDataForOpenEvents(ArrayList<Integer> indexs) {
		 // Each index sets bit (1 << index). For example, indexes {0, 2} give mask 0x05 and the
		 // command {0x02, 0x05, 0, 0, 0}. Duplicate indexes change nothing, an empty list gives
		 // mask 0, and index 8 or higher is cut off by the byte cast (1 << 8 becomes 0).
		 byte mask = 0;
		 for (Integer index : indexs) {
				 byte bit = (byte)(1 << (index + 0));
				 mask = (byte)(bit | mask);
		 }
		 byte[] command = {(byte)0x02, mask, 0, 0, 0};
		 return command;
	}
	
	//开启ports
	public void sendOpenPorts() {
		// Sends {0x09, 0x00} to FE06. The write happens only when the client currently has a gatt.
		byte[] command = new byte[2];
		command[0] = 0x09;
		
		BluetoothGattCharacteristic timerPortCharacteristic = timerClient.getTimerPortEnableCharacteristic();
		BluetoothGatt timerGatt = timerClient.getBluetoothGatt();
		if (timerGatt != null) {
				timerPortCharacteristic.setValue(command);
				timerGatt.writeCharacteristic(timerPortCharacteristic);
		}
	}
	
	public void sendOpenEventsByIndexs(ArrayList<Integer> indexs) {
		byte[] command =  getCommandDataForOpenEvents(indexs);
		BluetoothGattCharacteristic eventCharacteristic = timerClient.getTimerEventEnableCharacteristic();
		BluetoothGatt peripheralGatt = timerClient.getBluetoothGatt();
		if (peripheralGatt != null) {
			eventCharacteristic.setValue(command);
			peripheralGatt.writeCharacteristic(eventCharacteristic);
		}
	}
	

	//设置时间（小时分钟）
	public void sendTimerEventByHour(int hour, int minutes, int jinzhi, int month,
			int day, boolean isTurnOff, boolean isEveryDay, int index) {
		byte[] command =  getCommandDataForEveryDayEvent(index, hour, minutes, jinzhi, month,
				day, isTurnOff, isEveryDay);
		BluetoothGattCharacteristic timerCharacteristic = timerClient
				.getTimerDataCharacteristic();
		BluetoothGatt peripheralGatt = timerClient.getBluetoothGatt();
		if (peripheralGatt != null) {
			timerCharacteristic.setValue(command);
			peripheralGatt.writeCharacteristic(timerCharacteristic);
		}
	}
	
	/**
	 * Encodes a 12-byte event command. For example, index 3 at 7:30 every day with isTurnOff false
	 * gives {03, 00, 1E, 07, FF, FF, FF, FF, 01, 00, 00, 00}.
	 */
	public static byte[] getCommandDataForEveryDayEvent(int index, int hour, int minutes, int jinzhi, int month,int day, boolean isTurnOff, boolean isEveryDay) {
		 byte[] command = new byte[12];
		 command[0] = (byte)index; //定时器的索引
		 command[1] = 0; //使用hour则是 0x00，reserve bit
		 command[2] = (byte)minutes;
		 command[3] = (byte)hour;
		 // Every day sets bytes 4–7 to 0xFF. Otherwise bytes 4 and 5 carry day and month, and
		 // bytes 6 and 7 stay 0xFF.
		 if (isEveryDay) {
			 command[4] = (byte)0xFF;
			 command[5] = (byte)0xFF;
			 command[6] = (byte)0xFF;
			 command[7] = (byte)0xFF;
		 }
		 else {
			 command[4] = (byte)day;
			 command[5] = (byte)month;
			 command[6] = (byte)0xFF; //any day
			 command[7] = (byte)0xFF;
		 }
		 // Action byte: 1 when isTurnOff is false, 2 when it is true.
		 if (isTurnOff == false) {
			 command[8] = (byte)0x01;
		 }
		 else {
			 command[8] = (byte)2;
		 }
		 command[9] = (byte)0;
		 command[10] = (byte)0x00;
		 command[11] = (byte)0x00; //reserve2
		return command;
	}
	
	/**
	 * This static lock is separate from BLEPowerCommandRequest's, so a time read and a power read
	 * can be outstanding at the same time, each filtered by its own message type.
	 */
	private static Object readLock = new Object();
	private Object responseLock = new Object();
	private byte[] response;

	public Calendar startRequestDateTime() throws Exception {
		return startRequestDateTime(5000);
	}

	public Calendar startRequestDateTime(int timeoutMS) throws Exception {
		Calendar carResult = null;
		synchronized (readLock) {

			synchronized (responseLock) {
				response = null;
				timerClient.ReadDeviceTimeAnsy();
				// Releases responseLock while waiting, which lets update store the response and
				// notify.
				responseLock.wait(timeoutMS);
				if (response == null) {
					throw new Exception("request time out:startRequestIsPowerOn!");
				}
				// Can return null when the payload is shorter than 7 bytes.
				Calendar temp = getTimeByData(response);
				response = null;
				carResult = temp;
			}
		}
		return carResult;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		ObserversMessage dataMessage = (ObserversMessage)data;
		// Messages of any other type are ignored, so this observer reacts only to timer data.
		if ((dataMessage != null) && (dataMessage.what == ObserversMessage.ObserversMessage_DataTimer)) {
				synchronized (responseLock) {
					response = dataMessage.data;
					if (response != null) {
						responseLock.notify();
					}
				}
		}
	}
}
