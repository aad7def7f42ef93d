/*
 * Reads Wi-Fi state through the system WifiManager. The connection info is captured once in the
 * constructor, so the getters report that snapshot and not later changes to the connection.
 */
package com.lanlevio.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiHelper
{
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;

    public WifiHelper(Context context)
    {
        //获取wifi服务
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        //获取wifi信息
        wifiInfo = wifiManager.getConnectionInfo();
    }

    public boolean isWifiEnabled() {
        return  wifiManager.isWifiEnabled();
    }

    /**
     * Without connection info this returns the string "NULL", a null BSSID returns real null, and
     * one pair of enclosing double quotes is stripped.
     */
    public String getBssid() {
        String retval = null;
        if (wifiInfo == null)
            retval = "NULL";
        else if(wifiInfo.getBSSID()==null)
            retval = null;
        else {
            retval = wifiInfo.getBSSID();
            if (retval.startsWith("\"") && retval.endsWith("\"")) {
                retval = retval.substring(1, retval.length() - 1);
            }
        }

        return retval;
    }

    public String getSsid() {
        // Unlike getBssid, a null SSID also yields "NULL", and every double quote is removed, not
        // only enclosing ones.
        return wifiInfo == null ? "NULL" : wifiInfo.getSSID()==null ? "NULL" : wifiInfo.getSSID().replace("\"", "");
    }

    public int getIpAddress(){
        // Returns 0 when there is no connection info; otherwise it returns the platform's
        // int-packed IPv4 address.
        return wifiInfo == null ? 0 : wifiInfo.getIpAddress();
    }
}
