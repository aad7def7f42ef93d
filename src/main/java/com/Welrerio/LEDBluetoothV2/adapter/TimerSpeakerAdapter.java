/*
 * Renders timers for a speaker device as list rows, each showing the time, the date or repeat
 * days, a light action and an optional sound action. getView fills the time and days, then
 * bindSoundView writes the light text and shows or hides the sound section from reserved2. For
 * colour and mode effects, bindSoundView delegates to bindLightView. Rows are inflated fresh on
 * each call and dimmed to 40% opacity when the timer is not active.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Data.LightDataUtils;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.easyinno.meshblelight.R;
import smb.bytes.ByteUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Rows come straight from the given timer list, and positions double as item ids.
 */
public class TimerSpeakerAdapter extends BaseAdapter {
    Context context;
    ArrayList<TimerDetailItem> items;
    LayoutInflater inflater;
    DecimalFormat timeFormat;
    int deviceType;
    int minDeviceVersion = 0xff;

    public TimerSpeakerAdapter(Context context, ArrayList<TimerDetailItem> timerList, int deviceType, int minDeviceVersion) {
        this.deviceType = deviceType;
        this.minDeviceVersion = minDeviceVersion;
        this.items = timerList;
        this.context = context;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Two-digit padding for the HH:MM time and date parts, e.g. hour 7 and minute 5 give
        // 07:05.
        this.timeFormat = new DecimalFormat("00");
    }

    public TimerDetailItem getTimerItem(int position) {
        return this.items.get(position);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return getTimerItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Gray font markup for unselected days, rendered later through Html.fromHtml.
     */
    private String wrapGray(String content) {
        return "<font color=\"#505050\">" + content + "</font>";
    }

    /**
     * The swatch is hidden first so that only an RGB timer shows it; every other effect writes
     * text into runMode only.
     */
    private void bindLightView(TimerDetailItem item, TextView staticColorView, TextView runMode) {

        staticColorView.setVisibility(View.GONE);
        if (item.effect == 0x41) {
            // RGB
            runMode.setText("RGB:");

            staticColorView.setVisibility(View.VISIBLE);
            // Unlike TimerItemAdapter, the swatch keeps the colour's full brightness; bytes sit
            // one field over, speed as red, red as green and green as blue, each masked into
            // 0..255.
            int aColor = Color.rgb(item.speed & 0xFF, item.red & 0xFF, item.green & 0xFF);
            staticColorView.setBackgroundColor(aColor);
        }
        else if(item.effect == 0x42) {
            //CCT
            float warm = (item.blue & 0xFF) / 255f;
            float cool = (item.reserved1 & 0xFF) / 255f;
            String text1 = this.context.getString(R.string.TIMER_modeRunMode_CCT);
            String text2 = text1.replace("{WW}", String.valueOf(Math.round(warm * 100)) + "%");
            text2 = text2.replace("{CW}", String.valueOf(Math.round(cool * 100)) + "%");

            runMode.setText(text2);
        }
        else{
            // other effect mode ---
            NamedValue modeItem = LightDataUtils.findMode(item.effect, this.context);
            // An effect with no known mode leaves runMode with the layout's default text.
            if (modeItem != null) {
                runMode.setText(modeItem.label);
            }
        }

    }

    /**
     * The light line is set from effect: 3 shows a dash, 0 and 1 show the will-turn-off and
     * will-turn-on strings, and anything else is bound as a light effect. The sound section is
     * then set separately from reserved2, with reserved7 as an optional duration in minutes.
     */
    private void bindSoundView(TimerDetailItem item, TextView staticColorView, TextView runMode, TextView soundModeView, LinearLayout layoutLight, LinearLayout layoutSound) {
        if (item.effect == 0x03) {
            runMode.setText("-");
        }
        else if (item.effect == 0x00) {
            runMode.setText(this.context.getString(R.string.TIMER_Will_Trun_OFF));
        }
        else if (item.effect == 0x01) {
            runMode.setText(this.context.getString(R.string.TIMER_Will_Trun_ON));
        }
        else{
            // light mode
            this.bindLightView(item,staticColorView,runMode);
        }

        // sound ---
        if (item.reserved2 == 0x00) {
            // reserved2 0 collapses the sound section with GONE; values other than 0, 1 and 2
            // leave the section as inflated.
            soundModeView.setText("-");
            layoutSound.setVisibility(View.GONE);
        }
        else if (item.reserved2 == 0x01) {
            // Broadcasting
            layoutSound.setVisibility(View.VISIBLE);
            // A positive reserved7 shows the duration, e.g. 30 gives the source name, ", 30" and
            // the minute string, while zero shows the plain play text.
            if (item.reserved7 > 0) {
                // play for a number of minutes
                String soundText = this.context.getString(R.string.sound_timer_paly_fm) + ", " + item.reserved7 + this.context.getString(R.string.TIMER_SUN_minute);
                soundModeView.setText(soundText);
            }
            else {
                String soundText = this.context.getString(R.string.sound_timer_paly_fm) + ", " + this.context.getString(R.string.sound_timer_play);
                soundModeView.setText(soundText);
            }
        }
        else if (item.reserved2 == 0x02) {
            // Ring
            layoutSound.setVisibility(View.VISIBLE);
            String tuneText = "";
            ArrayList<NamedValue> rings = LightDataUtils.getRingtones(this.context);
            // The ringtone index is built from reserved6, reserved5, reserved4 and reserved3 in
            // that order and used directly as a list position, so it must lie within the
            // getRingtones list or rings.get throws.
            int ringId = ByteUtils.bytesToInt32LE(new byte[]{item.reserved6,item.reserved5,item.reserved4,item.reserved3});
            NamedValue ring = rings.get(ringId);
            tuneText = ring.label;
            if (item.reserved7 > 0) {
                // play for a number of minutes
                String soundText = tuneText + ", " + item.reserved7 + this.context.getString(R.string.TIMER_SUN_minute);
                soundModeView.setText(soundText);
            }
            else {
                String soundText = tuneText + ", " + this.context.getString(R.string.sound_timer_play);
                soundModeView.setText(soundText);
            }
        }

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row per call, and convertView is not reused.
        convertView = inflater.inflate(R.layout.uc_cell_timeritem_speaker, null);

        TextView timeTextView = (TextView)convertView.findViewById(R.id.uc_cell_timeritem_tvTime);
        BorderTextView lightInfo = (BorderTextView)convertView.findViewById(R.id.uc_cell_timeritem_tvStaticColor);
        TextView soundModeView = (TextView)convertView.findViewById(R.id.uc_cell_timeritem_tvSoundMode);
        TextView mode = (TextView)convertView.findViewById(R.id.uc_cell_timeritem_tvRunMode);
        TextView weekInfo = (TextView)convertView.findViewById(R.id.uc_cell_timeritem_tvDayInfo);
        LinearLayout lightLayout = (LinearLayout)convertView.findViewById(R.id.layoutLight);
        LinearLayout soundLayout = (LinearLayout)convertView.findViewById(R.id.layoutSound);

        TimerDetailItem item = this.items.get(position);
        String time = this.timeFormat.format(item.hour) + ":" + this.timeFormat.format(item.minute);
        timeTextView.setText(time);

        // No repeat day means a one-off timer that shows its date, with year as an offset from
        // 2000; all seven days show the every-day text, and otherwise days run from Monday at
        // index 0 to Sunday at 6, with unselected days grayed.
        boolean[] days = item.getRepeatDays();
        if (TimerDetailItem.isNoneSelected(days)) {
            int year = 2000 + item.year;
            String date = this.timeFormat.format(year) + "-" + this.timeFormat.format(item.month) + "-"
                    + this.timeFormat.format(item.day);
            weekInfo.setText(date);
        }
        else if (TimerDetailItem.isAllSelected(days)){
            String value = this.context.getString(R.string.TIMER_Every_Day);
            weekInfo.setText(value);
        }
        else{
            String content = "";
            for (int i = 0; i < days.length; i++) {
                boolean v = days[i];
                String day = "";
                String week = "";
                if (i == 0) {
                    // Monday ---
                    week = this.context.getString(R.string.TIMER_Mo);
                    day = week + " ";
                }
                else if (i == 1) {
                    week = this.context.getString(R.string.TIMER_Tu);
                    day = week + " ";
                }
                else if (i == 2) {
                    week = this.context.getString(R.string.TIMER_We);
                    day = week + " ";
                }
                else if (i == 3) {
                    week = this.context.getString(R.string.TIMER_Th);
                    day = week + " ";
                }
                else if (i == 4) {
                    week = this.context.getString(R.string.TIMER_Fr);
                    day = week + " ";
                }
                else if (i == 5) {
                    week = this.context.getString(R.string.TIMER_Sa);
                    day = week + " ";
                }
                else if (i == 6) {
                    // Sunday ---
                    week = this.context.getString(R.string.TIMER_Su);
                    day = week + " ";
                }

                if (v) {
                    content += day;
                }
                else{
                    content += this.wrapGray(day);
                }
            }

            weekInfo.setText(Html.fromHtml(content));
        }

        // Runs for every row whatever the device type, since this layout always carries both light
        // and sound sections.
        bindSoundView(item,lightInfo,mode,soundModeView,lightLayout,soundLayout);

        // Inactive timers are dimmed to 40% opacity, while visibility stays as the binders set it.
        if (item.active) {
            timeTextView.setAlpha(1f);
            weekInfo.setAlpha(1f);
            mode.setAlpha(1f);
            lightInfo.setAlpha(1f);
            soundModeView.setAlpha(1f);
        }
        else{
            timeTextView.setAlpha(0.4f);
            weekInfo.setAlpha(0.4f);
            mode.setAlpha(0.4f);
            lightInfo.setAlpha(0.4f);
            soundModeView.setAlpha(0.4f);
        }


        return convertView;
    }
}
