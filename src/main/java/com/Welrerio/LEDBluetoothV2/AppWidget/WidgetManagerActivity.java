/*
 * Configuration screen for one widget: it picks the LED devices, by MAC, that the widget controls
 * and sets its display name. It starts a BLE scan, enabling Bluetooth first if needed, and
 * observes BleManager, so each notification rebuilds the list of non-zero-type devices. Rows
 * toggle MACs in selectedNames, and a one-shot timer later swaps the loading view for the list or
 * the empty text. Confirm prunes and caps the selection, saves it through WidgetStorage, stores
 * the name and pushes new RemoteViews. Cancel writes back the selection loaded at start.
 */
package com.Welrerio.LEDBluetoothV2.AppWidget;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.AppPreferences;
import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.Welrerio.LEDBluetoothV2.Data.WidgetStorage;
import com.Welrerio.LEDBluetoothV2.adapter.DeviceMultiSelectAdapter;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import smb.android.controls.SMBActivityBase;

/**
 * The configuration screen for the {@link ExampleAppWidgetProvider ExampleAppWidgetProvider} AppWidget.
 */
public class WidgetManagerActivity extends SMBActivityBase implements
        android.view.View.OnClickListener, Observer {

    private EditText renameEdit;
    private int appWidgetId;
    private TextView noDeviceText;
    private ListView deviceListView;
    private View loadingView;
    private TextView countOutText;
    private Timer loadingTimer;
    private DeviceMultiSelectAdapter deviceAdapter;
    WidgetManagerActivity self = this;
    // 选中的名字
    private ArrayList<String> selectedNames = new ArrayList<>();
    // 保存原来选中的名字
    private ArrayList<String> initialNames = new ArrayList<>();
    /**
     * Starts true and is set by refreshDeviceList; the loading-hide task reads it once to choose
     * between the list and the empty text.
     */
    private boolean noDevices = true;
    // 有设备，放置设备
    private ArrayList<LedDeviceInfo> devices = new ArrayList<>();
    /**
     * Holds the same MACs as devices but in scan order, unsorted. Confirm uses it to drop
     * selections that were not seen in the latest scan.
     */
    private ArrayList<String> deviceNames = new ArrayList<>();

    boolean loaded = false;

    /**
     * Orders devices by their MAC string, so the list order does not depend on the order in which
     * the scan reported them.
     */
    public class DeviceNameComparator implements Comparator {

        public int compareByMac(LedDeviceInfo lhs, LedDeviceInfo rhs) {
            return lhs.getMac().compareTo(rhs.getMac());
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByMac((LedDeviceInfo) lhs, (LedDeviceInfo) rhs);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra gives -1; with no extras at all, the id stays at its field default
            // of 0.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    -1);
        }

        // Because the result starts as RESULT_CANCELED, a host that launched this as the widget's
        // configuration step discards the widget unless Confirm later sets RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_widget_update);
        initViews();
        initBluetooth();
    }

    private void initViews() {
        renameEdit = (EditText) findViewById(R.id.activity_widget_update_tv_Rename);
        noDeviceText = (TextView) findViewById(R.id.activity_widget_update_tvNoDev);
        deviceListView = (ListView) findViewById(R.id.activity_widget_update_listView1);
        loadingView = findViewById(R.id.activity_widget_update_Layoutloadding);
        countOutText = (TextView) findViewById(R.id.activity_widget_update_tvCountOut);
        findViewById(R.id.activity_widget_update_btnCancel).setOnClickListener(self);
        findViewById(R.id.activity_widget_update_btnConfirm).setOnClickListener(self);
        renameEdit.setText(AppPreferences.getInstance().getWidgetName(
                appWidgetId));
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (devices.get(position) != null) {
                    // Tapping a row toggles its MAC: it is checked when not yet in selectedNames
                    // and unchecked when it already is.
                    boolean checked = !selectedNames.contains(devices.get(position).getMac());
                    setDeviceChecked(checked, position);
                }
            }
        });
    }

    private void initBluetooth() {

        final BluetoothManager manager = (BluetoothManager) this.getSystemService(BLUETOOTH_SERVICE);

        BluetoothAdapter bluetoothAdapter = manager.getAdapter();

        // When Bluetooth is off, the user is asked to enable it. Request code 2 is matched in
        // onActivityResult, which then does the same setup as the else branch.
        if (!bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 2);
        } else {
            BleManager.init(bluetoothAdapter, asActivity());
            BleManager.getInstance().startScan();
            // Each BleManager notification reaches update, which rebuilds the list from the
            // current scan results.
            BleManager.getInstance().addObserver(self);
            // 初始化的时候，显示历史记录
            selectedNames.clear();
            // The selection stored for this widget is preloaded so its rows appear checked, and
            // the copy below lets Cancel write it back.
            selectedNames.addAll(WidgetStorage.loadDeviceNames(appWidgetId, self));
            // 保存原始的选择
            initialNames.addAll(selectedNames);
            scheduleLoadingHide();
        }
    }

    private void refreshDeviceList() {
        // 刷新列表, 过滤出类型不为0的设备
        if (null == BleManager.getInstance())
            return;
        // Works on a copy of BleManager's device collection; devices of type 0 are left out of
        // both devices and deviceNames.
        ArrayList<LedDeviceInfo> dev = new ArrayList<>(
                BleManager.getInstance().getDevices());
        devices.clear();
        deviceNames.clear();
        for (LedDeviceInfo d : dev) {
            if (d.getType() == 0) {
                continue;
            }
            devices.add(d);
            deviceNames.add(d.getMac());
        }
        Collections.sort(devices, new DeviceNameComparator());
        if (devices.size() <= 0) {
            noDevices = true;
        } else {
            noDevices = false;
        }

        // 显示ListView,更新数据
        deviceAdapter = new DeviceMultiSelectAdapter(self, devices, this.selectedNames, new DeviceMultiSelectAdapter.OnItemCheckedListener() {
            @Override
            public void onItemChecked(int position, boolean checked) {
                setDeviceChecked(checked, position);
            }
        });
        deviceListView.setAdapter(deviceAdapter);
    }

    private void scheduleLoadingHide() {
        // The daemon timer fires once after 5500 ms. The choice uses noDevices at that moment, and
        // later refreshes do not switch between the list and the empty text.
        loadingTimer = new Timer(true);
        loadingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                        // 显示对应的View，根据是否存在的设备
                        if (noDevices) {
                            deviceListView.setVisibility(View.GONE);
                            noDeviceText.setVisibility(View.VISIBLE);
                        } else {
                            deviceListView.setVisibility(View.VISIBLE);
                            noDeviceText.setVisibility(View.GONE);
                        }
                        // Cancelling after the single run ends the timer's thread.
                        loadingTimer.cancel();
                    }
                });
            }
        }, 5500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.logDebug("StartActivity onActivityResult requestCode="
                + requestCode);
        if (requestCode == 2) {
            final BluetoothManager manager = (BluetoothManager) this
                    .getSystemService(BLUETOOTH_SERVICE);

            BluetoothAdapter bluetoothAdapter = manager.getAdapter();
            if (bluetoothAdapter.isEnabled()) {
                BleManager.init(bluetoothAdapter, asActivity());
                BleManager.getInstance().startScan();
                BleManager.getInstance().addObserver(self);
                // 初始化的时候，显示历史记录
                selectedNames.clear();
                selectedNames.addAll(WidgetStorage.loadDeviceNames(appWidgetId, self));
                // 保存原始的选择
                initialNames.addAll(selectedNames);
                scheduleLoadingHide();
            } else {
                // If the user declined to enable Bluetooth, the screen closes with the
                // RESULT_CANCELED set in onCreate.
                self.finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_widget_update_btnConfirm:
                // Drops selected MACs missing from the latest scan; i-- re-checks the index that
                // the next element moved into. Example: selected [A,B,C] with deviceNames [A,C]: B
                // is removed at i=1, i returns to 0, then the loop advances to 1 and checks C.
                for (int i = 0; i < selectedNames.size(); i++) {
                    if (!deviceNames.contains(selectedNames.get(i))) {
                        selectedNames.remove(i);
                        i--;
                    }
                }
                // More than four selections shows the warning and keeps the screen open without
                // saving. The pruning above has already been applied to selectedNames.
                if (selectedNames.size() > 4) {
                    countOutText.setVisibility(View.VISIBLE);
                    break;
                }
                // 先删除设置，再添加设置
                WidgetStorage.clearWidgetDevices(appWidgetId, self);
                WidgetStorage.saveWidgetNames(appWidgetId, selectedNames, self);
                // updateAppWidget receives a complete RemoteViews, so it is rebuilt with the same
                // three button actions that ExampleAppWidgetProvider.onUpdate sets.
                RemoteViews views = new RemoteViews(self.getPackageName(),
                        R.layout.widget_layout_main);
                views.setOnClickPendingIntent(R.id.widget_layout_main_btnOff,
                        ExampleAppWidgetProvider.getActionPendingIntent(self, "action.widget.PowerOff",
                                appWidgetId));
                views.setOnClickPendingIntent(R.id.widget_layout_main_btnOn,
                        ExampleAppWidgetProvider.getActionPendingIntent(self, "action.widget.PowerOn",
                                appWidgetId));
                views.setOnClickPendingIntent(R.id.widget_layout_main_btnSet,
                        ExampleAppWidgetProvider.getConfigPendingIntent(self, appWidgetId));
                String newname = renameEdit.getText().toString();
                // Empty input neither changes the stored name nor sets the label.
                if (!newname.equals("")) {
                    views.setTextViewText(R.id.widget_layout_main_tvName, newname);
                    AppPreferences.getInstance().setWidgetName(appWidgetId, newname);
                }
                AppWidgetManager.getInstance(self).updateAppWidget(
                        appWidgetId, views);

                // Returning RESULT_OK with the widget id tells the host that configuration
                // finished and the widget should be kept.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                self.finish();
                break;
            case R.id.activity_widget_update_btnCancel:
                // 恢复初始的时候的
                if (initialNames.size() > 0) {
                    WidgetStorage.clearWidgetDevices(appWidgetId, self);
                    WidgetStorage.saveWidgetNames(appWidgetId, initialNames, self);
                    initialNames.clear();
                }
                finish();
            default:
                break;
        }
    }

    private void setDeviceChecked(boolean checked, int position) {
        // Only the selection list changes here; the over-limit warning is shown solely by Confirm,
        // and removing a MAC hides it again once four or fewer remain.
        if (checked) {
            selectedNames.add(devices.get(position).getMac());
        } else {
            selectedNames.remove(devices.get(position).getMac());
            if (selectedNames.size() <= 4) {
                countOutText.setVisibility(View.GONE);
            }
        }
        deviceAdapter.notifyDataSetChanged();
        // The shared adapter is re-attached after notifying, so the list redraws from the updated
        // selectedNames.
        deviceListView.setAdapter(deviceAdapter);
    }

    @Override
    protected void onDestroy() {
        // Removing the observer stops BleManager from calling refreshDeviceList on a finished
        // screen. Cancelling the timer keeps its hide task from touching views after destroy.
        if (null != BleManager.getInstance()) {
            BleManager.getInstance().deleteObserver(this);
        }
        if (loadingTimer != null) loadingTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Observer callback from BleManager; it rebuilds the whole list from the current device
        // set.
        refreshDeviceList();
    }


}
