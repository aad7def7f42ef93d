/*
 * Carries either a value or an error code and message; the code stays at -99 until setValue sets
 * it to 0, so a zero code marks success.
 */
package com.Welrerio.LEDBluetoothV2.net;

public class Result<T> {

    private int errorCode = -99;
    private String errorMessage = "";

    public Result() {
        errorCode = -99;
        errorMessage="No error message";
    }

    public Result(String val){
        errorCode=-99;
        errorMessage="No error message";
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Only the code and message change here; any value set earlier stays in place.
     */
    public void setError(int errorCode, String errorMessage) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    private T value;

    public void setValue(T value) {
        this.value = value;
        // set error code normally when setting value.
        this.errorCode = 0;

    }

    public T getValue() {
        return value;
    }
}
