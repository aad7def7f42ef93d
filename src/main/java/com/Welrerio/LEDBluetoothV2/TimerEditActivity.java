/*
 * Edits one timer entry for one or more Bluetooth LE devices, then sends the whole timer list to
 * them. onCreate reads the device type, target ids, minimum device version and the current timer
 * list from the launching Intent. It then either picks the entry matching "EditUniID" or creates a
 * new one as editItem. Every picker and switch callback changes that shared editItem and redraws
 * through updateViews, which hands the mode area to updateModeInfo. Save runs sendTimerItems on a
 * background task that encodes the list with a codec chosen by deviceType and minDeviceVersion,
 * sends it, requests a sync, stores the list locally and finishes with result 1.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.COMM.SpeakerProtocol;
import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.Welrerio.LEDBluetoothV2.Data.LightDataUtils;
import com.Welrerio.LEDBluetoothV2.Data.TimerDataStore;
import com.Welrerio.LEDBluetoothV2.View.MySwitch;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.UserControl.MultiItemPicker;
import com.Welrerio.LEDBluetoothV2.UserControl.TimePickerDialog;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerModeCctPicker;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerModePicker;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerModeRgbcwPicker;
import com.easyinno.meshblelight.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import smb.android.controls.SMBActivityBase;
import smb.bytes.ByteUtils;
import smb.bytes.TimeFormatter;

/**
 * All listeners and dialogs share the fields below, so editItem must be set in onCreate before
 * initViews attaches any listener that reads it.
 */
public class TimerEditActivity extends SMBActivityBase {

    /**
     * Read from the "DeviceType" extra, with 0x14 when absent; it selects the codec, the mode
     * dialog, the default new item and which mode views are shown.
     */
    int deviceType;
    TimerEditActivity activity = this;
    /**
     * Every send and every local save goes to all of these ids at once.
     */
    String[] deviceUniIds;
    /**
     * Only the checks "<= 4" and "<= 5" read this; with the default 255 both are false, so those
     * legacy branches are skipped.
     */
    int minDeviceVersion = 255;
    /**
     * editItem may be an element of this list, so editing an existing timer changes the list entry
     * in place and no insert is needed.
     */
    ArrayList<TimerDetailItem> timerItems;
    TimerDetailItem editItem;
    /**
     * Set in onCreate when no entry matched; sendTimerItems then appends editItem to the copy it
     * sends.
     */
    boolean isNewItem = false;

    LinearLayout rootLayout;
    Button cancelButton;
    Button saveButton;
    TextView titleView;
    TextView timeView;
    ImageButton timeButton;
    TextView dayInfoView;
    ImageButton weekButton;
    MySwitch powerSwitch;
    TextView powerInfoView;
    LinearLayout modeLayout;
    LinearLayout modeInfoLayout;
    TextView runModeView;
    TextView staticColorView;
    TextView rgbLabelView;
    TextView wwInfoView;
    ImageButton modeChangeButton;

    /**
     * Linear search comparing uuids case-insensitively; a null uuid or no match returns null,
     * which onCreate treats as a request for a new timer.
     */
    private TimerDetailItem findItem(ArrayList<TimerDetailItem> items, String uuid) {
        if (uuid != null) {
            for (TimerDetailItem item : items) {
                if (item.uuid.equalsIgnoreCase(uuid)) {
                    return item;
                }
            }
        }
        return null;
    }

    private void updateViews(TimerDetailItem item) {
        // "00" pads to two digits, so a month of 3 prints as "03".
        DecimalFormat df = new DecimalFormat("00");
        timeView.setText(TimeFormatter.formatTime(activity, item.hour, item.minute));
        boolean[] days = item.getRepeatDays();
        // With no repeat day set, the timer fires once, so its date is shown; the stored year is
        // an offset to which 2000 is added.
        if (TimerDetailItem.isNoneSelected(days)) {
            // Date
            dayInfoView.setText(df.format(item.year + 2000) + "-" + df.format(item.month) + "-" + df.format(item.day));
        } else if (TimerDetailItem.isAllSelected(days)) {
            dayInfoView.setText(getString(R.string.TIMER_Every_Day));
        } else {
            // Builds an HTML string with indexes 0..6 as Monday..Sunday, each abbreviation
            // followed by a space; unselected days are wrapped by colorText in grey. With only
            // Monday and Wednesday set, "Tu " and the days after Wednesday come out grey.
            String t = "";
            for (int i = 0; i < days.length; i++) {
                String s = "";
                if (i == 0) s = getString(R.string.TIMER_Mo) + " ";
                else if (i == 1) s = getString(R.string.TIMER_Tu) + " ";
                else if (i == 2) s = getString(R.string.TIMER_We) + " ";
                else if (i == 3) s = getString(R.string.TIMER_Th) + " ";
                else if (i == 4) s = getString(R.string.TIMER_Fr) + " ";
                else if (i == 5) s = getString(R.string.TIMER_Sa) + " ";
                else if (i == 6) s = getString(R.string.TIMER_Su) + " ";
                if (days[i]) {
                    t += s;
                } else {
                    t += colorText(s);
                }
            }
            // Html.fromHtml turns the font tags into coloured spans, so the text view shows
            // selected days in normal colour.
            dayInfoView.setText(Html.fromHtml(t));
        }
        // A disabled timer is shown as "turn off" and the mode section is hidden; an enabled one
        // is shown as "turn on" and its mode details are filled by updateModeInfo.
        if (!item.enabled) {
            powerSwitch.setChecked(false);
            modeLayout.setVisibility(View.GONE);
            powerInfoView.setText(R.string.TIMER_Will_Trun_OFF);
        } else {
            powerSwitch.setChecked(true);
            modeLayout.setVisibility(View.VISIBLE);
            powerInfoView.setText(R.string.TIMER_Will_Trun_ON);
            updateModeInfo(item);
        }
    }

    /**
     * For each device id, every item's name field is overwritten with that id and the whole list
     * is saved again. The same item objects are restamped on each pass, so saveAll is called once
     * per device.
     */
    private void saveTimerItems(ArrayList<TimerDetailItem> items) {
        TimerDataStore dataStore = new TimerDataStore(activity);
        for (String id : deviceUniIds) {
            for (TimerDetailItem item : items) {
                item.name = id;  // store device id to name field
            }
            dataStore.saveAll(items);
        }
    }

    private void sendTimerItems(final String[] uniIds) {
        // Copies timerItems so that appending a new item does not change the field; the background
        // task and onPostExecute both use this copy.
        final ArrayList<TimerDetailItem> items = new ArrayList<TimerDetailItem>(timerItems);
        if (isNewItem) {
            items.add(editItem);
        }
        // The progress indicator stays up until onPostExecute dismisses it.
        showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                BleManager manager = BleManager.getInstance();
                byte[] command;
                // Three encodings: type 21 at version 5 or lower uses the alternate codec and
                // syncTimersAlt, type 245 uses SpeakerProtocol, and every other case uses
                // ProtocolCodec. Type 21 with the default version 255 falls through to the last
                // branch.
                if (deviceType == 21 && minDeviceVersion <= 5) {
                    command = ProtocolCodec.buildTimerCommandAlt(items);
                    LogUtil.logDebug("Set Time:" + ByteUtils.bytesToHex(command));
                    manager.sendCommand(uniIds, command);
                    try {
                        // Waits 500 ms after the command before requesting a timer sync; an
                        // interrupt just ends the wait early.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    BleCommands.syncTimersAlt(uniIds);
                } else if (deviceType == 245) {
                    command = SpeakerProtocol.buildTimerCommand(items);
                    LogUtil.logDebug("Set Time:" + ByteUtils.bytesToHex(command));
                    manager.sendCommand(uniIds, command);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    BleCommands.syncTimers(uniIds);
                } else {
                    command = ProtocolCodec.buildTimerCommand(items);
                    LogUtil.logDebug("Set Time:" + ByteUtils.bytesToHex(command));
                    manager.sendCommand(uniIds, command);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    BleCommands.syncTimers(uniIds);
                }
                try {
                    // A further 1 s pause, so at least 1.5 s passes before onPostExecute runs.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // The result is true on every path, so onPostExecute always saves (except for type
                // 245) and finishes.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                activity.dismissProgress();
                if (success) {
                    // Type 245 lists are sent but not written to TimerDataStore.
                    if (deviceType != 245) {
                        saveTimerItems(items);
                    }
                    // The caller receives result code 1 whenever a send completes.
                    activity.setResult(1);
                    activity.finish();
                }
                super.onPostExecute(success);
            }
        }.execute();
    }

    /**
     * Maps 1..7 to Monday..Sunday to match the 1-based values used in showRepeatDialog; any other
     * index gives an empty string.
     */
    private String weekdayName(int index) {
        String w = "";
        switch (index) {
            case 1:
                w = getString(R.string.TIMER_Monday);
                break;
            case 2:
                w = getString(R.string.TIMER_Tuesday);
                break;
            case 3:
                w = getString(R.string.TIMER_Wednesday);
                break;
            case 4:
                w = getString(R.string.TIMER_Thursday);
                break;
            case 5:
                w = getString(R.string.TIMER_Friday);
                break;
            case 6:
                w = getString(R.string.TIMER_Saturday);
                break;
            case 7:
                w = getString(R.string.TIMER_Sunday);
                break;
            default:
                break;
        }
        return w;
    }

    /**
     * Wraps text in a grey font tag for Html.fromHtml; updateViews uses it to dim unselected days.
     */
    private String colorText(String s) {
        return "<font color=\"#505050\">" + s + "</font>";
    }

    /**
     * The effect byte selects the display. 0 shows no mode info, 65 a static colour, 66 colour
     * temperature, and any other value a named mode from LightDataUtils. Device types 225 and 226
     * also hide the whole mode section when the effect is 0.
     */
    private void updateModeInfo(TimerDetailItem item) {
        if (item.effect == 0) {
            modeInfoLayout.setVisibility(View.INVISIBLE);
            if (deviceType == 225 || deviceType == 226) {
                modeLayout.setVisibility(View.GONE);
            }
        } else if (item.effect == 65) {
            modeInfoLayout.setVisibility(View.VISIBLE);
            staticColorView.setVisibility(View.VISIBLE);
            rgbLabelView.setVisibility(View.VISIBLE);
            wwInfoView.setVisibility(View.VISIBLE);
            runModeView.setVisibility(View.GONE);
            // For types 34 and 50, effect 65 stores warm and cool white in speed and red instead
            // of RGB.
            if (deviceType == 34 || deviceType == 50) {
                staticColorView.setVisibility(View.GONE);
                rgbLabelView.setVisibility(View.GONE);
                // "& 0xFF" turns the signed byte into 0..255; a speed of 0x80 gives 128/255 ≈
                // 0.502 and shows as 50%.
                float ww = (item.speed & 0xFF) / 255.0f;
                float cw = (item.red & 0xFF) / 255.0f;
                String wwInfo = getString(R.string.TIMER_modeRunMode_CCT).replace("{WW}", String.valueOf(Math.round(ww * 100)) + "%").replace("{CW}", String.valueOf(Math.round(cw * 100)) + "%");

                wwInfoView.setText(wwInfo);
            } else {
                float[] hsv = new float[3];
                // speed, red and green are read as R, G and B. The HSV value is shown as a
                // brightness percent, and the background uses the same hue and saturation at full
                // value. For RGB (128,0,0) the text reads "50%" and the background is pure red.
                Color.colorToHSV(Color.rgb(item.speed & 0xff, item.red & 0xff, item.green & 0xff), hsv);
                staticColorView.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
                hsv[2] = 1;
                staticColorView.setBackgroundColor(Color.HSVToColor(hsv));
                // In this layout, blue holds the warm white level.
                float ww = (item.blue & 0xff) / 255.0f;

                wwInfoView.setText(getString(R.string.TIMER_WW_Lable) + " " + String.valueOf(Math.round(ww * 100)) + "%");
            }
        } else if (item.effect == 66) {
            modeInfoLayout.setVisibility(View.VISIBLE);
            staticColorView.setVisibility(View.GONE);
            rgbLabelView.setVisibility(View.GONE);
            wwInfoView.setVisibility(View.VISIBLE);
            runModeView.setVisibility(View.GONE);
            // Effect 66 reads warm white from blue and cool white from reserved1, not from speed
            // and red.
            float ww = (item.blue & 0xFF) / 255.0f;
            float cw = (item.reserved1 & 0xFF) / 255.0f;
            String wwInfo = getString(R.string.TIMER_modeRunMode_CCT).replace("{WW}", String.valueOf(Math.round(ww * 100)) + "%").replace("{CW}", String.valueOf(Math.round(cw * 100)) + "%");
            wwInfoView.setText(wwInfo);
        } else {
            // An effect not found by findMode keeps the mode section visible but hides its info
            // row.
            NamedValue modeItem = LightDataUtils.findMode(item.effect, asActivity());
            if (modeItem != null) {
                modeInfoLayout.setVisibility(View.VISIBLE);
                staticColorView.setVisibility(View.GONE);
                rgbLabelView.setVisibility(View.GONE);
                wwInfoView.setVisibility(View.GONE);
                runModeView.setVisibility(View.VISIBLE);
                runModeView.setText(modeItem.label);
            } else {
                modeInfoLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The picker opens at editItem's current time; the callback stores the chosen time through
     * setTimeWithRepeat and redraws.
     */
    private void showTimePicker() {
        TimePickerDialog timePicker = new TimePickerDialog(asActivity()) {
            @Override
            public void onTimeSelected(int hour, int minute) {
                editItem.setTimeWithRepeat(hour, minute);
                updateViews(editItem);
            }
        };
        timePicker.setTime(editItem.hour, editItem.minute);
        timePicker.show(rootLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Builds seven entries with values 1..7; each entry's checked flag comes from repeat index
     * value - 1.
     */
    private void showRepeatDialog() {
        ArrayList<NamedValue> items = new ArrayList<NamedValue>();
        boolean[] weeks = editItem.getRepeatDays();
        for (int i = 1; i <= 7; i++) {
            NamedValue item = new NamedValue(i, weekdayName(i));
            item.setFlag(weeks[i - 1]);
            items.add(item);
        }
        MultiItemPicker itemPicker = new MultiItemPicker(asActivity()) {
            @Override
            public void onItemsSelected(ArrayList<NamedValue> items) {
                int hour = editItem.hour;
                int minute = editItem.minute;
                // Days not returned stay false. Returning no items gives an all-false array, which
                // updateViews shows as a one-shot date.
                boolean[] weeks = new boolean[7];
                for (NamedValue item : items) {
                    weeks[item.value - 1] = true;
                }
                editItem.setTime(hour, minute, weeks);
                updateViews(editItem);
            }
        };
        itemPicker.setTitle(getString(R.string.TIMER_EditRepeat));
        itemPicker.setItems(items);
        itemPicker.show(rootLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Generic mode picker; its five returned bytes go straight into editItem's effect fields.
     */
    private void showModeDialog() {
        TimerModePicker modePicker = new TimerModePicker(asActivity(), deviceType) {
            @Override
            public void sendCommand(byte data1, byte data2, byte data3, byte data4, byte data5) {
                editItem.setEffectValues(data1, data2, data3, data4, data5);
                updateViews(editItem);
            }
        };
        modePicker.setTitle("Select Mode");
        modePicker.show(rootLayout, Gravity.CENTER, 0, 0);
    }

    private void showColorTempDialog() {
        // Preloads the picker from speed and red, the same fields updateModeInfo reads as warm and
        // cool white for types 34 and 50.
        float ww = (editItem.speed & 0xFF) / 255.0f;
        float cw = (editItem.red & 0xFF) / 255.0f;
        TimerModeCctPicker modePicker = new TimerModeCctPicker(asActivity(), deviceType, ww, cw) {
            @Override
            public void sendCommand(byte data1, byte data2, byte data3, byte data4, byte data5) {
                editItem.setEffectValues(data1, data2, data3, data4, data5);
                updateViews(editItem);
            }
        };
        modePicker.setTitle(getString(R.string.TIMER_EditMode_Title));
        modePicker.show(rootLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Type 245 picker; it returns six bytes, stored through setEffectValuesWithExtra.
     */
    private void showExtendedModeDialog() {
        TimerModeRgbcwPicker modePicker = new TimerModeRgbcwPicker(asActivity(), deviceType) {
            @Override
            public void sendCommand(byte data1, byte data2, byte data3, byte data4, byte data5, byte data6) {
                editItem.setEffectValuesWithExtra(data1, data2, data3, data4, data5, data6);
                updateViews(editItem);
            }
        };
        modePicker.setTitle(getString(R.string.TIMER_EditMode_Title));
        modePicker.show(rootLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Binds every view and attaches the listeners; editItem must already exist because every
     * listener changes it.
     */
    public void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.activity_timer_edit_layoutRoot);
        cancelButton = (Button) findViewById(R.id.activity_timer_edit_btnCancel);
        saveButton = (Button) findViewById(R.id.activity_timer_edit_btnSave);
        titleView = (TextView) findViewById(R.id.activity_timer_edit_tvTitle);
        timeView = (TextView) findViewById(R.id.activity_timer_edit_tvTime);
        timeButton = (ImageButton) findViewById(R.id.activity_timer_edit_btnTime);
        dayInfoView = (TextView) findViewById(R.id.activity_timer_edit_tvDayInfo);
        weekButton = (ImageButton) findViewById(R.id.activity_timer_edit_btnWeekInfo);
        powerInfoView = (TextView) findViewById(R.id.activity_timer_edit_tvPowerInfo);
        powerSwitch = (MySwitch) findViewById(R.id.activity_timer_edit_switchPower);
        runModeView = (TextView) findViewById(R.id.activity_timer_edit_tvRunMode);
        staticColorView = (TextView) findViewById(R.id.activity_timer_edit_tvStaticColor);
        rgbLabelView = (TextView) findViewById(R.id.activity_timer_edit_tvRGBLable);
        wwInfoView = (TextView) findViewById(R.id.activity_timer_edit_tvWWInfo);
        modeInfoLayout = (LinearLayout) findViewById(R.id.activity_timer_edit_layoutToModeInfo);
        modeChangeButton = (ImageButton) findViewById(R.id.activity_timer_edit_btnModeChange);
        modeLayout = (LinearLayout) findViewById(R.id.activity_timer_edit_layoutMode);

        // These stay hidden until updateModeInfo chooses which of them an effect needs.
        staticColorView.setVisibility(View.GONE);
        rgbLabelView.setVisibility(View.GONE);
        wwInfoView.setVisibility(View.GONE);

        powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                // Turning on enables the timer. Type 245 also sets effect 1, and types 225 and 226
                // keep the mode section hidden because they have no mode choice.
                if (on) {
                    modeLayout.setVisibility(View.VISIBLE);
                    editItem.setEnabled(true);
                    if (deviceType == 245) {
                        editItem.effect = (byte) 0x01;
                    } else if (deviceType == 225 || deviceType == 226) {
                        modeLayout.setVisibility(View.GONE);
                    }
                    updateViews(editItem);
                } else {
                    modeLayout.setVisibility(View.GONE);
                    // Turning off uses setEnabledWithDefaults for type 21 at version 4 or lower,
                    // and setEnabled for other devices. Type 245 also resets the effect to 0.
                    if(deviceType == 21 && minDeviceVersion <= 4){
                        editItem.setEnabledWithDefaults(false);
                    }else {
                        editItem.setEnabled(false);
                    }
                    if (deviceType == 245) {
                        editItem.effect = (byte) 0x00;
                    }
                    updateViews(editItem);
                }
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
        weekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatDialog();
            }
        });
        modeChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the mode dialog by type: 34 and 50 colour temperature, 245 the six-byte
                // picker, 225 and 226 none, and all others the generic picker.
                if (deviceType == 34 || deviceType == 50) {
                    showColorTempDialog();
                } else if (deviceType == 245) {
                    showExtendedModeDialog();
                } else if (deviceType == 225 || deviceType == 226) {
                    // these device types have no mode selection
                } else {
                    showModeDialog();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setting a result and without sending anything.
                activity.finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the timer list to every target device; the activity closes only after the
                // background task completes.
                activity.sendTimerItems(deviceUniIds);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_edit);
        // 0x14 is used when the extra is missing.
        deviceType = getIntent().getIntExtra("DeviceType", 0x14);
        ArrayList<String> deviceIds = getIntent().getStringArrayListExtra("DeviceUniIDs");
        // Requires the "DeviceUniIDs" extra, since size() is called on it directly.
        deviceUniIds = new String[deviceIds.size()];
        deviceUniIds = deviceIds.toArray(deviceUniIds);
        // 0xFF is used when the extra is missing, so version-gated branches do not apply.
        minDeviceVersion = getIntent().getIntExtra("MinDeviceVersion", 0xFF);
        timerItems = getIntent().getParcelableArrayListExtra("TimerItems");
        String uuid = getIntent().getStringExtra("EditUniID");
        editItem = findItem(timerItems, uuid);
        // Creates a new item when no uuid was given or none matched. Type 21 at version 4 or lower
        // uses createCustom. Types 34 and 50 start at speed 0xFF and red 0, which updateModeInfo
        // shows as WW 100% and CW 0%.
        if (uuid == null || editItem == null) {
            if(deviceType == 21 && minDeviceVersion <= 4){
                editItem = TimerDetailItem.createCustom(2);
            }else if (deviceType == 34 || deviceType == 50) {
                editItem = TimerDetailItem.createInMinutes(2);
                editItem.speed = (byte) 0xFF;
                editItem.red = (byte) 0x00;
            } else {
                editItem = TimerDetailItem.createInMinutes(2);
            }
            isNewItem = true;
        }

        BleManager manager = BleManager.getInstance();
        // Without a BleManager instance, nothing can be sent, so the device list is reopened with
        // CLEAR_TOP and this activity closes before any view is bound.
        if (manager == null) {
            Intent deviceActivity = new Intent(asActivity(), DeviceListActivity.class);
            deviceActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(deviceActivity);
            asActivity().finish();
        } else {
            initViews();
            updateViews(editItem);
        }
    }
}
