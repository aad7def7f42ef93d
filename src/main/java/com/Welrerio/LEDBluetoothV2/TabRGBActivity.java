/*
 * Shows the RGB light control screen with six tabs, and primes the colour tab by reading the first
 * selected device's state over Bluetooth. initTabs takes the device IDs and type from the
 * launching intent, finds the lowest firmware version among those devices, decides whether the
 * power controls are shown, and hands the IDs, type, minimum version and launch flag to every tab
 * in one shared bundle. onCreate starts a background read of the first device. A reply with code
 * 200 updates the power switch and the colour wheel, and is then passed on through
 * sendDeviceState. While the record tab is showing, key presses also open a menu that either
 * closes the screen or moves the app to the background.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheet;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;
import java.util.Arrays;

public class TabRGBActivity extends LEDControlTabFragmentActivityBase {

    /**
     * Captured so the anonymous AsyncTask and ActionSheet can reach this activity.
     */
    TabRGBActivity activity = this;

    int deviceType = 3;
    /**
     * Starts at 255 and is lowered in initTabs to the smallest firmware version among the selected
     * devices. With no devices it stays at 255.
     */
    int minDeviceVersion = 255;

    private void applyState(RGBWDeviceStateInfo state) {
        // The tag must match the colour tab's tag in initTabs. If that fragment is absent, nothing
        // is updated.
        RgbWheelFragment tab = (RgbWheelFragment) getSupportFragmentManager().findFragmentByTag("TAB_RGB_COLORS");
        if (tab != null) {
            tab.updateFromState(state);
        }
    }

    /**
     * Load device status and refresh page integrated information
     */
    private void loadDeviceState(String meshAddress) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, OperationResult<RGBWDeviceStateInfo>>() {
            @Override
            protected OperationResult<RGBWDeviceStateInfo> doInBackground(String... params) {
                OperationResult<RGBWDeviceStateInfo> result = new OperationResult<>();
                try {
                    // Waits half a second before reading. An interruption is ignored and the read
                    // still runs.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    //ignored
                }
                String meshAddress = params[0];
                BLEPeripheralClient client = BleManager.getInstance().getClient(meshAddress);
                // With no client for the address, the newly built result is returned as is.
                if (client != null) {
                    result = BleCommands.readState(client, 1000);
                }
                return result;
            }

            @Override
            protected void onPostExecute(OperationResult<RGBWDeviceStateInfo> res) {
                activity.dismissProgress();
                // Other codes only dismiss the progress indicator, so the tabs keep their previous
                // values.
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

    private void showExitMenu() {

            ArrayList<NamedValue> items = new ArrayList<>();
            // The ids 0 and 1 here are the indices that onItemSelected checks below.
            items.add(new NamedValue(0, (String)activity.getText(R.string.MicRecord_goList), null));
            items.add(new NamedValue(1, (String)activity.getText(R.string.MicRecord_goBackground), null));

            ActionSheet as =  new ActionSheet(activity) {
                @Override
                public void onItemSelected(int idx, NamedValue value) {
                    if (idx == 0) {
                        TabRGBActivity.this.finish();
                    } else if (idx == 1) {
                        // Going to the home screen leaves this activity alive in the background
                        // instead of finishing it.
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        home.addCategory(Intent.CATEGORY_HOME);
                        TabRGBActivity.this.startActivity(home);
                    }
                }

            };
            as.setItems(items);
            as.show(anchorView);
    }

    @Override
    protected void initTabs(Bundle savedParam) {

        Intent i = getIntent();

        ArrayList<String> ids = i.getStringArrayListExtra("DeviceUniIDs");

        this.deviceType = i.getIntExtra("DeviceType", 3);
        BleManager manager = BleManager.getInstance();

        for (String id : ids) {
            LedDeviceInfo info = manager.getDeviceInfo(id);
            // Keeps the running minimum. For example, devices at versions 4 and 2 give
            // minDeviceVersion 2.
            if (info.getVersion() < this.minDeviceVersion) {
                this.minDeviceVersion = info.getVersion();
            }
        }

        // Power controls are hidden for type 3 when any device is below version 3, and always for
        // type 35. For example, type 3 with minimum version 2 hides them, while type 3 with
        // minimum version 3 keeps them.
        if((this.minDeviceVersion < 3 && deviceType == 3) || (deviceType == 35)) {
            getTopBar().setPowerLayoutVisibility(false);
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("DeviceUniIDs", ids);
        bundle.putInt("DeviceType", deviceType);
        bundle.putInt("MinDeviceVersion", minDeviceVersion);
        bundle.putBoolean("isFirst", firstLaunch);
        addTab(getString(R.string.TAB_RGB_COLORS), "TAB_RGB_COLORS",R.drawable.sel_img_tab_color,RgbWheelFragment.class,bundle);
        addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS",R.drawable.sel_img_tab_function,FunctionsFragment.class,bundle);
        addTab(getString(R.string.TAB_RGB_MUSIC), "TAB_RGB_MUSIC",R.drawable.sel_img_tab_music,MusicFragment.class,bundle);
        addTab(getString(R.string.TAB_RGB_CUSTOMS), "TAB_RGB_CUSTOMS",R.drawable.sel_img_tab_custom,CustomModeListFragment.class,bundle);
        addTab(getString(R.string.TAB_RGB_MicRecord), "TAB_RGB_RECORD",R.drawable.sel_img_tab_record,RecordFragment.class,bundle);
        addTab(getString(R.string.TAB_RGB_Camera), "TAB_RGB_CAMERA",R.drawable.sel_img_tab_camera,CameraFragment.class,bundle);
    }

    @Override
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Only the record tab shows the exit menu. The key is still passed to the base handler
        // afterwards, and its result is what gets returned.
        if (getCurrentTabTag().equals("TAB_RGB_RECORD")) {
            showExitMenu();
        }
        return super.handleKeyDown(keyCode, event);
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
        setActivityName("TabRGBActivity");
        // The state read runs only when the BleManager singleton exists.
        if (BleManager.getInstance() != null) {
            //Read first device status
            loadFirstDevice();
        }
    }

}
