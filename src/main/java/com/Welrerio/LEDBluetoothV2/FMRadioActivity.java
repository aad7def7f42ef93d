/*
 * Drives the FM radio screen of a speaker bulb over BLE: it switches FM on or off, reads the
 * current channel, lists the stored stations, tunes, renames and scans. Device calls run in
 * AsyncTasks or an FMChannelScanner, and their results come back on the UI thread to update the
 * shared stations list, currentFrequency and the adapter. On start, if the passed-in bulb state
 * has eq mode 2, it reads the frequency and then loads the station list. The power button flips
 * powerOn and writes eq mode 2 or 1 into bulbState, which is returned to the caller through
 * setResult.
 */
package com.Welrerio.LEDBluetoothV2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.FMChannelScanner;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.COMM.SpeakerProtocol;
import com.Welrerio.LEDBluetoothV2.Data.FmFrequencyHelper;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheet;
import com.Welrerio.LEDBluetoothV2.adapter.StationAdapter;
import com.oblevik.core.BLEPeripheralClient;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import smb.android.controls.SMBActivityBase;

/**
 * Only the first entry of deviceMacs is used for reads, tuning and scanning, while the on/off
 * commands go to every entry.
 */
public class FMRadioActivity extends SMBActivityBase {
    private View rootLayout;
    private ListView stationList;
    private TextView currentFmText, currentFmText2, noFmText;
    private Button scanButton;
    private ImageButton powerButton;

    private StationAdapter stationAdapter;
    /**
     * Outer reference used as the Context inside anonymous listeners and tasks.
     */
    private FMRadioActivity activity = this;
    private String[] deviceMacs;
    /**
     * Mirrors whether FM is on; the item and scan handlers ignore input while it is false.
     */
    private boolean powerOn = true;
    /**
     * Frequency as an integer the screen divides by 1000 for display; 0 means not yet read.
     */
    private int currentFrequency = 0;
    private FMChannelScanner scanTask = null;
    /**
     * Backing list shared with stationAdapter, so it is edited in place and never replaced.
     */
    private List<NamedValue> stations = new ArrayList<NamedValue>();

    private RGBCWSpeakerBulbStateInfo bulbState;
    private ProgressDialog scanDialog;

    // true dims the controls and shows the power-off icon
    private void setControlsDimmed(boolean dimmed) {
        if (dimmed) {
            currentFmText.setAlpha(0.4F);
            stationList.setAlpha(0.4F);
            scanButton.setAlpha(0.4F);
            currentFmText2.setAlpha(0.4F);
            noFmText.setAlpha(0.4F);
            powerButton.setImageResource(R.drawable.btn_power_off_style);
        }
        else {
            currentFmText.setAlpha(1.0F);
            stationList.setAlpha(1.0F);
            scanButton.setAlpha(1.0F);
            currentFmText2.setAlpha(1.0F);
            noFmText.setAlpha(1.0F);
            powerButton.setImageResource(R.drawable.btn_power_on_style);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.fm_btnPlay:
                    // setControlsDimmed gets the old powerOn value before the toggle, so turning
                    // off dims (true) and turning on undims (false).
                    if (powerOn) {
                        turnOff();
                        setControlsDimmed(powerOn);
                        powerOn = !powerOn;
                        if (bulbState != null) {
                            bulbState.setEqMode(1);
                        }
                        returnResult();
                    }
                    else {
                        turnOn();
                        setControlsDimmed(powerOn);
                        powerOn = !powerOn;
                        // With no frequency read yet, queryFrequency runs first and then loads
                        // stations itself; otherwise only the list is reloaded.
                        if (currentFrequency == 0) {
                            queryFrequency(deviceMacs[0]);
                        }
                        else {
                            loadStations(deviceMacs[0]);
                        }
                        if (bulbState != null) {
                            bulbState.setEqMode(2);
                        }
                        returnResult();
                    }
                    break;
                case R.id.fm_btnBack:
                    finish();
                    break;
                case R.id.fm_btnScan:
                    if (powerOn) {
                        startScan();
                    }
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fmradio);
        // Both extras may be missing; a null bulbState is tolerated everywhere, but deviceMacs is
        // indexed without a check.
        deviceMacs = getIntent().getStringArrayExtra("DeviceUniIDs");
        bulbState = (RGBCWSpeakerBulbStateInfo) getIntent().getSerializableExtra("DevStateInfo");
        // Without a BleManager the activity stops here, before views or listeners are set up.
        if (BleManager.getInstance() == null)
            return;
        initViews();
        // Eq mode 2 is treated as FM already on; any other state, or no state, starts powered off
        // and dimmed.
        if (bulbState != null && bulbState.getEqMode() == 2) {
            powerOn = true;
            setControlsDimmed(false);
            queryFrequency(deviceMacs[0]);
        }
        else {
            powerOn = false;
            setControlsDimmed(true);
        }
    }

    /**
     * Hands the possibly changed bulbState back to the caller with result code 1 under the same
     * "DevStateInfo" key it was read from.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("DevStateInfo", bulbState);
        setResult(1, intent);
    }

    private void initViews() {
        rootLayout = findViewById(R.id.fm_rootlayout);
        currentFmText = (TextView) findViewById(R.id.fm_tvCurrentFM);
        currentFmText2 = (TextView) findViewById(R.id.fm_tvCurrentFM2);
        noFmText = (TextView) findViewById(R.id.fm_tvNoFmCurrent);
        powerButton = (ImageButton) findViewById(R.id.fm_btnPlay);
        scanButton = (Button) findViewById(R.id.fm_btnScan);
        scanButton.setOnClickListener(clickListener);
        findViewById(R.id.fm_btnBack).setOnClickListener(clickListener);
        powerButton.setOnClickListener(clickListener);

        stationList = (ListView) findViewById(R.id.fm_listView);
        stationAdapter = new StationAdapter(activity, stations);
        stationList.setAdapter(stationAdapter);

        stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (!powerOn) {
                    return;
                }
                // Position indexes the shared stations list directly, which stays valid because
                // the adapter is built on the same list.
                int frequency = stations.get(position).value;
                tuneTo(deviceMacs[0], frequency);
            }
        });
        stationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (!powerOn) {
                    return true;
                }
                int frequency = stations.get(position).value;
                showRenameDialog(frequency);
                return true;
            }
        });
    }

    /**
     * Sends the channel on a background thread and updates currentFrequency and the highlighted
     * row only when the result code is 200; on failure the screen keeps its old frequency.
     */
    private void tuneTo(final String mac, final int frequency) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, OperationResult<Boolean>> () {
            @Override
            protected OperationResult<Boolean> doInBackground(String... params) {
                BLEPeripheralClient peripheralClient = BleManager.getInstance().getClient(params[0]);
                return SpeakerProtocol.setFmChannel(peripheralClient, frequency);
            }

            @Override
            protected void onPostExecute(OperationResult<Boolean> booleanOperationResult) {
                dismissProgress();
                if (booleanOperationResult.getCode() == 200) {
                    currentFrequency = frequency;
                    stationAdapter.setCurrentFrequency(currentFrequency);
                    stationAdapter.notifyDataSetChanged();
                    // For example, 98100 is shown as "98.1".
                    currentFmText.setText(String.valueOf(currentFrequency / 1000.0F));
                }
            }
        }.execute(mac);
    }

    /**
     * Copies the given stations into the shared list in ascending frequency order, shows the
     * empty-state text instead of the list when there are none, and refreshes the current
     * frequency text and highlight.
     */
    private void showStations(List<NamedValue> stationList) {
        stations.clear();
        stations.addAll(stationList);
        Collections.sort(stations, new Comparator<NamedValue>() {
            @Override
            public int compare(NamedValue namedValue1, NamedValue namedValue2) {
                return namedValue1.value - namedValue2.value;
            }
        });
        if (stations.size() < 1) {
            noFmText.setVisibility(View.VISIBLE);
            this.stationList.setVisibility(View.GONE);
        }
        else {
            noFmText.setVisibility(View.GONE);
           this.stationList.setVisibility(View.VISIBLE);
        }
        this.currentFmText.setText(String.valueOf(currentFrequency / 1000.0F));
        stationAdapter.setCurrentFrequency(currentFrequency);
        stationAdapter.notifyDataSetChanged();
    }

    /**
     * Long-press menu with a single Rename entry whose value 1 leads to renameStation.
     */
    private void showRenameDialog(final int frequency) {
        ArrayList<NamedValue> menuItems = new ArrayList<NamedValue>();
        menuItems.add(new NamedValue(1, getString(R.string.txt_Rename)));
        ActionSheet actionSheet = new ActionSheet(activity) {
            @Override
            public void onItemSelected(int itemIndex, NamedValue selectedItem) {
                if (selectedItem.value == 1) {
                    renameStation(frequency);
                }
            }
        };
        actionSheet.setItems(menuItems);
        actionSheet.show(rootLayout);
    }

    /**
     * Saves the typed name through FmFrequencyHelper, then replaces every list entry with that
     * frequency so the list matches the saved name without a reload.
     */
    private void renameStation(final int frequency) {
        String title = activity.getString(R.string.sound_fm_station_name);
        String hint = activity.getString(R.string.sound_fm_station_name_input);
        activity.showInputDialog(title, hint, "", new StringInputListener() {
            @Override
            public void onInput(String text) {
                FmFrequencyHelper.saveFrequency(frequency, text, activity);
                NamedValue newVal = new NamedValue(frequency, text);
                for (int i = 0; i < stations.size(); i++) {
                    NamedValue station = stations.get(i);
                    if (station.value == frequency) {
                        stations.set(i, newVal);
                    }
                }
                stationAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reads the device's channel list after a 200 ms pause, then picks what to show in
     * onPostExecute.
     */
    private void loadStations(final String mac) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, OperationResult<int[]>> () {
            @Override
            protected OperationResult<int[]> doInBackground(String... params) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BLEPeripheralClient peripheralClient = BleManager.getInstance().getClient(params[0]);
                return SpeakerProtocol.readChannelList(peripheralClient);
            }

            @Override
            protected void onPostExecute(OperationResult<int[]> intsOperationResult) {
                dismissProgress();
                if (intsOperationResult.getCode() == 200) {
                    int[] frequencies = intsOperationResult.getData();
                    // A non-empty device list becomes the new enabled set: all stored frequencies
                    // are disabled first, so only these stay enabled.
                    if (frequencies.length > 0) {
                        FmFrequencyHelper.disableAllFrequencies(activity);
                        FmFrequencyHelper.enableFrequencies(frequencies, activity);
                        List<NamedValue> stationList = FmFrequencyHelper.findFrequencies(frequencies, activity);
                        showStations(stationList);
                    }
                    else {
                        // An empty device list or a failed read falls back to the frequencies
                        // already enabled in storage.
                        List<NamedValue> stationList = FmFrequencyHelper.getEnabledFrequencies(activity);
                        showStations(stationList);
                    }
                }
                else {
                    List<NamedValue> stationList = FmFrequencyHelper.getEnabledFrequencies(activity);
                    showStations(stationList);
                }
            }
        }.execute(mac);
    }

    /**
     * Reads the current channel after a 200 ms pause; success or failure, it then calls
     * loadStations, so the two reads always run one after the other.
     */
    private void queryFrequency(final String mac) {
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, OperationResult<Integer>> () {
            @Override
            protected OperationResult<Integer> doInBackground(String... params) {
                BLEPeripheralClient peripheralClient = BleManager.getInstance().getClient(params[0]);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return SpeakerProtocol.readCurrentChannel(peripheralClient);
            }

            @Override
            protected void onPostExecute(OperationResult<Integer> freqOpResult) {
                dismissProgress();
                if (freqOpResult.getCode() == 200) {
                    currentFrequency = freqOpResult.getData();
                    currentFmText.setText(String.valueOf(currentFrequency / 1000.0F));
                }
                else {
                    // A failed read blanks the text but leaves currentFrequency at its previous
                    // value.
                    currentFmText.setText("");
                }
                loadStations(deviceMacs[0]);
            }
        }.execute(mac);
    }

    private boolean turnOn() {
        return BleManager.getInstance().sendCommand(deviceMacs, SpeakerProtocol.buildFmCommand(true));
    }

    private boolean turnOff() {
        return BleManager.getInstance().sendCommand(deviceMacs, SpeakerProtocol.buildFmCommand(false));
    }

    /**
     * Stops any scanner still running before creating a new one, so only one scanner reports to
     * scanDialog at a time.
     */
    private void startScan() {
        BLEPeripheralClient peripheralClient = BleManager.getInstance().getClient(deviceMacs[0]);
        if (scanTask != null) {
            scanTask.stopScan();
            scanTask = null;
        }
        scanTask = new FMChannelScanner(peripheralClient);
        scanTask.setListener(new FMChannelScanner.ScanListener() {
            @Override
            public void onChannelFound(FMChannelScanner scanner, Integer channel) {
                // Channel values are shown divided by 1000, for example 101500 as "101.5".
                scanDialog.setMessage(((float) channel / 1000) + "");
            }

            @Override
            public void onSignalStrength(FMChannelScanner scanner, float value) {
                // Signal strength is shown as a whole percentage: 0.73 becomes 73.
                scanDialog.setMessage(getString(R.string.sound_processing) + (int)(value * 100) + "");
            }

            @Override
            public void onError() {
                scanDialog.dismiss();
                // A scan error closes the dialog and leaves the whole screen.
                finish();
            }

            @Override
            public void onScanComplete(FMChannelScanner scanner, ArrayList<Integer> stations) {
                scanDialog.dismiss();
                if (stations.size() > 0) {
                    int[] channels = new int[stations.size()];
                    for (int i = 0; i < stations.size(); i++) {
                        channels[i] = stations.get(i);
                    }
                    FmFrequencyHelper.enableFrequencies(channels, activity);
                    // currentFrequency is set to the first channel in the scanner's result order,
                    // before showStations sorts the list.
                    currentFrequency = channels[0];
                    List<NamedValue> stationList = FmFrequencyHelper.findFrequencies(channels, activity);
                    showStations(stationList);
                }
                else {
                    List<NamedValue> stationList = FmFrequencyHelper.getEnabledFrequencies(activity);
                    showStations(stationList);
                }
            }

        });
        scanDialog = new ProgressDialog(this);
        scanDialog.setTitle(getString(R.string.sound_scan_title));
        scanDialog.setMessage(getString(R.string.sound_processing) + "");
        // Cancel only stops the scanner; closing the dialog and showing results is left to the
        // scanner's callbacks.
        scanDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                scanTask.stopScan();
            }
        });
        scanDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        scanDialog.show();
        // Back and outside taps cannot close the dialog, so Cancel is the only way out before the
        // scan ends.
        scanDialog.setCancelable(false);
        scanDialog.setCanceledOnTouchOutside(false);
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The dialog is sized to the screen: on 1080 x 1920 pixels it becomes 864 x 768.
        scanDialog.getWindow().setLayout((int) (dm.widthPixels * 0.8f), (int) (dm.heightPixels * 0.4f));
        // Clearing the enabled set before scanning means that after onScanComplete only the newly
        // found channels stay enabled.
        FmFrequencyHelper.disableAllFrequencies(activity);
        scanTask.startScan();
    }
}
