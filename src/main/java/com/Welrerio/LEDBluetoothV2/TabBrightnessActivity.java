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

/**
 * Brightness-only lights (types 1, 0x11, 33): the one Cool tab.
 */
public class TabBrightnessActivity extends LEDControlTabFragmentActivityBase {

    TabBrightnessActivity activity = this;

    int deviceType = 1;
    int minDeviceVersion = 255;

    /**
     * Load device status and show its power
     */
    private void loadDeviceState(String meshAddress) {
        showProgress(getString(R.string.txt_Loading));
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

        this.deviceType = i.getIntExtra("DeviceType", 1);
        BleManager manager = BleManager.getInstance();

        for (String id : deviceIds) {
            LedDeviceInfo info = manager.getDeviceInfo(id);
            if (info.getVersion() < this.minDeviceVersion) {
                this.minDeviceVersion = info.getVersion();
            }
        }

        if(this.minDeviceVersion < 3) {
            getTopBar().setPowerLayoutVisibility(false);
        }

        Bundle bundle = new Bundle();
        bundle.putStringArrayList("DeviceUniIDs", deviceIds);
        bundle.putInt("DeviceType", deviceType);
        addTab(getString(R.string.TAB_CCT_COOL), "TAB_CCT_COOL", R.drawable.sel_img_tab_cw, CoolWhiteFragment.class, bundle);
    }

    /**
     * Open timer list page
     */
    @Override
    protected void openTimerList() {
        BLEPeripheralClient lb = BleManager.getInstance().getClient(deviceIds[0]);

        if(lb.getClass() == BLEPeripheralClientTimer.class) {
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

    @Override
    public void onCreate(Bundle savedParam) {
        super.onCreate(savedParam);
        setActivityName("TabBrightnessActivity");
        if (BleManager.getInstance() != null) {
            loadDeviceState(deviceIds[0]);
        }
    }

}
