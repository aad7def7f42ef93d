/*
 * Lists the Bluetooth LED devices known to the shared BleManager, arranged into saved groups. From
 * the list the user can scan, switch devices on or off, open control screens, and edit names and
 * group membership. The activity observes the BleManager singleton, and each notification calls
 * refreshList. refreshList copies and sorts the device list, has DeviceGroupHelper group it, and
 * builds a new DeviceListAdapter whose listener sends taps back to the menu, power and open
 * methods here. BleManager must exist before refreshList runs, so onCreate either subscribes to an
 * existing instance or starts a scan that initializes one. Hardware work runs in AsyncTasks
 * between showProgress and dismissProgress, and results are judged by their OperationResult code,
 * where 200 is treated as success.
 */
package com.Welrerio.LEDBluetoothV2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroupHelper;
import com.Welrerio.LEDBluetoothV2.Data.GroupDetail;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheet;
import com.Welrerio.LEDBluetoothV2.adapter.DeviceListAdapter;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import smb.android.controls.SMBActivityBase;
import smb.bytes.TimeFormatter;

/**
 * Implements Observer so that BleManager, a java.util.Observable, can call update when it
 * notifies. The subscription is added in onCreate, onNewIntent and startScan, and removed in
 * startScan and onDestroy.
 */
public class DeviceListActivity extends SMBActivityBase implements Observer {

    /**
     * Holds the outer instance so the many anonymous listeners, action sheets and AsyncTasks below
     * can reach this activity's private methods and dialogs.
     */
    DeviceListActivity activity = this;
    /**
     * Passed to the help screen as the boolean extra "update".
     */
    private boolean needUpdate = false;


    LinearLayout rootLayout;
    ExpandableListView deviceListView;
    ImageButton helpButton, scanButton;
    ProgressBar scanProgress;
    TextView titleView, scanInfoView, emptyView;
    Button allOnButton, allOffButton, addGroupButton;

    /**
     * Both are replaced rather than mutated by refreshList and clearList. The index of each entry
     * in groups is also its group position in the ExpandableListView, which the expand loop and
     * moveToGroup rely on.
     */
    DeviceListAdapter adapter;
    ArrayList<GroupDetail> groups;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicelist);
        LogUtil.logDebug("DeviceListActivity onCreate");

        initViews();

        // If BleManager is already initialized, the activity subscribes and builds the list from
        // its current devices. Otherwise startScan initializes it, because refreshList calls
        // BleManager.getInstance() without a null check.
        BleManager manager = BleManager.getInstance();
        if (manager != null) {
            manager.addObserver(this);
            refreshList();
        }
        else
            startScan();
    }



    /**
     * Unsubscribes from the singleton so later notifications do not call refreshList on a
     * destroyed activity. The null check covers a BleManager that was never initialized.
     */
    protected void onDestroy() {
        if (BleManager.getInstance() != null)
            BleManager.getInstance().deleteObserver(this);
        LogUtil.logDebug("DeviceListActivity onDestroy");
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back stops any running scan before finishing the activity, and the key event is still
        // passed on to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BleManager manager = BleManager.getInstance();
            if (manager != null)
                manager.stopScan();
            activity.finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.logDebug("===========DeviceListActivity.onNewIntent");
        // Only the "FromStartActivity" action, compared case-insensitively, resubscribes and
        // rebuilds the list. java.util.Observable.addObserver skips an observer that is already
        // registered, so repeating it does not double the update calls.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase("FromStartActivity")) {
                LogUtil.logDebug("===========DeviceListActivity.onNewIntent  NewIntentAction_FromStartActivity");
                BleManager manager = BleManager.getInstance();
                if (manager != null) {
                    manager.addObserver(this);

                    refreshList();
                }
            }
        }
        super.onNewIntent(intent);
    }



    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        LogUtil.logDebug("onStoponStoponStoponStop");
        super.onStop();
    }

    /**
     * Runs for each notifyObservers call from BleManager and rebuilds the whole list and adapter
     * instead of patching rows.
     */
    @Override
    public void update(Observable observable, Object data) {
        refreshList();
    }


    /**
     * Orders devices by type, highest first, then by MAC within the same type. Example:
     * compareDevices(a 0x15 device, a 0x22 device) returns 0x22 - 0x15 = 13, which is positive, so
     * the 0x22 device sorts first. Two 0x15 devices fall back to comparing their MACs.
     */
    public class DeviceComparator implements Comparator {
        public int compareDevices(LedDeviceInfo x, LedDeviceInfo y) {
            if (x.getType() == y.getType())
                return x.getMac().compareTo(y.getMac());
            else
                return y.getType() - x.getType();
        }

        /**
         * Raw Comparator bridge; the casts hold because refreshList sorts only an
         * ArrayList<LedDeviceInfo>.
         */
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareDevices((LedDeviceInfo) lhs, (LedDeviceInfo) rhs);
        }

    }

    /**
     * Looks up every view and wires each button. The group-click listener reads the adapter field
     * when tapped, so it depends on refreshList or clearList having set adapter, which onCreate's
     * paths do.
     */
    private void initViews() {

        rootLayout = (LinearLayout) findViewById(R.id.activity_devicelist_layoutRoot);

        deviceListView = (ExpandableListView) findViewById(R.id.activity_devicelist_lstDevice);

        helpButton = (ImageButton) findViewById(R.id.activity_devicelist_btnHelp);

        scanButton = (ImageButton) findViewById(R.id.activity_devicelist_btn_Scan);
        scanProgress = (ProgressBar) findViewById(R.id.activity_devicelist_progBarScanning);

        titleView = (TextView) findViewById(R.id.activity_devicelist_tvTitle);
        scanInfoView = (TextView) findViewById(R.id.activity_devicelist_tvScanInfo);
        emptyView = (TextView) findViewById(R.id.activity_devicelist_tvempty);

        allOnButton = (Button) findViewById(R.id.activity_devicelist_btnAllON);
        allOffButton = (Button) findViewById(R.id.activity_devicelist_btnAllOFF);
        addGroupButton = (Button) findViewById(R.id.activity_devicelist_btnAddGroup);

        // On API 23 and later the empty-list text is set from the string resource at runtime; on
        // older versions whatever the layout defines stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            emptyView.setText(getString(R.string.device_list_no_device));


        // The list hides itself and shows emptyView whenever the adapter has no groups, which is
        // how an empty refreshList or clearList result appears.
        deviceListView.setEmptyView(emptyView);

        scanProgress.setVisibility(View.INVISIBLE);
        scanInfoView.setVisibility(View.INVISIBLE);
        scanButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startScan();
                    }
                });

        helpButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, HelpActivityForInnolight.class);
                intent.putExtra("update", needUpdate);
                activity.startActivity(intent);
            }
        });

        deviceListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView listView, View view, int position, long id) {
                // Records the toggle in the adapter. Returning false leaves the click unconsumed,
                // so ExpandableListView still performs its default expand or collapse.
                adapter.toggleGroup(position);
                return false;
            }
        });


        allOnButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               setAllPower(true);
                                           }
                                       }
        );
        allOffButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                setAllPower(false);
                                            }
                                        }
        );

        addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptNewGroup();
            }
        });


    }

    /**
     * Checks a newly found device before it is named and saved: it connects, queries the device
     * state, then reads the device clock and compares it with 2000-01-01 00:00:00. compute runs in
     * doInBackground and handleResult shows the outcome on the UI thread. Besides the state
     * query's own result, compute produces code 99 when no connection could be made, 98 when the
     * state query fails and 97 when the clock cannot be read.
     */
    private void checkDeviceClock(final LedDeviceInfo device) {

        showProgress(getString(R.string.txt_Loading));

        new AsyncTask<Void, Void, OperationResult<DeviceStateInfoBase>>() {

            // Written by compute on the background thread and read by handleResult afterwards.
            // When it is false, the repower dialog replaces every other outcome, even a successful
            // one.
            boolean timeWithinLimit = true;

            protected OperationResult<DeviceStateInfoBase> compute(Void... params) {
                OperationResult<DeviceStateInfoBase> stateResult;
                OperationResult<DeviceStateInfoBase> result;

                // The client is fetched even when connecting failed, but it is used only in the
                // success branch.
                boolean isOK = BleManager.getInstance().connectDevice(device.getMac());

                BLEPeripheralClient client = BleManager.getInstance().getClient(device.getMac());

                if (!isOK) {
                    result = new OperationResult<DeviceStateInfoBase>(99, "Unable to create Bluetooth connection");
                } else {
                    try {
                        // Short pauses after connecting and after the state query space out the
                        // commands sent to the device. An interruption is ignored and the flow
                        // simply continues.
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                    }

                    // Any code other than 200 from the state query becomes code 98, whose alert
                    // asks the user to reset the device and try again.
                    stateResult = BleCommands.queryState(client, 5000);
                    if (stateResult.getCode() == 200) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ex) {
                        }

                        Date deviceDate;
                        Date defDate;

                        // Uses an exact class comparison rather than instanceof, so a subclass of
                        // BLEPeripheralClientTimer would take the plain queryTime branch. Both
                        // branches use the same reference date and differ only in the query call
                        // and the failure message.
                        if (client.getClass() == BLEPeripheralClientTimer.class) {

                            defDate = TimeFormatter.parse("2000-01-01 00:00:00");
                            OperationResult<Calendar> t = BleCommands.queryTimerTime((BLEPeripheralClientTimer) client);
                            // Returning 97 early leaves timeWithinLimit true, so handleResult
                            // reaches its last branch and shows this message.
                            if (t.getCode() != 200)
                                return new OperationResult<DeviceStateInfoBase>(97, activity.getString(R.string.str_notLoadTime));
                            deviceDate = t.getData().getTime();
                        } else {
                            defDate = TimeFormatter.parse("2000-01-01 00:00:00");
                            OperationResult<Calendar> t = BleCommands.queryTime(client);
                            if (t.getCode() != 200)
                                return new OperationResult<DeviceStateInfoBase>(97, activity.getString(R.string.str_notLoadTimeTry));
                            deviceDate = t.getData().getTime();
                        }

                        LogUtil.logDebug("defDate:" + TimeFormatter.format(defDate));
                        LogUtil.logDebug("deviceDate:" + TimeFormatter.format(deviceDate));

                        // a device clock more than two minutes past the default date was not freshly powered on
                        if (((deviceDate.getTime() - defDate.getTime()) > 120000)) {
                            // Example: a clock reading 2000-01-01 00:01:30 is 90000 ms past the
                            // reference, within the 120000 ms limit, so naming goes ahead. A
                            // reading of 00:03:00 gives 180000 ms and forces the repower dialog. A
                            // clock earlier than the reference gives a negative difference and
                            // also passes.
                            timeWithinLimit = false;
                        }
                        // On success the state result, not the time result, is handed on, because
                        // naming needs the device type and version it carries.
                        result = stateResult;
                    } else {
                        result = new OperationResult<DeviceStateInfoBase>(98, getString(R.string.LIST_Add_reset_try_again_loadType));
                    }
                }
                return result;
            }

            protected void handleResult(OperationResult<DeviceStateInfoBase> result) {

                // The progress dialog opened by checkDeviceClock is dismissed first on every path.
                asActivity().dismissProgress();

                if (!timeWithinLimit) {

                    // The dialog listener does nothing, so after the user acknowledges, the device
                    // stays unnamed and unsaved until it is checked again.
                    activity.showAcknowledgeDialog(
                            getString(R.string.LIST_repower_ON_1minutes_Title),
                            getString(R.string.LIST_repower_ON_1minutes_Note),
                            new BooleanListener() {
                                @Override
                                public void onResult(boolean isConfirmed) {

                                }
                            });
                } else {
                    if (result.getCode() == 200) {
                        // A reported device type of 0 gets the not-matching alert. Any other type
                        // goes on to nameNewDevice, together with the state that supplies type and
                        // version.
                        if (result.getData().getDeviceType() == 0)
                            activity.showAlert(
                                    getString(R.string.LIST_Add_device_failed_Title),
                                    getString(R.string.LIST_not_match_Note));
                        else {
                            nameNewDevice(result.getData(), device);
                        }
                    } else if (result.getCode() == 98)
                        activity.showAlert(
                                getString(R.string.LIST_Add_device_failed_Title),
                                getString(R.string.LIST_Add_reset_try_again_loadType));
                    else if (result.getCode() == 99)
                        activity.showAlert(
                                getString(R.string.LIST_Add_device_failed_Title),
                                getString(R.string.LIST_Add_reset_try_again_connection));
                    else
                        activity.showAlert(
                                getString(R.string.LIST_Add_device_failed_Title),
                                result.getMessage());
                    // Calls AsyncTask's own onPostExecute rather than the override below, so
                    // handleResult is not entered again.
                    super.onPostExecute(result);
                }
            }

            @Override
            protected OperationResult<DeviceStateInfoBase> doInBackground(Void... params) {
                return compute(params);
            }

            @Override
            protected void onPostExecute(OperationResult<DeviceStateInfoBase> result) {
                handleResult(result);
            }
        }.execute();


    }

    /**
     * Empties the previous list in place, which also empties what the old adapter shows. It then
     * installs a fresh empty list and an adapter without a listener, so the view shows emptyView
     * until the next refreshList.
     */
    private void clearList() {

        if (groups != null)
            groups.clear();
        groups = new ArrayList<>();
        adapter = new DeviceListAdapter(asActivity(), groups);
        deviceListView.setAdapter(adapter);
    }





    /**
     * Restarts discovery. Unsubscribing first keeps update from rebuilding the list while it is
     * cleared and the old scan stops, and the subscription returns only after the new scan has
     * started. The 100 ms postDelayed runs the restart later on the calling thread's message queue
     * instead of inside the current click or onCreate call.
     */
    private void startScan() {


        BleManager manager = BleManager.getInstance();
        if (manager != null) {
            manager.deleteObserver(activity);
            manager.stopScan();
        }



        clearList();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

                // With no Bluetooth adapter the user is told, and the activity finishes when the
                // dialog is answered, whatever the answer.
                if (bluetoothAdapter == null) {
                    activity.showAcknowledgeDialog(
                            "Bluetooth4.0 not supported.",
                            "Can find Bluetooth 4.0 Adapter,Please use other Bluetooth 4.0 phones.",
                            new BooleanListener() {
                                @Override
                                public void onResult(boolean isConfirmed) {
                                    activity.finish();
                                }
                            }
                    );

                } else {
                    // BleManager.init runs with the system adapter on every scan; onCreate relies
                    // on this path when getInstance returned null.
                    BleManager.init(bluetoothAdapter, asActivity());
                    BleManager manager = BleManager.getInstance();
                    if (manager != null) {
                        manager.startScan();
                        manager.addObserver(activity);
                    }
                }
            }
        }, 100L);

    }

    /**
     * Switches every listed device on or off without reporting any result per device, and
     * dismisses the progress once the loop ends. connectDevices runs once on the UI thread before
     * the progress appears and again in the background, where the commands are sent.
     */
    private void setPowerForDevices(final ArrayList<String> uniIds, final boolean power) {

        BleManager.getInstance().connectDevices(uniIds);

        showProgress(getString(R.string.txt_Loading));

        new AsyncTask<Void, Void, Void>() {
            protected Void runInBackground(Void... voids) {
                BleManager manager = BleManager.getInstance();
                manager.connectDevices(uniIds);

                for (String uniId : uniIds) {
                    BLEPeripheralClient client = manager.getClient(uniId);
                    // A BLEPeripheralClientTimer client with version 3 or higher gets the timer's
                    // own power command. Older timer devices, other client classes and a null
                    // client all get the ProtocolCodec power command through manager.sendCommand.
                    if (client != null && client.getClass() == BLEPeripheralClientTimer.class) {
                        LedDeviceInfo deviceInfo = manager.getDeviceInfo(uniId);
                        if (deviceInfo.getVersion() >= 3) {
                            if (client != null)
                                BleCommands.setTimerPower((BLEPeripheralClientTimer) client, power);
                        } else {
                            manager.sendCommand(uniId, ProtocolCodec.buildPowerCommand(power));
                        }
                    } else {
                        manager.sendCommand(uniId, ProtocolCodec.buildPowerCommand(power));
                    }
                }
                return null;
            }

            protected void handleResult(Void result) {

                asActivity().dismissProgress();

                super.onPostExecute(null);
            }

            @Override
            protected Void doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                handleResult(result);
            }

        }.execute();

    }

    /**
     * Asks for a name, prefilled with the mesh name. A null or empty entry shows a toast and
     * reopens the same dialog, so the device is saved only after a non-empty name. Type and
     * version are copied from the queried state before DeviceGroupHelper saves the device.
     */
    private void nameNewDevice(final DeviceStateInfoBase state, final LedDeviceInfo info) {
        String defaultName = info.getMeshName();


        activity.showInputDialog(
                getString(R.string.LIST_Add_new_Device_Title),
                getString(R.string.LIST_Add_new_Device_Note),
                defaultName,
                new StringInputListener() {
                    @Override
                    public void onInput(String text) {
                        if (text == null || text.equalsIgnoreCase("")) {
                            Toast.makeText(activity, getString(R.string.LIST_Type_Device_rename_mustInput), Toast.LENGTH_LONG).show();
                            activity.nameNewDevice(state, info);
                            return;
                        }

                        info.setName(text);
                        info.setType(state.getDeviceType());
                        info.setVersion(state.getVersion());

                        DeviceGroupHelper.saveDevice(info, activity);

                        // Redraws the current rows without regrouping them.
                        activity.adapter.notifyDataSetChanged();
                    }
                });


    }

    /**
     * Compares the device only with the group's first member, so the group must not be empty;
     * moveToGroup checks size > 0 first. Types 0x15 and 0x34 count as one family, so a 0x34 device
     * matches a group starting with 0x15 and the reverse. Every other type must match exactly: a
     * 0x22 device is refused by a group whose first member is 0x32.
     */
    private boolean isSameTypeAsGroup(GroupDetail group, LedDeviceInfo device) {
        LedDeviceInfo sample = group.getDevices().get(0);
        // types 0x15 and 0x34 may share a group
        if (device.getType() == 0x15 || device.getType() == 0x34) {
            if (sample.getType() == 0x15 || sample.getType() == 0x34)
                return true;
            else
                return false;
        } else {
            if (sample.getType() == device.getType())
                return true;
            else
                return false;
        }
    }

    /**
     * For types 0x15 and 0x34, returns true as soon as any member differs from the device in type
     * or in version. It returns false when every member has the same type and version, or when the
     * group is empty, and false for all other types. Example: a 0x15 version 2 device against a
     * group holding one 0x15 version 3 device returns true.
     */
    private boolean canAddToGroup(GroupDetail group, LedDeviceInfo device) {
        if (device.getType() == 0x34 || device.getType() == 0x15) {
            for (LedDeviceInfo d : group.getDevices()) {
                if (device.getType() != d.getType()) {
                    return true;
                } else if (d.getVersion() == device.getVersion()) {
                } else {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Creates a group from the entered name, which is passed on as typed, even when empty, and
     * puts the device in it at once. The group ID is set on the device in memory,
     * saveDeviceWithLimit then persists it with the new group's current MAC list, and the list is
     * rebuilt.
     */
    private void createGroup(final LedDeviceInfo device) {

        activity.showInputDialog(
                getString(R.string.LIST_Add_Group),
                getString(R.string.LIST_Group_name),
                "",

                new StringInputListener() {
                    @Override
                    public void onInput(String text) {
                        GroupDetail group = DeviceGroupHelper.createGroup(text, activity);
                        String uniId = group.getUniId();

                        device.setGroupUniID(uniId);

                        DeviceGroupHelper.saveDeviceWithLimit(device,
                                group.getDeviceMacs(),
                                uniId,
                                activity);
                        activity.refreshList();
                    }
                });
    }

    /**
     * Offers only visible groups. Each item's value is the group's index in groups and its payload
     * is the group itself, which onItemSelected reads.
     */
    private void moveToGroup(final LedDeviceInfo device) {
        ArrayList<NamedValue> actions = new ArrayList<>();
        for (GroupDetail g : groups) {
            if (g.isVisible()) {
                int groupIndex = groups.indexOf(g);
                actions.add(new NamedValue(groupIndex, g.getName(), g));
            }
        }

        ActionSheet actionSheet = new ActionSheet(activity) {


            @Override
            public void onItemSelected(int index, NamedValue item) {
                final GroupDetail group = (GroupDetail) item.payload;
                String uniId = group.getUniId();
                // An empty group skips every check below and accepts any device.
                if (group.getDevices().size() > 0) {
                    LedDeviceInfo sample = group.getDevices().get(0);

                    // A group of 4 or more devices is full. The alert text gets the group name and
                    // the number 4 substituted for its placeholders, and the move is cancelled.
                    if (group.getDevices().size() >= 4) {
                        String msg = getString(R.string.LIST_AddGroup_MaxCount_Note)
                                .replace("{GroupName}", group.getName())
                                .replace("{Count}", String.valueOf(4));
                        asActivity().showAlert(getString(R.string.LIST_Operation_failed), msg);
                        return;

                    }

                    // Refused when the device's type family differs from the first member's,
                    // because openGroup drives the whole group with that member's type.
                    if (!isSameTypeAsGroup(group, device)) {
                        String msg = getString(R.string.LIST_Cannot_add_to_group_Title)
                                .replace("{GroupName}", group.getName());
                        asActivity().showAlert(getString(R.string.LIST_Cannot_add_to_group), msg);
                        return;
                    }

                    if (canAddToGroup(group, device)) {

                    }

                }

                // Changes the device in memory, persists it with the target group's MAC list, then
                // rebuilds the groups through refreshList.
                device.setGroupUniID(uniId);

                DeviceGroupHelper.saveDeviceWithLimit(device,
                        group.getDeviceMacs(),
                        uniId,
                        activity
                );

                refreshList();
            }
        };

        actionSheet.setItems(actions);
        actionSheet.show(rootLayout);
    }

    /**
     * Uses the same retry rule as nameNewDevice: an empty name shows a toast and reopens the
     * dialog. The name is saved through DeviceGroupHelper before the object in memory changes and
     * the rows are redrawn.
     */
    private void renameDevice(final LedDeviceInfo device) {
        activity.showInputDialog(
                getString(R.string.LIST_Device_rename),
                getString(R.string.LIST_Type_Device_rename),
                device.getName(),
                new StringInputListener() {
                    @Override
                    public void onInput(String text) {

                        if (text == null || text.equalsIgnoreCase("")) {
                            Toast.makeText(activity, getString(R.string.LIST_Type_Device_rename_mustInput), Toast.LENGTH_LONG).show();
                            activity.renameDevice(device);
                            return;
                        }

                        DeviceGroupHelper.setDeviceName(device, text, activity);
                        device.setName(text);

                        activity.adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Reopens itself on an empty name. refreshList installs a new adapter, so the
     * notifyDataSetChanged that follows acts on that new adapter.
     */
    private void renameGroup(final GroupDetail group) {
        activity.showInputDialog(
                getString(R.string.LIST_Rename_group_Title),
                getString(R.string.LIST_Rename_group_Note),
                group.getName(),
                new StringInputListener() {
                    @Override
                    public void onInput(String text) {
                        if (text == null || text.equalsIgnoreCase("")) {
                            Toast.makeText(activity, R.string.LIST_groupName_mustInput, Toast.LENGTH_LONG).show();
                            activity.renameGroup(group);
                            return;
                        }

                        DeviceGroupHelper.renameGroup(group, text, activity);
                        activity.refreshList();
                        activity.adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Treats both a null and an empty group ID as ungrouped. This matches the two ways membership
     * is cleared: removing one device sets null, while deleting its group sets "". The action is
     * chosen by each item's value, not its position in the sheet.
     */
    private void showDeviceMenu(final LedDeviceInfo device) {

        if ((device.getGroupUniID() == null) || (device.getGroupUniID().equalsIgnoreCase(""))) {

            ArrayList<NamedValue> actions = new ArrayList<>();
            actions.add(new NamedValue(1, getString(R.string.LIST_Add_To_Group)));
            actions.add(new NamedValue(2, getString(R.string.txt_Rename)));

            ActionSheet actionSheet = new ActionSheet(activity) {

                @Override
                public void onItemSelected(int index, NamedValue item) {

                    if (item.value == 1) {
                        // When groups is null or has exactly one entry, adding to a group goes
                        // straight to creating one; otherwise the user picks an existing group.
                        if ((groups == null) || (groups.size() == 1)) {
                            createGroup(device);
                        } else {
                            moveToGroup(device);
                        }
                    } else if (item.value == 2) {
                        renameDevice(device);
                    }
                }
            };

            actionSheet.setItems(actions);
            actionSheet.show(rootLayout);
        } else {

            ArrayList<NamedValue> actions = new ArrayList<>();
            actions.add(new NamedValue(1, getString(R.string.LIST_DeleteFrom_Group)));
            actions.add(new NamedValue(2, getString(R.string.LIST_Move_Group)));
            actions.add(new NamedValue(3, getString(R.string.txt_Rename)));

            ActionSheet actionSheet = new ActionSheet(activity) {

                @Override
                public void onItemSelected(int index, NamedValue item) {
                    if (item.value == 1) {
                        // Clears the ID in memory and the stored group record for this MAC, then
                        // rebuilds the list.
                        device.setGroupUniID(null);
                        DeviceGroupHelper.clearRecordGroup(device.getMac(), activity);
                        refreshList();
                    } else if (item.value == 2) {
                        moveToGroup(device);
                    } else if (item.value == 3) {
                        renameDevice(device);
                    }
                }
            };

            actionSheet.setItems(actions);
            actionSheet.show(rootLayout);



        }
    }

    /**
     * Deleting a group first detaches each member in memory by blanking its group ID, then removes
     * the group record and rebuilds the list.
     */
    private void showGroupMenu(final GroupDetail group) {

        ArrayList<NamedValue> actions = new ArrayList<>();
        actions.add(new NamedValue(1, getString(R.string.LIST_Delete_Group)));
        actions.add(new NamedValue(2, getString(R.string.txt_Rename)));

        ActionSheet actionSheet = new ActionSheet(activity) {

            @Override
            public void onItemSelected(int index, NamedValue item) {
                if (item.value == 1) {
                    for (LedDeviceInfo d : group.getDevices()) {
                        d.setGroupUniID("");
                    }
                    DeviceGroupHelper.deleteGroup(group.getUniId(), activity);
                    activity.refreshList();
                } else if (item.value == 2) {
                    renameGroup(group);
                }
            }
        };

        actionSheet.setItems(actions);
        actionSheet.show(rootLayout);

    }


    /**
     * Creates a group with the entered name as typed, with no empty-name check, and rebuilds the
     * list to show it.
     */
    private void promptNewGroup() {
        showInputDialog(
                getString(R.string.LIST_Add_Group),
                getString(R.string.LIST_Group_name),
                "",
                new StringInputListener() {
                    @Override
                    public void onInput(String text) {
                        DeviceGroupHelper.createGroup(text, activity);

                        activity.refreshList();
                    }
                }
        );
    }

    /**
     * Connects to every member before opening one control screen for all of them. The screen is
     * chosen by the first member's type, which is why moveToGroup keeps members to one type
     * family.
     */
    private void openGroup(final GroupDetail group) {

        // An empty group has no first member to take a type from, so it stops here with an alert.
        if (group.getDevices().size() <= 0) {

            asActivity().showAlert(getString(R.string.LIST_No_devices), getString(R.string.LIST_No_devices_Note));
            return;

        }

        final ArrayList<String> uniIds = group.getDeviceMacs();

        // connectDevices is called here on the UI thread and again in the background, and only the
        // background call's return value decides the result.
        BleManager.getInstance().connectDevices(uniIds);

        showProgress(getString(R.string.txt_Loading));

        new AsyncTask<Void, Void, OperationResult<Boolean>>() {
            protected OperationResult<Boolean> runInBackground(Void... voids) {

                OperationResult<Boolean> result;

                BleManager manager = BleManager.getInstance();
                boolean isOK = manager.connectDevices(uniIds);
                if (isOK) {
                    result = new OperationResult<Boolean>();
                    result.setData(true);
                } else {
                    result = new OperationResult<Boolean>();
                }

                return result;
            }

            protected void handleResult(OperationResult<Boolean> result) {
                asActivity().dismissProgress();

                // On code 200 the screen receives every member's MAC and the first member's type;
                // any other code shows the connection-failure alert.
                if (result.getCode() == 200) {


                    LedDeviceInfo sample = group.getDevices().get(0);
                    openDeviceScreen(group.getName(), uniIds, sample.getType());
                } else {
                    activity.showAlert(
                            getString(R.string.LIST_Connecting_failed),
                            getString(R.string.LIST_Connecting_failed_Note));
                }
                super.onPostExecute(result);
            }

            protected OperationResult<Boolean> doInBackground(Void... params) {
                return runInBackground(params);
            }

            protected void onPostExecute(OperationResult<Boolean> result) {
                handleResult(result);
            }
        }.execute();
    }

    /**
     * Single-device form of openGroup: it connects to this one MAC in the background and, on code
     * 200, opens the screen for the device's own type with a one-element ID list.
     */
    private void openDevice(final LedDeviceInfo device) {

        showProgress(getString(R.string.txt_Loading));

        new AsyncTask<Void, Void, OperationResult<Boolean>>() {
            protected OperationResult<Boolean> runInBackground(Void... voids) {

                OperationResult<Boolean> result;

                BleManager manager = BleManager.getInstance();
                boolean isOK = manager.connectDevice(device.getMac());

                if (isOK) {
                    result = new OperationResult<Boolean>();
                    result.setData(true);
                } else {
                    result = new OperationResult<Boolean>();
                }

                return result;
            }

            protected void handleResult(OperationResult<Boolean> result) {

                asActivity().dismissProgress();

                if (result.getCode() == 200) {
                    ArrayList<String> uniIds = new ArrayList<>();
                    uniIds.add(device.getMac());

                    openDeviceScreen(device.getName(), uniIds, device.getType());
                } else {
                    activity.showAlert(
                            getString(R.string.LIST_Connecting_failed),
                            getString(R.string.LIST_Connecting_failed_Note));

                }
                super.onPostExecute(result);
            }

            protected OperationResult<Boolean> doInBackground(Void... params) {
                return runInBackground(params);
            }

            protected void onPostExecute(OperationResult<Boolean> result) {
                handleResult(result);
            }

        }.execute();


    }

    /**
     * Handles a plain tap on a device row by switching it on. A missing client or a failed connect
     * leaves a bare OperationResult. The command follows setPowerForDevices: timer clients of
     * version 3 or higher use powerOnTimer, while older timer clients and all other clients use
     * powerOn. Only the non-timer path waits 200 ms before sending.
     */
    private void powerOnDevice(final String uniId) {

        final ArrayList<String> uniIds = new ArrayList<String>();
        uniIds.add(uniId);

        BleManager.getInstance().connectDevices(uniIds);

        showProgress(getString(R.string.txt_Loading));

        new AsyncTask<Void, Void, OperationResult<Boolean>>() {

            protected OperationResult<Boolean> runInBackground(Void... params) {
                OperationResult<Boolean> result;

                BleManager manager = BleManager.getInstance();
                BLEPeripheralClient client = manager.getClient(uniId);

                if (client == null)
                    result = new OperationResult<Boolean>();
                else {


                    boolean isOK = manager.connectDevices(uniIds);
                    if (!isOK)
                        result = new OperationResult<Boolean>();
                    else {

                        LedDeviceInfo deviceInfo = manager.getDeviceInfo(uniId);

                        if (client.getClass() == BLEPeripheralClientTimer.class) {
                            if (deviceInfo.getVersion() >= 3) {
                                result = BleCommands.powerOnTimer((BLEPeripheralClientTimer) client);
                            } else {
                                result = BleCommands.powerOn(client);
                            }
                        } else {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException exception) {

                            }
                            result = BleCommands.powerOn(client);
                        }
                    }
                }

                return result;
            }

            protected void handleResult(OperationResult<Boolean> result) {

                asActivity().dismissProgress();

                // A failure is only logged and shown as a toast; nothing is retried.
                if (result.getCode() != 200) {
                    LogUtil.logDebug("SendPowerOnAnsy failed:" + result.getMessage());
                    Toast.makeText(asActivity(), getString(R.string.LIST_Turn_Failed_Try), Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(result);
            }


            protected OperationResult<Boolean> doInBackground(Void... params) {
                return runInBackground(params);
            }

            protected void onPostExecute(OperationResult<Boolean> result) {
                handleResult(result);
            }


        }.execute();
    }

    /**
     * Maps a device type to the control screen that handles it and passes three extras: the MAC
     * list as DeviceUniIDs, the Title and the DeviceType. Example: 0x34 and 0x15 both open
     * TabRGBWActivity, while 0x22 opens TabCCT_BulbActivity. A type that matches no branch opens
     * nothing and shows no message.
     */
    private void openDeviceScreen(String title, ArrayList<String> uniIds, int deviceType) {
        LogUtil.logDebug("deviceType = " + deviceType);

        if (deviceType == 0x14 || deviceType == 0x15 || deviceType == 0x34
                || deviceType == 0x16 || deviceType == 0x24 || deviceType == 0x44) {
            Intent intent = new Intent(asActivity(), TabRGBWActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
            asActivity().startActivity(intent);
        } else if (deviceType == 2 || deviceType == 0x12) {
            Intent intent = new Intent(asActivity(), TabCCT_ALLActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
            asActivity().startActivity(intent);
        } else if (deviceType == 0x22 || deviceType == 0x32) {
            Intent intent = new Intent(asActivity(), TabCCT_BulbActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
            asActivity().startActivity(intent);
        } else if (deviceType == 3 || deviceType == 0x13 || deviceType == 0x23) {
            Intent intent = new Intent(asActivity(), TabRGBActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
            asActivity().startActivity(intent);
        } else if (deviceType == 1 || deviceType == 0x11 || deviceType == 33) {
            Intent intent = new Intent(asActivity(), TabBrightnessActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
            asActivity().startActivity(intent);
        } else if (deviceType == 0xF5) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
            intent.setClass(asActivity(), TabSoundBulbActivity.class);
            asActivity().startActivity(intent);
        } else if (deviceType == 226 || deviceType == 225) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("DeviceUniIDs", uniIds);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
            intent.setClass(asActivity(), TabBrightnessXmasActivity.class);
            asActivity().startActivity(intent);
        }
    }


    /**
     * Rebuilds the list from scratch. The manager's devices are copied into a new ArrayList so
     * sorting does not reorder the collection BleManager returned. The sorted copy is grouped by
     * DeviceGroupHelper and shown through a new adapter.
     */
    private void refreshList() {
        LogUtil.logDebug("DeviceListActivity DisplayList");


        ArrayList<LedDeviceInfo> list = new ArrayList<LedDeviceInfo>(BleManager.getInstance().getDevices());

        // With no devices, the new adapter gets an empty list and no listener, so the view falls
        // back to emptyView.
        if (list.size() == 0) {

            groups = new ArrayList<GroupDetail>();
            adapter = new DeviceListAdapter(asActivity(), groups);
            deviceListView.setAdapter(adapter);

        } else {
            Collections.sort(list, new DeviceComparator());

            groups = DeviceGroupHelper.groupDevices(list, asActivity());

            adapter = new DeviceListAdapter(asActivity(), groups);
            // Routes each adapter event back to this activity. A plain device tap powers the
            // device on, and open events connect and then open a control screen. Menu events show
            // action sheets, group power switches all members, and the clock check starts the
            // new-device flow.
            adapter.setListener(

                    new DeviceListAdapter.DeviceListAdapterListener() {
                        @Override
                        public void onDeviceClick(LedDeviceInfo device) {
                            powerOnDevice(device.getMac());
                        }

                        @Override
                        public void onGroupMenu(GroupDetail group) {
                            activity.showGroupMenu(group);
                        }

                        @Override
                        public void onGroupPower(GroupDetail group, boolean isOn) {
                            ArrayList<String> uniIds = group.getDeviceMacs();

                            activity.setPowerForDevices(uniIds, isOn);
                        }

                        @Override
                        public void onDeviceMenu(LedDeviceInfo device) {
                            activity.showDeviceMenu(device);
                        }

                        @Override
                        public void onGroupOpen(GroupDetail group) {
                            activity.openGroup(group);
                        }

                        @Override
                        public void onDeviceOpen(LedDeviceInfo device) {
                            activity.openDevice(device);
                        }

                        @Override
                        public void onCheckClock(LedDeviceInfo device) {
                            checkDeviceClock(device);
                        }
                    }

            );

            deviceListView.setAdapter(adapter);

            // Reapplies each group's expanded flag to the freshly set adapter, matching list index
            // i to view group position i.
            for (int i = 0; i < groups.size(); i++) {
                GroupDetail g = groups.get(i);
                if (g.isExpanded()) {
                    deviceListView.expandGroup(i);
                } else {
                    deviceListView.collapseGroup(i);
                }
            }
        }
    }

    /**
     * Covers every address the manager reports, grouped or not, and uses the same path as the
     * group power switch.
     */
    private void setAllPower(boolean isOn) {
        BleManager manager = BleManager.getInstance();
        ArrayList<String> uniIds = manager.getDeviceAddresses();

        setPowerForDevices(uniIds, isOn);
    }

}
