/*
 * Holds an operation's outcome as an optional payload, an integer code and a message. Calling
 * setData sets the code to 200, and calling setMessage sets it back to 0.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

public class OperationResult<T> {
    private T data;
    /**
     * Both constructors overwrite this starting value of 1.
     */
    private int code = 1;
    private String message = "";

    public OperationResult() {
        this.code = 0;
        this.message = "No error message";
    }

    public OperationResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public void setData(T data) {
        this.data = data;
        this.code = 200;
    }

    public void setMessage(String message) {
        this.message = message;
        this.code = 0;
    }

    public int getCode() {
        return this.code;
    }

    public T getData() {
        return this.data;
    }
}
