/*
 * Pairs an integer kind code with a byte payload; the three constants supply the codes 0, 1 and 2.
 */
package com.oblevik.core;

public class ObserversMessage {
	public static final int ObserversMessage_Data = 0;
	public static final int ObserversMessage_DataPower = 1;
	public static final int ObserversMessage_DataTimer = 2;
	public int what;
	public byte[] data;

	public ObserversMessage(int what, byte[] data) {
		this.what = what;
		this.data = data;
	}
}
