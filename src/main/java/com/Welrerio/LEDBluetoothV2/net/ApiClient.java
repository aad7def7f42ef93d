/*
 * Sends one POST with form parameters to an endpoint read from the system property share.baseUrl,
 * with a fallback URL, and tags it with a command header. It turns the reply into an ApiResponse.
 * Callers build it with the command, add parameters with addParam, then call execute or
 * executeWithTimeout. A 200 reply must be JSON with an OK flag, followed by either a Result string
 * or err_code and err_msg.
 */
package com.Welrerio.LEDBluetoothV2.net;

import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    BasicHttpClient http;
    ParameterMap params;

    public ApiClient(String cmd) {
        http = new BasicHttpClient(System.getProperty("share.baseUrl", "http://service.example/webble/Service/ZJ001.ashx"));
        http.addHeader("zg-app-cmd", cmd);
        http.setConnectionTimeout(15000);

        params = http.newParams();
    }

    public ApiResponse execute() {
        return executeWithTimeout(15000);
    }

    public ApiResponse executeWithTimeout(int timeout) {
        ApiResponse response = new ApiResponse();

        // The read timeout is set again on each call, so a later execute overrides a longer
        // timeout used before on the same client.
        http.setReadTimeout(timeout);

        HttpResponse resp = http.post("", params);

        // A missing response or any non-200 status gives error code -1, with the status kept, or 0
        // when no response came back at all.
        if (resp == null || resp.getStatus() != 200) {
            response = buildError(-1, "not reoponse", resp == null ? 0 : resp.getStatus());
        } else {

            int status = resp.getStatus();
            String body = resp.getBodyAsString();

            try {
                JSONObject json = new JSONObject(body);
                boolean ok = json.getBoolean("OK");

                if (ok) {
                    response = buildSuccess(json.getString("Result"));
                } else {
                    response = buildError(json.getInt("err_code"), json.getString("err_msg"), status);
                }

            } catch (JSONException ex) {
                // A malformed body or a missing key gives error code 99 with the parser's message
                // and keeps the HTTP status.
                response = buildError(99, ex.getMessage(), status);
            }
        }

        return response;
    }

    public ApiResponse buildError(int code, String msg, int status) {
        ApiResponse response = new ApiResponse();
        response.ok = false;
        response.errorCode = code;
        response.errorMessage = msg;
        response.httpStatus = status;
        return response;
    }

    public ApiResponse buildSuccess(String result) {
        ApiResponse response = new ApiResponse();
        response.ok = true;
        response.result = result;
        return response;
    }

    public void addParam(String name, String value) {
        params.add(name, value);
    }


}
