/*
 * Shows one control screen for a group of colour-temperature lights, with three tabs that share
 * one set of arguments. initTabs reads the device IDs and the type from the launching Intent. It
 * takes the lowest firmware version among those devices and hides the power control if that
 * version is below 3. onCreate then reads the state of the first device in the background, and on
 * success it updates the top bar's power display. openTimerList passes the same IDs and type on to
 * the timer list screen.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.oblevik.core.BLEPeripheralClient;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;
import java.util.Arrays;

public class TabCCT_ALLActivity extends LEDControlTabFragmentActivityBase {

    /**
     * Lets the anonymous AsyncTask reach the outer activity to dismiss the progress dialog.
     */
    TabCCT_ALLActivity activity = this;

    int deviceType = 2;
    /**
     * Starts at 255 so the first device's version replaces it, and then it keeps the lowest value.
     */
    int minDeviceVersion = 255;



    private void applyState(RGBWDeviceStateInfo state) {
    }


    /**
     * Load device status and refresh page integrated information
     */
    private void loadDeviceState(String meshAddress) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, OperationResult<RGBWDeviceStateInfo>>() {
            @Override
            protected OperationResult<RGBWDeviceStateInfo> doInBackground(String... params) {
                // Returned as it is when there is no BLE client for the address.
                OperationResult<RGBWDeviceStateInfo> result = new OperationResult<RGBWDeviceStateInfo>();
                try {
                    // Waits half a second before the read, and an interruption only ends the wait
                    // early.
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
                String meshAddress = params[0];
                BLEPeripheralClient client = BleManager.getInstance().getClient(meshAddress);
                if (client != null) {
                    result = BleCommands.readState(client, 1000);
                }
                return result;
            }

            @Override
            protected void onPostExecute(OperationResult<RGBWDeviceStateInfo> res) {
                activity.dismissProgress();
                // Only a 200 code touches the UI, and any other result just closes the progress
                // dialog.
                if (res.getCode() == 200) {
                    //Control panel status
                    getTopBar().setShowPower(res.getData().getPowerOn());
                    //Slider status
                    applyState(res.getData());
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

        for (String uid : deviceIds) {
            LedDeviceInfo info = manager.getDeviceInfo(uid);
            // Example: versions 4 and 2 leave 2, which hides the power layout below.
            if (info.getVersion() < this.minDeviceVersion) {
                this.minDeviceVersion = info.getVersion();
            }
        }

        if(this.minDeviceVersion < 3) {
            getTopBar().setPowerLayoutVisibility(false);
        }

        // All three tabs get this same Bundle instance.
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("DeviceUniIDs", deviceIds);
        bundle.putInt("DeviceType", deviceType);
        bundle.putBoolean("isFirst", firstLaunch);
        addTab(getString(R.string.TAB_CCT_CCT), "TAB_CCT_CCT", R.drawable.sel_img_tab_cct,CctAllFragment.class, bundle);
        addTab(getString(R.string.TAB_RGB_WARM),"TAB_RGB_WARM", R.drawable.sel_img_tab_warm,WarmWhiteFragment.class, bundle);
        addTab(getString(R.string.TAB_CCT_COOL), "TAB_CCT_COOL",R.drawable.sel_img_tab_cw, CoolWhiteFragment.class, bundle);

    }

    /**
     * Open timer list page
     */
    @Override
    protected void openTimerList() {
        Intent i = new Intent(this.getHostActivity(), TimerListActivityRFStar.class);
        // The Intent extra needs an ArrayList, so the ID array is copied into one.
        ArrayList<String> devices = new ArrayList<>(Arrays.asList(this.getDeviceIds()));
        i.putStringArrayListExtra("DeviceUniIDs", devices);
        i.putExtra("DeviceType", deviceType);
        this.getHostActivity().startActivity(i);
    }

    private boolean firstLaunch = true;

    @Override
    public void onCreate(Bundle savedParam) {
        //Call base class method
        super.onCreate(savedParam);
        setActivityName("TabCCT_ALLActivity");
        // Skips the first state read when the BLE manager has no instance.
        if (BleManager.getInstance() != null) {
            //Read first device status
            loadFirstDevice();
        }
    }

}
