/*
 * Hosts the control screen for a speaker bulb group, with eight tabs whose shared configuration
 * carries the device IDs, a fixed type code and the lowest firmware version found across the
 * selected devices. On create, it reads the first device's state in the background and pushes that
 * state to the top bar and the colour tab. It may then offer to resume FM or ring playback. The
 * "more" popup and the dialogs send raw command bytes to every device in deviceIds through
 * BleManager. The FM screen can return an updated state object, which replaces speakerState so
 * that later launches get the newer copy.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.COMM.SpeakerProtocol;
import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheet;
import com.Welrerio.LEDBluetoothV2.UserControl.ColorPickerDialog;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.easyinno.meshblelight.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import smb.android.controls.SMBFragmentActivity;

public class TabSoundBulbActivity extends LEDControlTabFragmentActivityBase {
    TabSoundBulbActivity activity = this;

    /**
     * Type code passed to each tab and to the timer screens.
     */
    int deviceType = 245;
    /**
     * Starts at 0xff so that the first device version read in initTabs always replaces it, leaving
     * the smallest version in the group.
     */
    int minDeviceVersion = 0xff;

    boolean pendingFlag = false;

    private PopupWindow moreMenu;

    /**
     * Last state read from the device or returned by the FM screen; it stays null until a load
     * succeeds.
     */
    private RGBCWSpeakerBulbStateInfo speakerState;

    private void dismissMoreMenu() {
        if (moreMenu != null) {
            moreMenu.dismiss();
        }
    }

    //菜单点击事件
    View.OnClickListener moreMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissMoreMenu();
            switch (v.getId()) {
                case R.id.head_more_tvTimer: // 定时器
                    openTimerList();
                    break;
                case R.id.head_more_tvStartSoundSetting:
                    openSoundSetting();
                    break;
                case R.id.head_more_tvStartFM:
                    Intent fmIntent = new Intent(activity, FMRadioActivity.class);
                    fmIntent.putExtra("DeviceUniIDs", getDeviceIds());
                    // Forwards whatever speakerState holds now, which can still be null if the
                    // initial load has not succeeded.
                    fmIntent.putExtra("DevStateInfo", speakerState);
                    // Request code 12 is matched in onActivityResult to take back the FM screen's
                    // state.
                    activity.startActivityForResult(fmIntent, 12);
                    break;
                case R.id.head_more_tvStartCallsReminded:  //来电提醒
                    //打开来电提醒界面
                    Intent intent = new Intent(activity, CallsRemindedActivity.class);
                    intent.putExtra("DeviceUniIDs", getDeviceIds());
                    activity.startActivityForResult(intent, 13);
                    break;
                default:
                    break;

            }
        }
    };


    /**
     * Item 0 closes this screen, while item 1 sends the user to the home screen and leaves this
     * activity running in the background.
     */
    private void showExitMenu() {
        ArrayList<NamedValue> menuItems = new ArrayList<>();
        menuItems.add(new NamedValue(0, activity.getString(R.string.MicRecord_goList), null));
        menuItems.add(new NamedValue(1, activity.getString(R.string.MicRecord_goBackground), null));
        ActionSheet as = new ActionSheet(activity) {
            @Override
            public void onItemSelected(int position, NamedValue selItem) {
                if (position == 0) {
                    TabSoundBulbActivity.this.finish();
                } else if (position == 1) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    TabSoundBulbActivity.this.startActivity(intent);
                }
            }
        };
        as.setItems(menuItems);
        as.show(anchorView);
    }

    /**
     * Shows a progress indicator, then reads the state of one device off the UI thread.
     */
    private void loadDeviceState(String uuid) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Integer, OperationResult<RGBCWSpeakerBulbStateInfo>>() {
            @Override
            protected OperationResult<RGBCWSpeakerBulbStateInfo> doInBackground(String... params) {
                try {
                    // Waits half a second before talking to the device; an interrupt just cuts the
                    // wait short.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                String uuid = params[0];
                BLEPeripheralClient client = BleManager.getInstance().getClient(uuid);
                if (client != null) {
                    // Uses a 5000 ms timeout for the state read.
                    return SpeakerProtocol.readStateInfo(client, 5000);
                } else {
                    // A device with no client gets an empty result, which onPostExecute treats
                    // like any other non-200 code.
                    return new OperationResult<RGBCWSpeakerBulbStateInfo>();
                }
            }

            @Override
            protected void onPostExecute(OperationResult<RGBCWSpeakerBulbStateInfo> res) {
                activity.dismissProgress();
                // Only code 200 applies the state. On any other code the progress indicator is
                // closed and nothing else changes.
                if (res.getCode() == 200) {
                    speakerState = res.getData();
                    applyDeviceState(speakerState);
                    getTopBar().setShowPower(speakerState.getPowerOn());
                    refreshByStateInfo(speakerState);
                    sendDeviceState(deviceIds, deviceType, minDeviceVersion);
                    // Runs last, so the tabs and top bar already show the loaded state when the
                    // prompt appears.
                    confirmPlayMode(speakerState.getEqMode());
                }
            }
        }.execute(uuid);
    }

    /**
     * Only modes 2 and 3 prompt the user; any other mode returns without a dialog.
     */
    private void confirmPlayMode(final int mode) {
        String message = "";
        if (mode == 2) { //FM 模式
            message = getString(R.string.sound_play_fm);
        } else if (mode == 3) { //铃声模式
            message = getString(R.string.sound_play_ring);
        } else {
            return;
        }
        showConfirmDialog("", message, new SMBFragmentActivity.BooleanListener() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    byte[] command;
                    if (mode == 3) {
                        command = new byte[]{0x75, 0x03, 0x57}; //播放铃声
                    } else {
                        command = SpeakerProtocol.buildFmCommand(true); //播放FM
                    }
                    BleManager.getInstance().sendCommand(TabSoundBulbActivity.this.deviceIds, command);
                    TabSoundBulbActivity.this.setSoundPlaying(true);
                } else {
                    if (mode == 3) {
                        TabSoundBulbActivity.this.setSoundPlaying(false);
                    }
                }
            }
        });
    }

    private void refreshByStateInfo(RGBWDeviceStateInfo stateInfo) {
        LogUtil.logDebug("RefreshByStateInfo versin:" + stateInfo.getVersion());
        refreshColorTab(stateInfo);
    }

    private void refreshColorTab(RGBWDeviceStateInfo stateInfo) {
        // The tag must match the one passed to addTab in initTabs. If the tab has no fragment yet,
        // the refresh is skipped.
        RgbWheelFragment tab = (RgbWheelFragment) getSupportFragmentManager().findFragmentByTag("TAB_RGB_COLORS");
        if (tab != null) {
            tab.updateFromState(stateInfo);
        }
    }

    private void loadFirstDevice() {
        // Loads only the first selected device, so deviceIds needs at least one entry.
        loadDeviceState(deviceIds[0]);
    }

    private void openSoundSetting() {
        // The progress indicator shown below is closed by onLoaded. Switching sound reaction sends
        // one of two commands that differ only in the middle byte (0x01 on, 0x00 off).
        ColorPickerDialog dlg = new ColorPickerDialog(activity, deviceIds) {
            @Override
            public void onLoaded() {
                TabSoundBulbActivity.this.dismissProgress();
            }

            @Override
            public void onSoundSwitch(boolean soundPlay) {
                byte[] command;
                if (soundPlay) {
                    command = new byte[]{0x72, 0x01, 0x27};//开启声音反应
                } else {
                    command = new byte[]{0x72, 0x00, 0x27};//关闭声音反应
                }
                BleManager.getInstance().sendCommand(TabSoundBulbActivity.this.deviceIds, command);
            }
        };
        showProgress(getString(R.string.txt_Loading));
        dlg.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    @Override
    protected void initTabs(Bundle bundle) {
        Intent intent = getIntent();
        ArrayList<String> uuids = intent.getStringArrayListExtra("DeviceUniIDs");
        BleManager manager = BleManager.getInstance();
        // Finds the minimum version. For example, devices at versions 4 and 2 leave
        // minDeviceVersion at 2, which hides the power controls below.
        for (String uuid : this.deviceIds) {
            LedDeviceInfo devInfo = manager.getDeviceInfo(uuid);
            if (devInfo.getVersion() < minDeviceVersion) {
                minDeviceVersion = devInfo.getVersion();
            }
        }
        if (minDeviceVersion < 3) {
            getTopBar().setPowerLayoutVisibility(false);
        }

        // All eight tabs share this one Bundle.
        Bundle config = new Bundle();
        config.putStringArrayList("DeviceUniIDs", uuids);
        config.putInt("DeviceType", deviceType);
        config.putInt("MinDeviceVersion", minDeviceVersion);
        config.putString("actName", "TabRGBWActivity");
        addTab(getString(R.string.TAB_RGB_COLORS), "TAB_RGB_COLORS", R.drawable.sel_img_tab_color, RgbWheelFragment.class, config);
        addTab(getString(R.string.TAB_CCT_CCT), "TAB_CCT_CCT", R.drawable.sel_img_tab_cct, CctBulbFragment.class, config);
        addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function, FunctionsFragment.class, config);
        addTab(getString(R.string.TAB_RGB_MUSIC), "TAB_RGB_MUSIC", R.drawable.sel_img_tab_music, MusicFragment.class, config);
        addTab(getString(R.string.TAB_RGB_CUSTOMS), "TAB_RGB_CUSTOMS", R.drawable.sel_img_tab_custom, CustomModeListFragment.class, config);
        addTab(getString(R.string.TAB_RGB_MicRecord), "TAB_RGB_RECORD", R.drawable.sel_img_tab_record, RecordFragment.class, config);
        addTab(getString(R.string.TAB_RGB_Camera), "TAB_RGB_CAMERA", R.drawable.sel_img_tab_camera, CameraFragment.class, config);
        addTab(getString(R.string.TAB_RGB_Scene), "TAB_RGB_SCENE", R.drawable.sel_img_tab_scene, SceneFragment.class, config);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getTopBar() != null) {
            getTopBar().hideClockButton();
            getTopBar().setMoreVisible(true);
        }
        setActivityName("TabSoundBulbActivity");
        if (BleManager.getInstance() != null) {
            loadFirstDevice();
        }
    }

    @Override
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Only the record tab adds the exit menu; the key event still goes on to the base class
        // either way.
        if (getCurrentTabTag().equals("TAB_RGB_RECORD")) {
            showExitMenu();
        }
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    protected void openTimerList() {
        BLEPeripheralClient client = BleManager.getInstance().getClient(deviceIds[0]);
        // Compares the exact runtime class, so a subclass of BLEPeripheralClientTimer takes the
        // second branch. Only the first device's client decides which timer screen opens.
        if (client != null && client.getClass() == BLEPeripheralClientTimer.class) {
            Intent intent = new Intent(asActivity(), TimerListActivityRFStar.class);
            intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(getDeviceIds())));
            intent.putExtra("DeviceType", deviceType);
            asActivity().startActivity(intent);
        } else {
            Intent intent = new Intent(asActivity(), TimerListActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(getDeviceIds())));
            intent.putExtra("DeviceType", deviceType);
            intent.putExtra("MinDeviceVersion", minDeviceVersion);
            asActivity().startActivity(intent);
        }
    }

    @Override
    protected void showMoreMenu() {
        View view = getLayoutInflater().inflate(R.layout.soundbulb_menu, null);
        view.findViewById(R.id.head_more_tvTimer).setOnClickListener(moreMenuClickListener);
        view.findViewById(R.id.head_more_tvStartFM).setOnClickListener(moreMenuClickListener);
        view.findViewById(R.id.head_more_tvStartCallsReminded).setOnClickListener(moreMenuClickListener);
        view.findViewById(R.id.head_more_tvStartSoundSetting).setOnClickListener(moreMenuClickListener);

        // A new popup is built on each call, and the field keeps the latest one so that
        // dismissMoreMenu can close it.
        moreMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        moreMenu.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_style_corner_popwin));
        moreMenu.setOutsideTouchable(true);
        moreMenu.setFocusable(true);
        moreMenu.showAsDropDown(getTopBar().getMoreView(), 0, 8);
    }

    @Override
    protected void showRingDialog() {
        // Reuses the ring-mode prompt, so confirming sends the ring command and declining clears
        // the playing flag.
        confirmPlayMode(3); //播放铃声
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 from the FM screen is the only case that replaces speakerState, and only
        // when the extra is present.
        if (requestCode == 12 && resultCode == 1) {
            Serializable tmp = data.getSerializableExtra("DevStateInfo");
            if (tmp != null) {
                speakerState = (RGBCWSpeakerBulbStateInfo) tmp;
            }
        }
    }

}
