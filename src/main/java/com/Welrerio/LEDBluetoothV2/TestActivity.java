/*
 * Shows the device's current Wi-Fi SSID, BSSID and IP address and sorts the connection into one of
 * four status messages. onStart reads the values through WifiHelper and then labels the network as
 * a control box only when all three values begin with fixed prefixes.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.widget.TextView;

import com.lanlevio.util.NumberUtils;
import com.lanlevio.util.WifiHelper;
import com.easyinno.meshblelight.R;

import smb.android.controls.SMBActivityBase;

public class TestActivity extends SMBActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views that onStart looks up come from this layout, so it must be set here, before
        // onStart runs.
        setContentView(R.layout.activity_test);
    }

    @Override
    protected void onStart() {
        // Android calls onStart each time the activity becomes visible, so the labels are
        // refreshed on every return to the screen, not just on creation.
        TextView tvSsid = (TextView) asActivity().findViewById(R.id.activity_test_tvSSID);
        TextView tvBssid = (TextView) asActivity().findViewById(R.id.activity_test_tvbSSID);
        TextView tvIp = (TextView) asActivity().findViewById(R.id.activity_test_tvIP);
        TextView tvConnectionInfo = (TextView) asActivity().findViewById(R.id.activity_test_tvConnectionInfo);
        WifiHelper wifiHelper = new WifiHelper(this);
        String ssid = null;
        String bssid = null;
        String ip = null;
        if (wifiHelper.isWifiEnabled() && (wifiHelper != null)) {
            ssid = wifiHelper.getSsid();
            // The BSSID is upper-cased so that the prefix test below, which uses upper-case hex,
            // matches whatever case the helper returns.
            bssid = wifiHelper.getBssid() == null ? null : wifiHelper.getBssid().toUpperCase();
            ip = NumberUtils.intToIpAddress(wifiHelper.getIpAddress());
            // A box is only recognised when all three values are present and non-empty; if any one
            // is missing, the result counts as undetectable.
            if ((ssid != null && !ssid.isEmpty()) && (bssid != null && !bssid.isEmpty()) && (ip != null && !ip.isEmpty())) {
                //it means  connect to a wifi ap. could  be controlbox or not
                if (ssid.startsWith("Philips") && bssid.startsWith("AC:CF:23:") && ip.startsWith("10.10.123.")) {
                    //it means the user is connected to a Illuminate controlbox
                    tvSsid.setText("SSID:" + ssid);
                    tvBssid.setText("BSSID:" + bssid);
                    tvIp.setText("IP:" + ip);
                    tvConnectionInfo.setText("Status:the user is connected to a Illuminate control box");
                } else {
                    //it means the user is NOT connected to a Illuminate controlbox
                    tvSsid.setText("SSID:" + ssid);
                    tvBssid.setText("BSSID:" + bssid);
                    tvIp.setText("IP:" + ip);
                    tvConnectionInfo.setText("Status:the user is connected to a Wi-Fi connection that is not the Illuminate controller box.");
                }

            } else {
                //can not detect if the user is connected to a controlbox.
                tvSsid.setText("SSID:" + ssid);
                tvBssid.setText("BSSID:" + bssid);
                tvIp.setText("IP:" + ip);
                tvConnectionInfo.setText("Status:Can not detect if the user is connected to a control box");
            }
        } else {
            // the user is connected to nothing.
            tvSsid.setText("SSID:");
            tvBssid.setText("BSSID:");
            tvIp.setText("IP:");
            tvConnectionInfo.setText("Status:the user is connected to nothing");
        }
        super.onStart();
    }
}
