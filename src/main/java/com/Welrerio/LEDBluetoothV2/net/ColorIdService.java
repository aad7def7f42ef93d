/*
 * Sends DataHex and CustomName as a GenerateCustomColorID request through ApiClient and wraps the
 * reply in a Result, holding the result text on success or the reply's error code and message
 * otherwise.
 */
package com.Welrerio.LEDBluetoothV2.net;

public class ColorIdService {
    public static boolean busy=false;
    public static Result<String> generateCustomColorId(String dataHex, String customName) {
        Result<String> retval = new Result<String>();
        ApiClient client = new ApiClient("GenerateCustomColorID");
        client.addParam("DataHex", dataHex);
        client.addParam("CustomName", customName);

        try {
            ApiResponse rsp = client.execute();
            if (rsp.ok) {
                retval.setValue(rsp.result);
            } else {
                retval.setError(rsp.errorCode, rsp.errorMessage);
            }

        } catch (Exception ex) {
            // Any thrown exception becomes error code -99, the same code a fresh Result starts
            // with.
            retval.setError(-99, ex.getLocalizedMessage());
        }

        return retval;
    }
}
