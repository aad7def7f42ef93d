/*
 * Shows the control screen for colour-temperature bulbs as three tabs, and primes it by reading
 * the first selected device's state over Bluetooth. initTabs takes the device IDs and type from
 * the launching intent, finds the lowest firmware version among those devices and hands the IDs,
 * type and launch flag to every tab through one shared bundle. onCreate then starts a background
 * read of the first device. A reply with code 200 updates the top bar's power switch and the CCT
 * tab's sliders, and is then passed on through sendDeviceState. openTimerList chooses between two
 * timer screens based on the first device's client class.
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
import com.oblevik.core.BLEPeripheralClientTimer;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;
import java.util.Arrays;

public class TabCCT_BulbActivity extends LEDControlTabFragmentActivityBase {

    /**
     * Captured so the anonymous AsyncTask can reach the activity's progress methods.
     */
    TabCCT_BulbActivity activity = this;

    int deviceType = 2;
    /**
     * Starts at 255 and is lowered in initTabs to the smallest firmware version among the selected
     * devices. With no devices it stays at 255.
     */
    int minDeviceVersion = 255;

    private void applyState(ColorTempDeviceStateInfo state) {
        // The tag must match the one given to addTab in initTabs. If that fragment is not found,
        // the state is not shown.
        CctBulbFragment tab = (CctBulbFragment) getSupportFragmentManager().findFragmentByTag("TAB_CCT_CCT");
        if (tab != null) {
            tab.showState(state);
        }
    }

    /**
     * Load device status and refresh page integrated information
     */
    private void loadDeviceState(String meshAddress) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, OperationResult<ColorTempDeviceStateInfo>>() {
            @Override
            protected OperationResult<ColorTempDeviceStateInfo> doInBackground(String... params) {
                OperationResult<ColorTempDeviceStateInfo> result = new OperationResult<ColorTempDeviceStateInfo>();
                try {
                    // Waits half a second before reading. An interruption is swallowed and the
                    // read still goes ahead.
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
                String meshAddress = params[0];
                BLEPeripheralClient client = BleManager.getInstance().getClient(meshAddress);
                // With no client for the address, the newly built result is returned as is.
                if (client != null) {
                    result = BleCommands.readState(client);
                }
                return result;
            }

            @Override
            protected void onPostExecute(OperationResult<ColorTempDeviceStateInfo> res) {
                activity.dismissProgress();
                // Any other code only dismisses the progress indicator, and the screen keeps its
                // current values.
                if (res.getCode() == 200) {
                    //Control panel status
                    getTopBar().setShowPower(res.getData().getPowerOn());
                    //Slider status
                    applyState(res.getData());
                    sendDeviceState(deviceIds, deviceType, minDeviceVersion);
                }
                super.onPostExecute(res);
            }

        }.execute(meshAddress);
    }


    /**
     * Read first device status
     */
    private void loadFirstDevice() {
        loadDeviceState(deviceIds[0]);
    }


    @Override
    protected void initTabs(Bundle savedParam) {

        Intent i = getIntent();

        ArrayList<String> deviceIds = i.getStringArrayListExtra("DeviceUniIDs");

        this.deviceType = i.getIntExtra("DeviceType", 2);
        BleManager manager = BleManager.getInstance();

        for (String id : deviceIds) {
            LedDeviceInfo info = manager.getDeviceInfo(id);
            // Keeps the running minimum. For example, versions 5 and 2 leave minDeviceVersion at
            // 2, which hides the power controls below.
            if (info.getVersion() < this.minDeviceVersion) {
                this.minDeviceVersion = info.getVersion();
            }
        }

        // One device below version 3 is enough to hide the power controls for the whole selection.
        if(this.minDeviceVersion < 3) {
            getTopBar().setPowerLayoutVisibility(false);
        }

        Bundle bundle = new Bundle();
        bundle.putStringArrayList("DeviceUniIDs", deviceIds);
        bundle.putInt("DeviceType", deviceType);
        bundle.putBoolean("isFirst", firstLaunch);
        addTab(getString(R.string.TAB_CCT_CCT), "TAB_CCT_CCT",R.drawable.sel_img_tab_cct, CctBulbFragment.class,bundle);
        addTab(getString(R.string.TAB_RGB_WARM),"TAB_RGB_WARM", R.drawable.sel_img_tab_warm,WarmWhiteFragment.class, bundle);
        addTab(getString(R.string.TAB_CCT_COOL), "TAB_CCT_COOL", R.drawable.sel_img_tab_cw,CoolWhiteFragment.class, bundle);
    }

    /**
     * Open timer list page
     */
    @Override
    protected void openTimerList() {
        BLEPeripheralClient client = BleManager.getInstance().getClient(deviceIds[0]);

        // The test compares the exact runtime class, so a subclass of BLEPeripheralClientTimer
        // takes the else branch. Only the else branch passes MinDeviceVersion to the timer screen.
        if(client != null && client.getClass() == BLEPeripheralClientTimer.class) {
            Intent intent = new Intent(this.getHostActivity(), TimerListActivityRFStar.class);
            ArrayList<String> tIds = new ArrayList<>(Arrays.asList(this.getDeviceIds()));
            intent.putStringArrayListExtra("DeviceUniIDs", tIds);
            intent.putExtra("DeviceType", deviceType);
            this.getHostActivity().startActivity(intent);
        } else {
            Intent intent = new Intent(this.getHostActivity(), TimerListActivity.class);
            ArrayList<String> tIds = new ArrayList<>(Arrays.asList(this.getDeviceIds()));
            intent.putStringArrayListExtra("DeviceUniIDs", tIds);
            intent.putExtra("DeviceType", deviceType);
            intent.putExtra("MinDeviceVersion", minDeviceVersion);
            this.getHostActivity().startActivity(intent);
        }
    }

    private boolean firstLaunch = true;

    @Override
    public void onCreate(Bundle savedParam) {
        //Call base class method
        super.onCreate(savedParam);
        setActivityName("TabCCT_BulbActivity");
        // The state read runs only when the BleManager singleton exists.
        if (BleManager.getInstance() != null) {
            //Read first device status
            loadFirstDevice();
        }
    }

}
