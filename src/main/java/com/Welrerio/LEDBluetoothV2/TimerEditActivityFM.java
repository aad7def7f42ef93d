/*
 * Lets the user create or edit one FM radio alarm timer and sends the full timer list to a set of
 * Bluetooth devices. onCreate reads the device IDs and existing timers from the intent, then picks
 * the timer to edit by ID or builds a new one due two minutes ahead, and only then binds and fills
 * the views. The time, repeat-day, frequency and play-length controls each write straight into the
 * shared timerItem and refresh the display. Saving copies the list, appends the timer only when it
 * is new, sends one combined command to every device, then asks for a timer sync before closing
 * with result 1.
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
import com.Welrerio.LEDBluetoothV2.Data.FmFrequencyHelper;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.UserControl.FrequencyPickerDialog;
import com.Welrerio.LEDBluetoothV2.UserControl.MultiItemPicker;
import com.Welrerio.LEDBluetoothV2.UserControl.TimePickerDialog;
import com.easyinno.meshblelight.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import smb.android.controls.SMBActivityBase;
import smb.bytes.ByteUtils;

public class TimerEditActivityFM extends SMBActivityBase {
    private TimerEditActivityFM activity = this;
    private String[] deviceUniIDs;
    /**
     * Timers passed in the intent; an edited timer is one of these same objects, so changes made
     * through timerItem are already in this list.
     */
    private ArrayList<TimerDetailItem> timerItems;
    private boolean isNewTimer = false;
    /**
     * The timer every picker writes into; reserved3 to reserved6 hold the frequency bytes and
     * reserved7 the play length from the seek bar.
     */
    private TimerDetailItem timerItem;
    private View rootLayout;
    private ImageButton timeButton;
    private ImageButton weekInfoButton;
    private ImageButton radioChannelsButton;
    private Button saveButton;
    private Button cancelButton;
    private TextView timeText;
    private TextView dayInfoView;
    private TextView playTimeText;
    private TextView radioChannelsText;
    private SeekBar playTimeSeekBar;
    /**
     * Enabled FM frequencies; the first one seeds a new timer, and an empty list makes showChannel
     * close the screen after a dialog.
     */
    List<NamedValue> channels;

    /**
     * Returns the timer whose uuid matches ignoring case, or null when the ID is null or nothing
     * matches; onCreate treats null as a request for a new timer.
     */
    private TimerDetailItem findTimer(ArrayList<TimerDetailItem> timers, String uniIDForEdit) {
        if (uniIDForEdit != null) {
            for (TimerDetailItem item : timers) {
                if (item.uuid.equalsIgnoreCase(uniIDForEdit)) {
                    return item;
                }
            }
        }
        return null;
    }

    private void showTimer(TimerDetailItem timerItemToSet) {
        DecimalFormat nf = new DecimalFormat("00");
        this.timeText.setText(nf.format(timerItemToSet.hour) + ":" + nf.format(timerItemToSet.minute));
        boolean[] days = timerItemToSet.getRepeatDays();
        // With no repeat day set the timer fires once, so its date is shown; the stored year is an
        // offset that is added to 2000 here.
        if (TimerDetailItem.isNoneSelected(days)) {//一次性
            dayInfoView.setText(nf.format(timerItemToSet.year + 2000) + "-" + nf.format(timerItemToSet.month) + "-" + nf.format(timerItemToSet.day));
        } else if (TimerDetailItem.isAllSelected(days)) {//每日
            dayInfoView.setText(getString(R.string.TIMER_Every_Day));
        } else {
            // For a mixed set, all seven abbreviations are listed from Monday at index 0 to Sunday
            // at index 6, and unselected ones are grayed. For example, Monday and Wednesday set
            // gives Mo and We in normal text and the other five in gray.
            String temp = "";
            for (int i = 0; i < days.length; i++) {
                boolean d = days[i];
                String dn = "";
                if (i == 0) {
                    dn = this.getString(R.string.TIMER_Mo) + " ";
                } else if (i == 1) {
                    dn = this.getString(R.string.TIMER_Tu) + " ";
                } else if (i == 2) {
                    dn = this.getString(R.string.TIMER_We) + " ";
                } else if (i == 3) {
                    dn = this.getString(R.string.TIMER_Th) + " ";
                } else if (i == 4) {
                    dn = this.getString(R.string.TIMER_Fr) + " ";
                } else if (i == 5) {
                    dn = this.getString(R.string.TIMER_Sa) + " ";
                } else if (i == 6) {
                    dn = this.getString(R.string.TIMER_Su) + " ";
                }
                if (d) {
                    temp += dn;
                } else {
                    temp += grayText(dn);
                }
            }
            // fromHtml makes the font tags from grayText render as color instead of showing up as
            // literal text.
            dayInfoView.setText(Html.fromHtml(temp));
        }
    }

    /**
     * Sends on an AsyncTask so the sleeps below stay off the UI thread; the progress dialog shown
     * here is closed in onSaved.
     */
    private void saveTimers(final String[] uniIDs) {
        // A shallow copy: edits already live in the shared objects, so only a new timer has to be
        // appended, and timerItems itself stays unchanged.
        final ArrayList<TimerDetailItem> timers = new ArrayList<TimerDetailItem>(timerItems);//原有定时器集合
        if (this.isNewTimer) {//是新增的，否则是修改的
            timers.add(timerItem);
        }

        activity.showProgress(getString(R.string.txt_Loading));
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return saveInBackground((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onSaved((Boolean) o);
            }

            protected Boolean saveInBackground(String... args) {
                //两个CMD之间加延时
                BleManager bleManager = BleManager.getInstance();
                // The command is built from the complete list, not only the timer edited on this
                // screen.
                byte[] cmd = SpeakerProtocol.buildTimerCommand(timers);//组合所有定时器的cmd
                bleManager.sendCommand(uniIDs, cmd);// 不判断连接状态
                // An interruption is swallowed; the thread simply moves on early to the sync
                // request.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                BleCommands.syncTimers(uniIDs);//查询定时器命令
                // A further second passes before the task returns, keeping the progress dialog up
                // until then.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // No path returns false, so onSaved always takes the branch that sets the result
                // and closes the screen.
                return true;
            }

            protected void onSaved(Boolean succeed) {
                activity.dismissProgress();
                if (succeed) {
                    // Result 1 is set only on this path; the cancel button finishes without
                    // setting it.
                    activity.setResult(1);
                    activity.finish();//弹回上一页
                }
                super.onPostExecute(succeed);
            }
        }.execute(new String[0]);
    }

    /**
     * 返回一周某天名字
     */
    private String getWeekdayName(int day) {
        String str = "";
        switch (day) {
            case 1:
                str = this.getString(R.string.TIMER_Monday);
                break;
            case 2:
                str = this.getString(R.string.TIMER_Tuesday);
                break;
            case 3:
                str = this.getString(R.string.TIMER_Wednesday);
                break;
            case 4:
                str = this.getString(R.string.TIMER_Thursday);
                break;
            case 5:
                str = this.getString(R.string.TIMER_Friday);
                break;
            case 6:
                str = this.getString(R.string.TIMER_Saturday);
                break;
            case 7:
                str = this.getString(R.string.TIMER_Sunday);
                break;
        }
        return str;
    }

    /**
     * Wraps text in an HTML font tag with a fixed gray color, which showTimer renders through
     * Html.fromHtml.
     */
    private String grayText(String text) {
        return "<font color=\"#505050\">" + text + "</font>";
    }

    /**
     * Must run before showChannel and showTimer, because both write into the views looked up here.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.activity_timer_fm_layoutRoot);
        timeButton = (ImageButton) findViewById(R.id.activity_timer_fm_btnTime);
        weekInfoButton = (ImageButton) findViewById(R.id.activity_timer_fm_btnWeekInfo);
        radioChannelsButton = (ImageButton) findViewById(R.id.activity_timer_fm_btnSelectRadioChannels);
        saveButton = (Button) findViewById(R.id.activity_timer_fm_btnSave);
        cancelButton = (Button) findViewById(R.id.activity_timer_fm_btnCancel);
        timeText = (TextView) findViewById(R.id.activity_timer_fm_tvTime);
        dayInfoView = (TextView) findViewById(R.id.activity_timer_fm_tvDayInfo);
        playTimeText = (TextView) findViewById(R.id.activity_timer_fm_tvPlayTime);
        radioChannelsText = (TextView) findViewById(R.id.activity_timer_fm_tvRadioChannels);
        playTimeText = (TextView) findViewById(R.id.activity_timer_fm_tvPlayTime);
        playTimeSeekBar = (SeekBar) findViewById(R.id.activity_timer_fm_seekBarPlayTime);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTimers(deviceUniIDs);
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime();
            }
        });
        weekInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickRepeat();
            }
        });

        radioChannelsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFrequency();
            }
        });
        playTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 shows the plain play label; any other value counts minutes. For
                // example, 30 shows "30" followed by the minute string.
                if (progress == 0) {
                    playTimeText.setText(getString(R.string.sound_timer_play));
                } else {
                    playTimeText.setText(progress + getString(R.string.TIMER_SUN_minute));
                }
                // The seek bar value is kept as a byte in reserved7; this also runs when
                // showChannel sets the progress in code and the value changes.
                timerItem.reserved7 = (byte) progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * With no enabled frequencies, a dialog is shown and the screen finishes once it is
     * acknowledged; the lines after it still run in the meantime.
     */
    private void showChannel() {
        if (channels.size() < 1) {
            this.showAcknowledgeDialog(getString(R.string.sound_timer_no_fm), getString(R.string.sound_timer_no_fm_meg), new SMBActivityBase.BooleanListener() {

                @Override
                public void onResult(boolean success) {
                    finish();
                }

            });
        }
        // Puts the four bytes back into the order int32ToBytes produced (reserved6 first) and
        // reads them little-endian. The value is divided by 1000 for MHz, so 101700 shows as
        // 101.7MHz.
        int f = ByteUtils.bytesToInt32LE(new byte[]{timerItem.reserved6, timerItem.reserved5, timerItem.reserved4, timerItem.reserved3});
        radioChannelsText.setText(f / 1000f + "MHz");
        playTimeSeekBar.setProgress(timerItem.reserved7);
    }

    private void pickFrequency() {
        new FrequencyPickerDialog(activity) {
            @Override
            public void onFrequencySelected(final int frequency) {
                // Stores the bytes reversed, bs[3] into reserved3 through bs[0] into reserved6,
                // the same layout onCreate writes and showChannel reads back.
                byte[] bs = ByteUtils.int32ToBytes(frequency);
                timerItem.reserved3 = bs[3];
                timerItem.reserved4 = bs[2];
                timerItem.reserved5 = bs[1];
                timerItem.reserved6 = bs[0];
                radioChannelsText.setText(frequency / 1000f + "MHz");
            }
        }.show(rootLayout, Gravity.CENTER, 0, 0);
    }

    private void pickRepeat() {
        ArrayList<NamedValue> items = new ArrayList<NamedValue>();
        boolean[] selectedDays = timerItem.getRepeatDays();
        // Day values run 1 to 7, while getRepeatDays is indexed 0 to 6, hence the i - 1 offset.
        for (int i = 1; i <= 7; i++) {
            NamedValue item = new NamedValue(i, getWeekdayName(i));
            item.setFlag(selectedDays[i - 1]);
            items.add(item);
        }
        MultiItemPicker picker = new MultiItemPicker(this.asActivity()) {
            @Override
            public void onItemsSelected(ArrayList<NamedValue> selectedItems) {
                // Keeps the current hour and minute and changes only the repeat days. An empty
                // selection leaves all seven false, which showTimer displays as a one-off date.
                int hour = timerItem.hour;
                int minute = timerItem.minute;
                boolean[] weeks = new boolean[7];
                for (NamedValue item : selectedItems) {
                    weeks[item.value - 1] = true;
                }
                timerItem.setTime(hour, minute, weeks);
                showTimer(timerItem);
            }
        };
        picker.setTitle(getString(R.string.TIMER_EditRepeat));
        picker.setItems(items);
        picker.show(rootLayout, Gravity.CENTER, 0, 0);
    }

    private void pickTime() {
        TimePickerDialog dialog = new TimePickerDialog(this.asActivity()) {
            @Override
            public void onTimeSelected(int hour, int minute) {
                timerItem.setTimeWithRepeat(hour, minute);
                showTimer(timerItem);
            }
        };
        // The dialog opens at the timer's current time.
        dialog.setTime(timerItem.hour, timerItem.minute);
        dialog.show(rootLayout, Gravity.CENTER, 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_fm);

        Intent intent = this.getIntent();
        // All three extras are read before any view exists; a null EditUniID means no timer was
        // chosen for editing.
        ArrayList<String> uniIDsList = intent.getStringArrayListExtra("DeviceUniIDs");
        deviceUniIDs = new String[uniIDsList.size()];
        deviceUniIDs = uniIDsList.toArray(deviceUniIDs);
        timerItems = intent.getParcelableArrayListExtra("TimerItems");
        String uniIDForEdit = intent.getStringExtra("EditUniID");
        timerItem = findTimer(timerItems, uniIDForEdit);

        channels = FmFrequencyHelper.getEnabledFrequencies(activity);

        // A missing ID and an ID with no match both lead to a new timer due two minutes from now.
        if (uniIDForEdit == null || timerItem == null) {//新增
            //初始化新的定时器数据
            timerItem = TimerDetailItem.createInMinutes(2);//加2分钟
            timerItem.reserved2 = 1;
            timerItem.effect = (byte) 0x03;
            // 如果已经有频率了，就用第一个频率
            if (channels.size() > 0) {
                byte[] frequencyBytes = ByteUtils.int32ToBytes(channels.get(0).value);
                timerItem.reserved3 = frequencyBytes[3];
                timerItem.reserved4 = frequencyBytes[2];
                timerItem.reserved5 = frequencyBytes[1];
                timerItem.reserved6 = frequencyBytes[0];
            }
            isNewTimer = true;
        }
        // Without a BleManager there is nothing to send through, so the user goes back to the
        // device list and this screen closes without binding any views.
        if (BleManager.getInstance() == null) {//App刚重新启动
            Intent homeIntent = new Intent(asActivity(), DeviceListActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
            asActivity().finish();
        } else {
            // bindViews comes first because showChannel and showTimer use the views it looks up.
            bindViews();
            showChannel();
            showTimer(timerItem);
        }
    }
}
