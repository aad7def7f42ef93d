/*
 * Edits one sunrise or sunset fade timer for one or more Bluetooth lights, then writes the
 * device's whole timer list back. onCreate reads the device IDs, device type, mode and existing
 * timers from the intent. It then picks or creates the item to edit and decodes that item's
 * speed/red/green/blue bytes into two seek bars. The duration bar sets the total seconds and a
 * base brightness step, and the interval bar multiplies that step. Together they set the shared
 * fields totalDurationSec, intervalSec and stepValue, which the end-time text, the timeline and
 * the save step all read. Saving packs those fields back into the item and sends the list from a
 * background task.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Common.DeviceUtil;
import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.UserControl.MultiItemPicker;
import com.Welrerio.LEDBluetoothV2.UserControl.TimePickerDialog;
import com.Welrerio.LEDBluetoothV2.View.TimeLineView;
import com.easyinno.meshblelight.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import smb.android.controls.SMBActivityBase;
import smb.bytes.ByteUtils;
import smb.bytes.TimeFormatter;

/**
 * Screen for one sun-mode timer; all state lives in instance fields that the update methods below
 * rewrite in a fixed order.
 */
public class TimerEditSunModeActivity extends SMBActivityBase {

    /**
     * Binds the views and their listeners; it must run after setContentView and before
     * applyEncodedSettings, which reads and writes the seek bars found here.
     */
    public void initViews() {

        layoutRoot = (LinearLayout) findViewById(R.id.activity_timer_edit_sunmode_layoutRoot);

        btnCancel = (Button) findViewById(R.id.activity_timer_edit_sunmode_btnCancel);
        btnSave = (Button) findViewById(R.id.activity_timer_edit_sunmode_btnSave);
        tvTitle = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvTitle);
        tvTime = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvTime);
        btnTime = (ImageButton) findViewById(R.id.activity_timer_edit_sunmode_btnTime);
        tvDayInfo = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvDayInfo);      // Weekdays Info
        btnWeekInfo = (ImageButton) findViewById(R.id.activity_timer_edit_sunmode_btnWeekInfo); // Weekday Selection Button
        durationBar = (SeekBar) findViewById(R.id.activity_timer_edit_sunmode_seekBarDuration); // Duration Ctrl
        intervalBar = (SeekBar) findViewById(R.id.activity_timer_edit_sunmode_seekBarIntervalProgress); // Time Interval Ctrl
        tvDuration = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvDuration);
        intervalText = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvInterval);
        durationInfoText = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvDurationInfo);
        timeLineView = (TimeLineView) findViewById(R.id.activity_timer_edit_sunmode_timeLineView1);

        /**
         * Event Listeners
         */
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
        btnWeekInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatDialog();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.saveTimers(deviceUniIds);
            }
        });
        // While dragging, only the labels and shared fields are recomputed; the end-time text and
        // timeline are redrawn once, when the finger is released.
        durationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser == true) {
                    updateDurationView(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateDurationView(true);
            }
        });
        // Same pattern as the duration bar: the drag recomputes step and interval, and the release
        // also redraws the end time and timeline.
        intervalBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser == true) {
                    updateIntervalView(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateIntervalView(true);
            }
        });

    }

    /**
     * Linear search matching uuid without regard to case; a null ID or no match returns null,
     * which onCreate treats as creating a new timer.
     */
    private TimerDetailItem findItemByUniId(ArrayList<TimerDetailItem> items, String uniID) {
        if (uniID != null) {
            for (TimerDetailItem i : items) {
                if (i.uuid.equalsIgnoreCase(uniID)) {
                    return i;
                }
            }
        }
        return null;
    }

    /**
     * Decodes the stored effect bytes: speed is the low byte and red the high byte of the duration
     * in seconds. For example, 0xF6 and 0x09 give 0x09F6 = 2550 s. green holds the interval and
     * blue the per-step change, both read unsigned.
     */
    private void applyEncodedSettings(byte speed, byte red, byte green, byte blue) {
        int duration = ByteUtils.readUint16LE(new byte[]{speed, red});
        int interval = green & 0xff;
        int diffValue = blue & 0xff;

        // A zero interval means the item holds no sun-mode settings, so it gets 2550 s with a step
        // of 1, which puts the duration bar at 10.
        if (interval == 0) // no stored settings, use defaults
        {
            duration = 10 * 255;
            interval = 10;
            diffValue = 1;
        }

        applySettings(duration, diffValue, interval);
    }

    /**
     * Maps decoded values back onto the bars. 0x7F seconds is the special short duration (bar
     * position 0, base step 2); any other duration sets the bar to duration / 255, so 2550 gives
     * 10.
     */
    private void applySettings(int duration, int diffValue, int interval) {

        int step = 1;
        if (duration == 0x7F) {
            durationBar.setProgress(0);
            step = 2;
        } else {
            durationBar.setProgress(duration / 255);
            step = 1;
        }
        // updateDurationView resets the interval bar's max and progress, so the stored step must
        // be applied after it or it would be overwritten; a step of 1 with base step 1 gives
        // interval progress 0.
        updateDurationView(false);
        setIntervalProgress(diffValue / step);

        updateIntervalView(false);
        updateEndTimeText();

    }

    /**
     * Shows the start time and the repeat rule. With no repeat days, the one-off date is shown;
     * with all seven, the "every day" text; otherwise the day abbreviations, with unselected days
     * in gray HTML.
     */
    private void refreshItemView(TimerDetailItem item) {

        DecimalFormat format = new DecimalFormat("00");

        tvTime.setText(TimeFormatter.formatTime(activity, item.hour, item.minute));
        boolean[] repeats = item.getRepeatDays();
        if (TimerDetailItem.isNoneSelected(repeats)) {
            // The year is stored as an offset from 2000, so year 24 and month 3 show as 2024-03.
            tvDayInfo.setText(format.format(item.year + 2000) + "-" + format.format(item.month) + "-" + format.format(item.day));
        } else if (TimerDetailItem.isAllSelected(repeats)) {
            tvDayInfo.setText(getString(R.string.TIMER_Every_Day));
        } else {
            String text = "";
            // Index 0 is Monday through index 6 as Sunday, matching the 1-to-7 values used by the
            // repeat dialog.
            for (int i = 0; i < repeats.length; i++) {
                boolean dayBool = repeats[i];
                String dayName = "";
                if (i == 0) {
                    dayName = getString(R.string.TIMER_Mo) + " ";
                } else if (i == 1) {
                    dayName = getString(R.string.TIMER_Tu) + " ";
                } else if (i == 2) {
                    dayName = getString(R.string.TIMER_We) + " ";
                } else if (i == 3) {
                    dayName = getString(R.string.TIMER_Th) + " ";
                } else if (i == 4) {
                    dayName = getString(R.string.TIMER_Fr) + " ";
                } else if (i == 5) {
                    dayName = getString(R.string.TIMER_Sa) + " ";
                } else if (i == 6) {
                    dayName = getString(R.string.TIMER_Su) + " ";
                }

                if (dayBool) {
                    text += dayName;
                } else {
                    text += toGrayHtml(dayName);
                }
            }
            tvDayInfo.setText(Html.fromHtml(text));
        }
        updateEndTimeText();
    }

    /**
     * When editing, this is the same object held in timerItems, so changes to it already appear in
     * the list that saveTimers copies.
     */
    TimerDetailItem editItem;
    TimerEditSunModeActivity activity = this;
    int deviceType;
    String[] deviceUniIds;
    /**
     * Together with deviceType 21, a version of 5 or lower selects the alternate timer encoding
     * when saving.
     */
    int minDeviceVersion = 0xFF;

    /**
     * Packs the current duration, interval and step into the item's effect bytes, then sends the
     * whole timer list to every listed device off the UI thread.
     */
    private void saveTimers(final String[] deviceUniIDs) {

        byte[] bytesDuration = ByteUtils.uint16ToBytes(totalDurationSec);
        // Effect code 0xA1 marks sunrise (mode 0) and 0xA2 sunset; the two duration bytes,
        // interval and step follow, with interval and step cast to single bytes.
        if (sunMode == 0) {
            editItem.setEffectValues((byte) 0xA1, bytesDuration[0], bytesDuration[1], (byte) intervalSec, (byte) stepValue);
        } else {
            editItem.setEffectValues((byte) 0xA2, bytesDuration[0], bytesDuration[1], (byte) intervalSec, (byte) stepValue);
        }

        // Only the list is copied, not its items; a new timer is appended here because it was
        // never in timerItems.
        final ArrayList<TimerDetailItem> timers = new ArrayList<TimerDetailItem>(timerItems);
        if (newItem == true) {
            timers.add(editItem);
        }

        //Show Loading Alert
        showProgress(getString(R.string.txt_Loading));

        new AsyncTask<String, Void, Boolean>
                () {
            @Override
            protected Boolean doInBackground(String... params) {

                BleManager manager = BleManager.getInstance();
                // Device type 21 at version 5 or lower gets the alternate command builder and the
                // matching alternate sync request; all other devices use the standard pair.
                if (deviceType == 21 && minDeviceVersion <= 5) {
                    byte[] bytes = ProtocolCodec.buildTimerCommandAlt(timers);
                    LogUtil.logDebug("Set Time:" + ByteUtils.bytesToHex(bytes));

                    manager.sendCommand(deviceUniIDs, bytes);
                    // The 500 ms pause lets the write go out before the devices are asked to
                    // report their timers.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                    BleCommands.syncTimersAlt(deviceUniIDs);
                } else {
                    byte[] bytes = ProtocolCodec.buildTimerCommand(timers);
                    LogUtil.logDebug("Set Time:" + ByteUtils.bytesToHex(bytes));

                    manager.sendCommand(deviceUniIDs, bytes);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                    BleCommands.syncTimers(deviceUniIDs);
                }


                // A further one-second wait before returning; the task always reports success, so
                // the screen always closes with result 1.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                //Dismiss Alert
                activity.dismissProgress();

                if (result) {
                    activity.setResult(1);
                    activity.finish();
                }

                super.onPostExecute(result);
            }

        }.execute();
    }

    /**
     * Finds how many interval-bar positions keep each tick under 255 s. Each call tries a step one
     * larger until ceil(secTTL / ceil(255 / step)) reaches 255 or the count passes 30. For 2550 s
     * with base step 1: step 25 gives ceil(2550 / 11) = 232, which continues; step 26 gives
     * ceil(2550 / 10) = 255, so the call returns 25.
     */
    private int findMinInterval(int secTTL, int diffValue, int countChange) {

        int countCh = countChange + 1;
        int endVal = Math.max(diffValue * countChange, diffValue);
        int realTime = (int) Math.ceil(secTTL * 1.0f / (int) Math.ceil(255.0f / endVal));
        if (realTime < 255) {
            if (countCh > 30) {
                return countCh;

            } else {
                return findMinInterval(secTTL, diffValue, countCh);
            }
        }

        return countChange - 1;
    }

    private String getWeekdayName(int day) {
        String s = "";
        switch (day) {
            case 1:
                s = getString(R.string.TIMER_Monday);
                break;
            case 2:
                s = getString(R.string.TIMER_Tuesday);
                break;
            case 3:
                s = getString(R.string.TIMER_Wednesday);
                break;
            case 4:
                s = getString(R.string.TIMER_Thursday);
                break;
            case 5:
                s = getString(R.string.TIMER_Friday);
                break;
            case 6:
                s = getString(R.string.TIMER_Saturday);
                break;
            case 7:
                s = getString(R.string.TIMER_Sunday);
                break;

        }
        return s;
    }

    private String toGrayHtml(String str) {
        return "<font color=\"#505050\">" + str + "</font>";
    }

    /**
     * Recomputes everything after a duration change. It resizes the interval bar to the allowed
     * step count and resets it to its first position, so the step is back to the base step. For
     * 2550 s this gives 255 ticks of 10 s each.
     */
    private void updateDurationView(boolean updateIntervalProgress) {
        int diffValue = getDurationStep();
        int secTTL = getDurationValue();

        getMinIntervalSec(secTTL);
        int countChange = findMinInterval(secTTL, diffValue, 1);

        tvDuration.setText(DeviceUtil.formatDuration(secTTL, activity));
        // The bar is zero-based, so a result of 25 gives max 24, and progress 0 means multiplier
        // 1.
        setIntervalMax(countChange);
        setIntervalProgress(1);

        // Number of ticks needed to cover 0 to 255 brightness; for the short mode, step 2 gives
        // ceil(127.5) = 128 ticks, so ceil(127 / 128) = 1 s per tick.
        int countCh = (int) Math.ceil(255.0f / diffValue);

        stepValue = diffValue;
        intervalSec = (int) Math.ceil(secTTL * 1.0f / countCh);
        totalDurationSec = secTTL;
        intervalText.setText(DeviceUtil.formatDuration(intervalSec, activity) + " (\u6bcf\u6b21\u53d8\u5316\u503c\uff1a" + stepValue + ")");

        if (updateIntervalProgress) {
            updateEndTimeText();
        }
    }

    /**
     * Shared results of the last bar change; saveTimers, updateEndTimeText and the timeline read
     * them, so one of the update methods must have run first.
     */
    int totalDurationSec;   // Total duration in seconds
    int intervalSec;        // Interval Sec
    int stepValue;          // Value change per step

    /**
     * Returns 1 for the short mode, otherwise secTTL / 255, which equals the duration bar
     * position; its value only appears in the debug log.
     */
    private int getMinIntervalSec(int secTTL) {
        return (durationBar.getProgress() == 0 ? 1 : secTTL / 255);
    }

    /**
     * Applies the interval bar's multiplier to the base step. For example, at 2550 s with progress
     * 4, the step is 5, giving ceil(255 / 5) = 51 ticks of ceil(2550 / 51) = 50 s each.
     */
    private void updateIntervalView(boolean updateEndTime) {

        int secTTL = getDurationValue();
        int diffValue = getDurationStep();
        int minsec = getMinIntervalSec(secTTL);
        int newValue = scaleInterval(diffValue);

        int countChange = (int) Math.ceil(255.0f / newValue);
        stepValue = newValue;
        intervalSec = (int) Math.ceil(secTTL * 1.0f / countChange);
        totalDurationSec = secTTL;
        intervalText.setText(DeviceUtil.formatDuration(intervalSec, activity) + " (\u6bcf\u6b21\u53d8\u5316\u503c\uff1a" + stepValue + ")");

        // Compares the rounded-up total with the requested duration; either branch only writes a
        // debug log.
        int realCalSecTTL = intervalSec * countChange;
        if (realCalSecTTL >= secTTL && ((realCalSecTTL - secTTL) < 60)) {
            LogUtil.logDebug("onChangeDuration minIntervalSec:" + minsec + " secTTL:" + totalDurationSec + "-" + realCalSecTTL + "   intervalSec:" + intervalSec + "  diffValue:" + stepValue + "  countChange:" + countChange);
        } else {
            LogUtil.logDebug("================----------------------secTTL:" + totalDurationSec + "   realTTL:" + realCalSecTTL);
        }

        if (updateEndTime) {
            updateEndTimeText();
        }
    }

    /**
     * The step is the bar multiplier times the base step, never less than the base step itself.
     */
    private int scaleInterval(int diffValue) {
        int intervalStep = getIntervalStep();
        int newValue = intervalStep * diffValue;
        if (newValue < diffValue) {
            newValue = diffValue;
        }
        return newValue;
    }

    /**
     * Converts a one-based multiplier to the zero-based bar position; getIntervalStep does the
     * reverse.
     */
    private void setIntervalProgress(int value) {
        intervalBar.setProgress(value - 1);
    }

    private void setIntervalMax(int countChange) {
        intervalBar.setMax(countChange - 1);
    }

    /**
     * Opens a time picker preset to the item's time and writes the chosen time back through
     * setTimeWithRepeat, then refreshes the labels and end time.
     */
    private void showTimePicker() {
        TimePickerDialog timepicker = new TimePickerDialog(asActivity()) {
            @Override
            public void onTimeSelected(int hourOfDay, int minute) {
                editItem.setTimeWithRepeat(hourOfDay, minute);
                refreshItemView(editItem);
            }
        };
        timepicker.setTime(editItem.hour, editItem.minute);
        timepicker.show(layoutRoot, Gravity.CENTER, 0, 0);
    }

    /**
     * Builds seven entries valued 1 (Monday) to 7 (Sunday), each checked from repeatDay[value -
     * 1].
     */
    private void showRepeatDialog() {
        ArrayList<NamedValue> items = new ArrayList();
        boolean[] repeatDay = editItem.getRepeatDays();
        for (int i = 1; i <= 7; i++) {
            NamedValue item = new NamedValue(i, getWeekdayName(i));
            item.setFlag(repeatDay[i - 1]);
            items.add(item);
        }

        MultiItemPicker picker = new MultiItemPicker(asActivity()) {
            @Override
            public void onItemsSelected(ArrayList<NamedValue> selected) {

                int hour = editItem.hour;
                int minute = editItem.minute;
                boolean[] weekdays = new boolean[7];
                // Days not returned by the picker stay false; an empty selection leaves no repeat
                // days, so the item view shows a one-off date.
                for (NamedValue i : selected) {
                    weekdays[i.value - 1] = true;
                }
                editItem.setTime(hour, minute, weekdays);
                refreshItemView(editItem);
            }
        };
        picker.setTitle(getString(R.string.TIMER_EditRepeat));
        picker.setItems(items);
        picker.show(layoutRoot, Gravity.CENTER, 0, 0);
    }

    /**
     * 0 is sunrise, any other value sunset; it selects the effect code, the title, the default
     * start time and the timeline direction.
     */
    int sunMode = 0;

    /**
     * Position 0 is a fixed 0x7F-second (127 s) duration; any other position is progress × 255
     * seconds, so 10 gives 2550.
     */
    private int getDurationValue() {

        int progress = durationBar.getProgress();
        int seconds = progress == 0 ? 0x7F : progress * 255;

        return seconds;
    }

    /**
     * The short 127 s mode starts at step 2 so that its 128 ticks still reach 255.
     */
    private int getDurationStep() {

        int progress = durationBar.getProgress();
        int step = progress == 0 ? 0x02 : 0x01;

        return step;
    }

    private int getIntervalStep() {
        return intervalBar.getProgress() + 1;
    }

    SeekBar durationBar;
    SeekBar intervalBar;
    ImageButton btnWeekInfo;
    ImageButton btnTime;
    TextView tvDayInfo;
    TextView tvTime;
    TextView tvTitle;
    Button btnSave;
    Button btnCancel;
    TextView tvDuration;
    TextView intervalText;
    TextView durationInfoText;
    TimeLineView timeLineView;
    LinearLayout layoutRoot;
    ArrayList<TimerDetailItem> timerItems;
    boolean newItem = false;
    /**
     * The start time is shown to the minute and the end time to the second, because tick totals
     * need not be whole minutes.
     */
    SimpleDateFormat shortFormat = new SimpleDateFormat("HH:mm");
    SimpleDateFormat longFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * The end time is the start plus intervalSec × ceil(255 / stepValue) seconds. For example, a
     * 06:30 start with 10 s ticks and step 1 ends 2550 s later, at 07:12:30. Only the time of day
     * is shown, so an end past midnight appears as an early-morning time.
     */
    private void updateEndTimeText() {
        int countChange = (int) Math.ceil(255.0f / stepValue);

        timeLineView.setData(stepValue, intervalSec, sunMode == 0, editItem.hour, editItem.minute);

        // Today's date carries the start time; seconds are zeroed so the end time shows the exact
        // offset.
        Calendar startCal = Calendar.getInstance();
        startCal.set(Calendar.HOUR_OF_DAY, editItem.hour);
        startCal.set(Calendar.MINUTE, editItem.minute);
        startCal.set(Calendar.SECOND, 0);

        Calendar currentCal = Calendar.getInstance();
        currentCal.setTimeInMillis(startCal.getTimeInMillis());
        currentCal.add(Calendar.SECOND, intervalSec * countChange);

        String text = getString(R.string.TIMER_SUN_FromTo). //
                replace("{StartTime}", shortFormat.format(startCal.getTime())). //
                replace("{EndTime}", longFormat.format(currentCal.getTime()));

        durationInfoText.setText(text);
    }

    /**
     * Reads all input from the intent. A missing EditUniID or a failed lookup creates a new
     * two-minute item, with its start time and enabled state depending on the mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timer_edit_sunmode);
        deviceType = getIntent().getIntExtra("DeviceType", 20);

        sunMode = getIntent().getIntExtra("SunMode", 0);

        // The device ID list must be in the intent; it is turned into the array passed to every
        // send and sync.
        ArrayList<String> deviceIDs = getIntent().getStringArrayListExtra("DeviceUniIDs");
        deviceUniIds = new String[deviceIDs.size()];
        deviceUniIds = deviceIDs.toArray(deviceUniIds);
        minDeviceVersion = getIntent().getIntExtra("MinDeviceVersion", 0xFF);

        timerItems = getIntent().getParcelableArrayListExtra("TimerItems");
        String editUniID = getIntent().getStringExtra("EditUniID");
        editItem = findItemByUniId(timerItems, editUniID);
        if (editUniID == null || editItem == null) {
            // For device types 34 and 50, the new item's speed and red bytes are set to 0xFF and
            // 0x00 before they are decoded as the duration.
            if (deviceType == 34 || deviceType == 50) {
                editItem = TimerDetailItem.createInMinutes(2);
                editItem.speed = (byte) 0xff;
                editItem.red = (byte) 0x00;
            } else {
                editItem = TimerDetailItem.createInMinutes(2);
            }

            //Create New
            if (sunMode == 0) {
                editItem.setEnabled(true);
                editItem.setTimeWithRepeat(6, 30);
            } else {
                editItem.setEnabled(false);
                editItem.setTimeWithRepeat(17, 30);
            }

            newItem = true;
        }

        // Without a Bluetooth manager, the screen returns to the device list, clearing the
        // activities above it, and no views are bound.
        if (BleManager.getInstance() == null) {
            Intent intent = new Intent(asActivity(), DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            asActivity().finish();
        } else {
            initViews();

            // Must run before refreshItemView, since updateEndTimeText needs the step and interval
            // that this call computes.
            applyEncodedSettings(editItem.speed, editItem.red, editItem.green, editItem.blue);

            refreshItemView(editItem);

            if (sunMode == 0) {
                tvTitle.setText(getString(R.string.TIMER_EditTitle) + " - " + getString(R.string.TIMER_SUN_Sunrise));
            } else {
                tvTitle.setText(getString(R.string.TIMER_EditTitle) + " - " + getString(R.string.TIMER_SUN_Sunset));
            }
        }
    }

}
