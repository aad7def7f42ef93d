/*
 * Lets the user create or edit one ring timer for a group of devices, then writes the whole timer
 * list back over BLE. onCreate reads the device ids and the current timer list from the intent. It
 * takes the matching timer as editItem or builds a new default one, then fills the views. Each
 * picker (time, repeat days, ring, play-time seek bar) changes editItem directly and redraws it.
 * The ring id is kept in reserved3..reserved6 and the play time in reserved7, and saveTimer sends
 * the list, waits, requests a timer sync and closes with result 1.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.COMM.SpeakerProtocol;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.UserControl.MultiItemPicker;
import com.Welrerio.LEDBluetoothV2.UserControl.RingPickerDialog;
import com.Welrerio.LEDBluetoothV2.UserControl.TimePickerDialog;
import com.easyinno.meshblelight.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import smb.android.controls.SMBActivityBase;
import smb.bytes.ByteUtils;

public class TimerEditActivityRing extends SMBActivityBase {
    /**
     * Lets the anonymous listeners, dialogs and the AsyncTask reach this activity's methods.
     */
    private TimerEditActivityRing self = this;

    private View rootLayout;
    private ImageButton timeButton;
    private ImageButton weekInfoButton;
    private ImageButton ringSelectButton;
    private Button saveButton;
    private Button cancelButton;

    private TextView timeText;
    private TextView dayInfoText;

    private TextView ringNameText;
    private SeekBar playTimeSeekBar;
    private TextView playTimeText;

    private int deviceType;
    private String[] deviceUniIds;
    private int minDeviceVersion;
    /**
     * Full timer list passed in by the caller; saving always sends this whole list, not only the
     * edited timer.
     */
    private ArrayList<TimerDetailItem> timerItems;

    /**
     * Set only when no timer matched the edit id, so saveTimer appends editItem instead of relying
     * on it already being in the list.
     */
    private boolean isNewItem = false;
    private TimerDetailItem editItem;

    /**
     * Returns the first timer whose uuid matches uniId ignoring case; a null uniId returns null
     * without scanning, and so does no match.
     */
    private TimerDetailItem findItem(ArrayList<TimerDetailItem> timerItems, String uniId) {
        if (uniId != null) {
            for (TimerDetailItem td : timerItems) {
                if (td.uuid.equalsIgnoreCase(uniId)) {
                    return td;
                }
            }
        }
        return null;
    }

    /**
     * Two-digit padding turns hour 7 and minute 5 into "07:05". With no repeat day set, the year
     * is stored as an offset from 2000, so year 24 shows as "2024-MM-DD". With all seven days set
     * it shows the every-day text; otherwise all seven short day names appear, with unset days
     * grayed.
     */
    private void showItem(TimerDetailItem item) {

        DecimalFormat f = new DecimalFormat("00");
        timeText.setText(f.format(item.hour) + ":" + f.format(item.minute));
        boolean[] repeatDays = item.getRepeatDays();
        if (TimerDetailItem.isNoneSelected(repeatDays)) {
            // single date
            dayInfoText.setText(f.format(item.year + 2000) + "-" + f.format(item.month) + "-" + f.format(item.day));
        } else if (TimerDetailItem.isAllSelected(repeatDays)) {
            // every day
            dayInfoText.setText(getString(R.string.TIMER_Every_Day));
        } else {
            // repeat day
            String day = "";
            // Index 0 is Monday through index 6 Sunday, the same order showRepeatDialog uses when
            // it reads flags[i - 1] for weekday i.
            for (int i = 0; i < repeatDays.length; i++) {
                boolean isRepeat = repeatDays[i];
                String name = "";
                if (i == 0) {
                    name = getString(R.string.TIMER_Mo) + " ";
                } else if (i == 1) {
                    name = getString(R.string.TIMER_Tu) + " ";
                } else if (i == 2) {
                    name = getString(R.string.TIMER_We) + " ";
                } else if (i == 3) {
                    name = getString(R.string.TIMER_Th) + " ";
                } else if (i == 4) {
                    name = getString(R.string.TIMER_Fr) + " ";
                } else if (i == 5) {
                    name = getString(R.string.TIMER_Sa) + " ";
                } else if (i == 6) {
                    name = getString(R.string.TIMER_Su) + " ";
                }

                if (isRepeat) {
                    day += name;
                } else {
                    day += wrapGrayText(name);
                }
            }
            // Html.fromHtml is needed so the font tags from wrapGrayText render as color instead
            // of literal text.
            dayInfoText.setText(Html.fromHtml(day));
        }
    }

    private void saveTimer(final String[] uniIds) {
        // The copy keeps timerItems unchanged when a new item is appended. Existing timers are the
        // same objects, so edits made to editItem in edit mode are carried into the command.
        final ArrayList<TimerDetailItem> items = new ArrayList<>(timerItems);
        if (isNewItem) {
            items.add(editItem);
        }

        showProgress(getString(R.string.txt_Loading));
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... args) {
                BleManager mgr = BleManager.getInstance();
                byte[] plainData = SpeakerProtocol.buildTimerCommand(items);
                mgr.sendCommand(uniIds, plainData);

                try {
                    // Gives the devices 500 ms after the write before the sync request; an
                    // interrupted sleep is ignored so the sequence still completes.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                BleCommands.syncTimers(uniIds);

                try {
                    // A further 1 s wait runs before the activity closes.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // No failure is reported, so onPostExecute always sets result 1 and finishes.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                self.dismissProgress();
                if (success) {
                    self.setResult(1);
                    self.finish();
                }
                super.onPostExecute(success);
            }

        };

        task.execute();
    }

    /**
     * Maps 1 (Monday) through 7 (Sunday) to full day names; any other value gives an empty string.
     */
    private String getWeekdayName(int weekDay) {
        String str = "";
        switch (weekDay) {
            case 1:
                str = getString(R.string.TIMER_Monday);
                break;
            case 2:
                str = getString(R.string.TIMER_Tuesday);
                break;
            case 3:
                str = getString(R.string.TIMER_Wednesday);
                break;
            case 4:
                str = getString(R.string.TIMER_Thursday);
                break;
            case 5:
                str = getString(R.string.TIMER_Friday);
                break;
            case 6:
                str = getString(R.string.TIMER_Saturday);
                break;
            case 7:
                str = getString(R.string.TIMER_Sunday);
                break;
        }
        return str;
    }

    private String wrapGrayText(String text) {
        return "<font color=\"#505050\">" + text + "</font>";
    }

    private void initViews() {
        rootLayout = findViewById(R.id.activity_timer_ring_layoutRoot);
        timeButton = (ImageButton)findViewById(R.id.activity_timer_ring_btnTime);
        weekInfoButton = (ImageButton)findViewById(R.id.activity_timer_ring_btnWeekInfo);
        ringSelectButton = (ImageButton)findViewById(R.id.activity_timer_ring_btnSelectRing);
        saveButton = (Button)findViewById(R.id.activity_timer_ring_btnSave);
        cancelButton = (Button)findViewById(R.id.activity_timer_ring_btnCancel);

        timeText = (TextView)findViewById(R.id.activity_timer_ring_tvTime);
        dayInfoText = (TextView)findViewById(R.id.activity_timer_ring_tvDayInfo);

        playTimeText = (TextView)findViewById(R.id.activity_timer_ring_tvPlayTime);
        ringNameText = (TextView)findViewById(R.id.activity_timer_ring_tvSelectRing);
        playTimeText = (TextView)findViewById(R.id.activity_timer_ring_tvPlayTime);
        playTimeSeekBar = (SeekBar)findViewById(R.id.activity_timer_ring_seekBarPlayTime);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTimer(deviceUniIds);
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog();
            }
        });

        weekInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatDialog();
            }
        });

        ringSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRingDialog();
            }
        });

        // Progress is the play time in minutes. Zero shows the sound_timer_play text, and 5 shows
        // "5" followed by the minute suffix. The value is stored as a byte in reserved7, and
        // updateRingViews' setProgress also passes through here.
        playTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0) {
                    playTimeText.setText(self.getString(R.string.sound_timer_play));
                } else {
                    playTimeText.setText(progress + self.getString(R.string.TIMER_SUN_minute));
                }
                editItem.reserved7 = (byte)progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    private void updateRingViews() {
        // Builds the ring id from the four reserved bytes, passed in the order reserved6,
        // reserved5, reserved4, reserved3.
        int ringId = ByteUtils.bytesToInt32LE(new byte[]{editItem.reserved6, editItem.reserved5, editItem.reserved4, editItem.reserved3});
        // Each matching enum entry sets the label; if none matches, the text set by the layout
        // stays.
        for (CallsRemindedActivity.RING_NAME name: CallsRemindedActivity.RING_NAME.values()) {
            if (name.ringId == ringId) {
                ringNameText.setText(name.label);
            }
        }

        // Setting the progress fires the seek bar listener, which fills playTimeText and writes
        // reserved7 back.
        playTimeSeekBar.setProgress(editItem.reserved7);
    }

    /**
     * Offers every CallsRemindedActivity.RING_NAME entry, with the current ring preselected and
     * the device ids passed to the picker. The loading indicator opened after show stays up until
     * the picker's onDismiss closes it.
     */
    private void showRingDialog() {
        int selectedRingId = ByteUtils.bytesToInt32LE(new byte[]{editItem.reserved6, editItem.reserved5, editItem.reserved4, editItem.reserved3});
        ArrayList<NamedValue> ringList = new ArrayList<>();

        for (CallsRemindedActivity.RING_NAME name: CallsRemindedActivity.RING_NAME.values()) {
            ringList.add(new NamedValue(name.ringId, name.label));
        }

        RingPickerDialog picker = new RingPickerDialog(self, selectedRingId,deviceUniIds,ringList) {
            @Override
            public void onRingSelected(int ringId, String ringName) {

                // The id bytes are spread over reserved3..reserved6 in reverse index order, the
                // same layout onCreate uses for a new timer's default ring.
                byte[] idBytes = ByteUtils.int32ToBytes(ringId);

                editItem.reserved3 = idBytes[3];
                editItem.reserved4 = idBytes[2];
                editItem.reserved5 = idBytes[1];
                editItem.reserved6 = idBytes[0];
                ringNameText.setText(ringName);
            }

            @Override
            public void onDismiss() {
                self.dismissProgress();
            }
        };

        picker.show(rootLayout, Gravity.CENTER,0,0);
        showProgress(getString(R.string.txt_Loading));
    }



    /**
     * Lists weekdays 1..7, each flagged from the current repeat days. On confirm, the selected
     * items are turned back into seven flags while the hour and minute are kept.
     */
    private void showRepeatDialog() {
        ArrayList<NamedValue> items = new ArrayList<>();
        boolean[] flags = editItem.getRepeatDays();
        for (int i = 1; i <= 7; i++) {
            NamedValue item = new NamedValue(i, getWeekdayName(i));
            item.setFlag(flags[i - 1]);
            items.add(item);
        }

        MultiItemPicker picker = new MultiItemPicker(asActivity()) {
            @Override
            public void onItemsSelected(ArrayList<NamedValue> items) {
                // Hour and minute are read before setTime so that only the repeat days change.
                int hour = editItem.hour;
                int minute = editItem.minute;
                boolean[] weekFlags = new boolean[7];
                for (NamedValue item : items) {
                    // Selecting Monday and Friday (values 1 and 5) sets flags 0 and 4; an empty
                    // selection leaves all false, which showItem shows as a single date.
                    weekFlags[item.value - 1] = true;
                }
                editItem.setTime(hour, minute, weekFlags);
                showItem(editItem);
            }

        };
        picker.setTitle(getString(R.string.TIMER_EditRepeat));
        picker.setItems(items);
        picker.show(rootLayout, Gravity.CENTER,0,0);
    }

    private void showTimeDialog() {
        // The dialog starts at editItem's time, and the chosen hour and minute go through
        // setTimeWithRepeat before the view is redrawn.
        TimePickerDialog picker = new TimePickerDialog(asActivity()) {
            @Override
            public void onTimeSelected(int hour, int minute) {
                editItem.setTimeWithRepeat(hour, minute);
                showItem(editItem);
            }
        };
        picker.setTime(editItem.hour, editItem.minute);
        picker.show(rootLayout, Gravity.CENTER,0,0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_ring);

        Intent intent = getIntent();
        deviceType = intent.getIntExtra("DeviceType", 20);
        // The DeviceUniIDs extra must be present, since its size is read without a null check.
        ArrayList<String> uniIds = intent.getStringArrayListExtra("DeviceUniIDs");
        deviceUniIds = new String[uniIds.size()];
        deviceUniIds = uniIds.toArray(deviceUniIds);
        minDeviceVersion = intent.getIntExtra("MinDeviceVersion", 0xFF);

        timerItems = intent.getParcelableArrayListExtra("TimerItems");

        // A missing EditUniID or one with no match in TimerItems falls through to creating a new
        // timer.
        String editUniId = intent.getStringExtra("EditUniID");
        editItem = findItem(timerItems, editUniId);

        if (editUniId == null || editItem == null) {
            // Defaults for a new timer: createInMinutes(2), reserved2 of 2, effect 0x03 and ring
            // id 1, spread over reserved3..reserved6 the same way as in onRingSelected.
            editItem = TimerDetailItem.createInMinutes(2);
            editItem.reserved2 = 2;
            editItem.effect = (byte)0x03;
            byte[] idBytes = ByteUtils.int32ToBytes(1);
            editItem.reserved3 = idBytes[3];
            editItem.reserved4 = idBytes[2];
            editItem.reserved5 = idBytes[1];
            editItem.reserved6 = idBytes[0];
            isNewItem = true;
        }

        BleManager mgr = BleManager.getInstance();
        // Without a BLE manager nothing can be sent, so the user goes back to the device list with
        // the stack cleared. The return comes before any view is wired.
        if (mgr == null) {
            Intent newIntent = new Intent(asActivity(), DeviceListActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);

            asActivity().finish();
            return;
        }

        // Views and listeners must exist before updateRingViews sets the label and seek bar, and
        // before showItem fills the time and day text.
        initViews();
        updateRingViews();
        showItem(editItem);
    }
}
