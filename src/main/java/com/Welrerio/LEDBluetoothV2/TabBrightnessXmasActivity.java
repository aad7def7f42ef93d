/*
 * Control screen for Xmas lights, with three tabs: a functions tab (the lite one for type 226, the
 * full one otherwise), music and microphone recording. onCreate reads the first device's Xmas
 * state on a background task while a progress dialog shows. On success it sets the power button
 * and passes the state to whichever functions tab was added, found by its tag.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.oblevik.core.BLEPeripheralClient;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

/**
 * Xmas lights (types 225 and 226): the Xmas effects, music and microphone.
 */
public class TabBrightnessXmasActivity extends LEDControlTabFragmentActivityBase {

    /**
     * Lets the anonymous AsyncTask reach this activity to dismiss the progress dialog.
     */
    TabBrightnessXmasActivity activity = this;

    private void applyState(GVXmasDeviceStateInfo state) {
        // Looks up the tab by the tag given to addTab in initTabs. If the fragment is not attached
        // yet, the lookup gives null, both instanceof checks fail and the state is dropped.
        Object tab = getSupportFragmentManager().findFragmentByTag("TAB_RGB_FUNCTIONS");
        if (tab instanceof XmasFunctionsFragment) {
            ((XmasFunctionsFragment) tab).applyState(state);
        } else if (tab instanceof XmasFunctionsLiteFragment) {
            ((XmasFunctionsLiteFragment) tab).applyState(state);
        }
    }

    /**
     * Load device status and refresh page integrated information
     */
    private void loadDeviceState(String meshAddress) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, OperationResult<GVXmasDeviceStateInfo>>() {
            @Override
            protected OperationResult<GVXmasDeviceStateInfo> doInBackground(String... params) {
                OperationResult<GVXmasDeviceStateInfo> result = new OperationResult<GVXmasDeviceStateInfo>();
                BLEPeripheralClient client = BleManager.getInstance().getClient(params[0]);
                if (client != null) {
                    // Passes 1000 to the state read; without a client, the empty result goes to
                    // onPostExecute.
                    result = BleCommands.readXmasState(client, 1000);
                }
                return result;
            }

            @Override
            protected void onPostExecute(OperationResult<GVXmasDeviceStateInfo> res) {
                activity.dismissProgress();
                // Only a code of 200 applies the state; any other code just closes the progress
                // dialog.
                if (res.getCode() == 200) {
                    getTopBar().setShowPower(res.getData().getPowerOn());
                    applyState(res.getData());
                }
                super.onPostExecute(res);
            }

        }.execute(meshAddress);
    }

    @Override
    protected void initTabs(Bundle savedParam) {
        Intent i = getIntent();

        ArrayList<String> ids = i.getStringArrayListExtra("DeviceUniIDs");
        // Defaults to 225 when the intent has no "DeviceType".
        this.deviceType = i.getIntExtra("DeviceType", 225);

        Bundle bundle = new Bundle();
        bundle.putStringArrayList("DeviceUniIDs", ids);
        bundle.putInt("DeviceType", deviceType);
        // Type 226 gets the lite functions fragment and every other type the full one; both share
        // the tag applyState looks up.
        addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function,
                deviceType == 226 ? XmasFunctionsLiteFragment.class : XmasFunctionsFragment.class, bundle);
        addTab(getString(R.string.TAB_RGB_MUSIC), "TAB_RGB_MUSIC", R.drawable.sel_img_tab_music, MusicFragment.class, bundle);
        addTab(getString(R.string.TAB_RGB_MicRecord), "TAB_XMAS_RECORD", R.drawable.sel_img_tab_record, RecordFragment.class, bundle);
    }

    @Override
    public void onCreate(Bundle savedParam) {
        super.onCreate(savedParam);
        setActivityName("TabBrightnessXmasActivity");
        if (BleManager.getInstance() != null) {
            // Only the first selected device is read; its state stands for the whole selection.
            loadDeviceState(deviceIds[0]);
        }
    }

}
