/*
 * Control screen for brightness-only lights. initTabs reads the device ids and type from the
 * intent, finds the lowest firmware version among the devices, hides the power control below
 * version 3, and adds a single Cool White tab. onCreate then reads the first device's state on a
 * background task while a progress dialog shows. On success it sets the power button and calls
 * sendDeviceState with the ids, the type and that lowest version.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.Model.ColorTempDeviceStateInfo;
import com.oblevik.core.BLEPeripheralClient;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

/**
 * Brightness-only lights (types 1, 0x11, 33): the one Cool tab.
 */
public class TabBrightnessActivity extends LEDControlTabFragmentActivityBase {

    /**
     * Lets the anonymous AsyncTask reach this activity to dismiss the progress dialog.
     */
    TabBrightnessActivity activity = this;

    /**
     * Load device status and show its power
     */
    private void loadDeviceState(String meshAddress) {
        showProgress(getString(R.string.txt_Loading));
        // Runs on a background thread. When BleManager has no client for the address, the empty
        // result is returned.
        new AsyncTask<String, Void, OperationResult<ColorTempDeviceStateInfo>>() {
            @Override
            protected OperationResult<ColorTempDeviceStateInfo> doInBackground(String... params) {
                OperationResult<ColorTempDeviceStateInfo> result = new OperationResult<ColorTempDeviceStateInfo>();
                BLEPeripheralClient client = BleManager.getInstance().getClient(params[0]);
                if (client != null) {
                    result = BleCommands.readState(client);
                }
                return result;
            }

            @Override
            protected void onPostExecute(OperationResult<ColorTempDeviceStateInfo> res) {
                activity.dismissProgress();
                // Only a code of 200 updates the screen; any other code just closes the progress
                // dialog.
                if (res.getCode() == 200) {
                    getTopBar().setShowPower(res.getData().getPowerOn());
                    sendDeviceState(deviceIds, deviceType, minDeviceVersion);
                }
                super.onPostExecute(res);
            }

        }.execute(meshAddress);
    }

    @Override
    protected void initTabs(Bundle savedParam) {
        Intent i = getIntent();

        ArrayList<String> deviceIds = i.getStringArrayListExtra("DeviceUniIDs");

        // Defaults to 1 when the intent has no "DeviceType".
        this.deviceType = i.getIntExtra("DeviceType", 1);
        BleManager manager = BleManager.getInstance();

        // Lowers minDeviceVersion to the smallest version found: versions 4, 2 and 5 give 2,
        // unless it already started lower.
        for (String id : deviceIds) {
            LedDeviceInfo info = manager.getDeviceInfo(id);
            if (info.getVersion() < this.minDeviceVersion) {
                this.minDeviceVersion = info.getVersion();
            }
        }

        // Devices below version 3 get no power control in the top bar.
        if(this.minDeviceVersion < 3) {
            getTopBar().setPowerLayoutVisibility(false);
        }

        Bundle bundle = new Bundle();
        bundle.putStringArrayList("DeviceUniIDs", deviceIds);
        bundle.putInt("DeviceType", deviceType);
        addTab(getString(R.string.TAB_CCT_COOL), "TAB_CCT_COOL", R.drawable.sel_img_tab_cw, CoolWhiteFragment.class, bundle);
    }

    @Override
    public void onCreate(Bundle savedParam) {
        super.onCreate(savedParam);
        setActivityName("TabBrightnessActivity");
        if (BleManager.getInstance() != null) {
            // Only the first selected device is read; its state stands for the whole selection.
            loadDeviceState(deviceIds[0]);
        }
    }

}
