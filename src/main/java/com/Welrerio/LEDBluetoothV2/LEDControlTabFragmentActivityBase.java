/*
 * Builds the shared frame of the control screens from the launching Intent, which supplies the
 * light ids and title. The screen has a header and a FragmentTabHost, whose tabs the subclass adds
 * in initTabs, and the tab strip is wrapped in a horizontal scroller. Header actions close the
 * screen, power every light in the background, open the subclass's menu, or open a timer list
 * chosen by the first light's client class. The class also keeps the last device state handed to
 * it and routes one runtime permission request at a time to a callback.
 */
package com.Welrerio.LEDBluetoothV2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.UserControl.LEDHeadView;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;
import java.util.Arrays;

import smb.android.controls.SMBFragmentActivity;

/**
 * Base of the control tab screens: the header, the tabs and the lights of the screen.
 */
public abstract class LEDControlTabFragmentActivityBase extends SMBFragmentActivity {

    public interface PermissionCallback {
        /**
         * The callback is told whether the first requested permission was granted.
         */
        void onPermissionResult(boolean granted);
    }

    protected String[] deviceIds;
    protected int deviceType;
    /**
     * This is 255 unless a subclass lowers it, and it is passed to TimerListActivity as
     * MinDeviceVersion.
     */
    protected int minDeviceVersion = 255;
    protected View anchorView;
    private FragmentTabHost tabHost;
    private LEDHeadView topBar;
    private DeviceStateInfoBase deviceState;
    private String activityName;
    private boolean soundPlaying;
    private PermissionCallback permissionCallback;
    private String permissionReason;

    protected abstract void initTabs(Bundle savedParam);

    /**
     * Open timer list page
     */
    protected void openTimerList() {
        BLEPeripheralClient client = BleManager.getInstance().getClient(deviceIds[0]);

        // Only the first light decides which list opens. A client of exactly
        // BLEPeripheralClientTimer, not a subclass, opens the RFStar list. Any other client, or no
        // client, opens the generic list with the minimum version added.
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

    protected void showMoreMenu() {
    }

    protected void showRingDialog() {
    }

    @Override
    public void onCreate(Bundle savedParam) {
        super.onCreate(savedParam);
        // re-created without the lights (a new process): nothing to drive
        if (BleManager.getInstance() == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_led_control_tab);
        anchorView = findViewById(R.id.activity_led_control_tab_layoutRoot);
        topBar = (LEDHeadView) findViewById(R.id.activity_led_control_tab_head);
        topBar.setTitle(getIntent().getStringExtra("Title"));
        topBar.setOnLEDHeadViewListener(new LEDHeadView.OnLEDHeadViewListener() {
            @Override
            public void onMenuClick() {
                finish();
            }

            @Override
            public void onPowerChanged(boolean isOn) {
                setPower(isOn);
            }

            @Override
            public void onMoreClick() {
                showMoreMenu();
            }

            @Override
            public void onClockClick() {
                openTimerList();
            }
        });

        ArrayList<String> ids = getIntent().getStringArrayListExtra("DeviceUniIDs");
        // The Intent must carry DeviceUniIDs. This array is what getDeviceIds and setPower use.
        deviceIds = ids.toArray(new String[ids.size()]);

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        // initTabs must run after setup, because addTab needs the host, and before
        // shrinkTabWidget, which sizes the tabs that exist at that moment.
        initTabs(savedParam);
        shrinkTabWidget();
    }

    /**
     * The TabWidget moves into a new HorizontalScrollView placed first in the same parent. Each
     * tab is screen width divided by the tab count, but never narrower than a fifth of the width:
     * with 3 tabs each is width/3, and with 8 tabs each is width/5 and the strip scrolls.
     */
    private void shrinkTabWidget() {
        TabWidget tabContainer = (TabWidget) findViewById(android.R.id.tabs);
        LinearLayout parent = (LinearLayout) tabContainer.getParent();
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        scroller.setLayoutParams(params);
        parent.addView(scroller, 0);
        // The widget must leave its old parent before the scroller adds it, because a view can
        // have only one parent.
        parent.removeView(tabContainer);
        scroller.addView(tabContainer);
        scroller.setHorizontalScrollBarEnabled(false);
        int tabCnt = tabHost.getTabWidget().getChildCount();
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        for (int i = 0; i < tabCnt; i++) {
            tabHost.getTabWidget().getChildAt(i).getLayoutParams().width = screenWidth / Math.min(tabCnt, 5);
        }
    }

    protected void addTab(String title, String tag, int icon, Class<?> fragmentClass, Bundle args) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(title, getResources().getDrawable(icon)), fragmentClass, args);
    }

    public String getCurrentTabTag() {
        return tabHost.getCurrentTabTag();
    }

    public LEDHeadView getTopBar() {
        return topBar;
    }

    public String[] getDeviceIds() {
        return deviceIds;
    }

    public Activity getHostActivity() {
        return this;
    }

    /**
     * Power every light of the screen, as the device list does.
     */
    private void setPower(final boolean isOn) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                BleManager manager = BleManager.getInstance();
                for (String uniId : deviceIds) {
                    BLEPeripheralClient client = manager.getClient(uniId);
                    // Timer-class lights at version 3 or later get setTimerPower's IO2-and-power
                    // sequence. Every other light gets the plain power frame, which sendCommand
                    // skips if the light is not connected.
                    if (client != null && client.getClass() == BLEPeripheralClientTimer.class
                            && manager.getDeviceInfo(uniId).getVersion() >= 3) {
                        BleCommands.setTimerPower((BLEPeripheralClientTimer) client, isOn);
                    } else {
                        manager.sendCommand(uniId, ProtocolCodec.buildPowerCommand(isOn));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                dismissProgress();
                // The header shows the requested state whether or not each light accepted it.
                topBar.setShowPower(isOn);
            }
        }.execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return handleKeyDown(keyCode, event);
    }

    /**
     * Back closes the screen, except on the record tab, where the screen shows its exit menu.
     */
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back on TAB_RGB_RECORD, so the screen stays open there.
        if (keyCode == KeyEvent.KEYCODE_BACK && "TAB_RGB_RECORD".equals(getCurrentTabTag())) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void applyDeviceState(DeviceStateInfoBase state) {
        // This only stores the state; nothing here redraws the screen.
        deviceState = state;
    }

    public DeviceStateInfoBase getDeviceState() {
        return deviceState;
    }

    protected void sendDeviceState(String[] ids, int deviceType, int minDeviceVersion) {
    }

    protected void setActivityName(String name) {
        activityName = name;
    }

    public void setSoundPlaying(boolean playing) {
        soundPlaying = playing;
    }

    public boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, String reason, int requestCode, PermissionCallback callback) {
        // Only one callback and one reason are held, so a second request before the result
        // replaces the first.
        permissionCallback = callback;
        permissionReason = reason;
        requestPermissions(new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, which Android gives for a cancelled request, counts as denied.
        // The reason is shown as a long toast only in the denied case.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            Toast.makeText(this, permissionReason, Toast.LENGTH_LONG).show();
        }
        // The requestCode is not checked, and the callback is kept after use.
        if (permissionCallback != null) {
            permissionCallback.onPermissionResult(granted);
        }
    }
}
