/*
 * Sends power commands to the timer client and reads the power state synchronously. It registers
 * as an observer of the client, then startRequestIsPowerOn starts an asynchronous read of FFF3 and
 * blocks on responseLock. update stores the payload of any ObserversMessage_DataPower message and
 * wakes the waiting caller. Close unregisters the observer.
 */
package com.oblevik.core;

import java.util.Observable;
import java.util.Observer;

public class BLEPowerCommandRequest implements Observer {

	private BLEPeripheralClientTimer timerClient;

	public BLEPowerCommandRequest(BLEPeripheralClientTimer client) {
		this.timerClient = client;
		this.timerClient.addObserver(this);
	}
	
	synchronized public void Close() {
		if(timerClient != null) { 
			timerClient.deleteObserver(this);
			timerClient = null;
		}
	}
	
	public void sendOpenIO2() {
		byte[] data = new byte[1];
		data[0] = 0x04;
		timerClient.writeValueToPowerEnableCharacteristic(data);
	}

	public void sendPowerOn(boolean isOn) {
		// Writes 0x3F for on and 0x00 for off to FFF2. These are the same values that
		// startRequestIsPowerOn later treats as the power state.
		if(isOn) {
			byte[] data = new byte[1];
			data[0] = 0x3F;
			timerClient.writeValueToPowerWriteCharacteristic(data);
		}
		else {
			byte[] data = new byte[1];
			data[0] = 0x00;
			timerClient.writeValueToPowerWriteCharacteristic(data);
		}
	}
	
	/**
	 * Static, so power reads from every instance of this class are serialized. The response fields
	 * themselves belong to each instance.
	 */
	private static Object readLock = new Object();
	private Object responseLock = new Object();
	private byte[] response;

	public boolean startRequestIsPowerOn() throws Exception {
		return startRequestIsPowerOn(5000);
	}

	public boolean startRequestIsPowerOn(int timeoutMS) throws Exception {
		boolean result = false;
		// readLock is held across the whole request so that a second caller cannot clear response
		// while the first is still waiting.
		synchronized (readLock) {

			synchronized (responseLock) {
				response = null;
				timerClient.ReadPowerStateAnsy();
				// Times out after timeoutMS. A wakeup without data also leaves response null and
				// ends in the timeout exception.
				responseLock.wait(timeoutMS);
				if (response == null) {
					throw new Exception("request time out:startRequestIsPowerOn!");
				}
				// The byte is promoted to int before comparing, so the 0xFFFFFFFF test matches a
				// first byte of 0xFF (-1). The result is true for 0x3F or 0xFF and false for
				// anything else.
				if (response[0] == 0x3F || response[0] == 0xFFFFFFFF) {
					result = true;
				}
				response = null;
			}
		}
		return result;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		ObserversMessage dataMessage = (ObserversMessage)data;
		if ((dataMessage != null) && (dataMessage.what == ObserversMessage.ObserversMessage_DataPower)) {
				synchronized (responseLock) {
					response = dataMessage.data;
					if (response != null) {
						responseLock.notify();
					}
				}
		}
	}
}
