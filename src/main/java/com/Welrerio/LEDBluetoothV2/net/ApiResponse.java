/*
 * Holds an API call's outcome: success flag, result, error code, message and HTTP status.
 */
package com.Welrerio.LEDBluetoothV2.net;

public class ApiResponse {
    public boolean ok = false;
    public String result = "";
    public int errorCode = 0;
    public String errorMessage = "";
    public int httpStatus=0;
}
