/*
 * Wraps one send as a Runnable: run hands the stored bytes to the request's peripheral through
 * sendData.
 */
package com.oblevik.core;

final class  SendDataTask implements Runnable {
	private BLECommandRequest request;
    private final byte[] data;

    SendDataTask(BLECommandRequest request, byte[] data) {
    	this.request = request;
        this.data = data;
    }

    @Override
    public final void run() {
    	request.peripheral.sendData(data);
    }
}
