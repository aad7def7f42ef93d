/*
 * Renders scheduled timers as list rows, showing each timer's time, on/off state, date or repeat
 * days, and what it will do. getView fills the common fields, then passes the action area to
 * bindModeView, or to bindSoundView for device type 245. bindSoundView itself falls back to
 * bindModeView for effects that are not sound. Both binders receive the on/off label and may hide
 * or retitle it, so they must run after getView sets ON or OFF.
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
import smb.bytes.TimeFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Row count and items come straight from the timer list passed in, and positions double as item
 * ids.
 */
public class TimerItemAdapter extends BaseAdapter {
    Context context;
    ArrayList<TimerDetailItem> items;
    LayoutInflater inflater;
    DecimalFormat timeFormat;
    /**
     * Picks the binder in getView, where 245 uses the sound path, and decides whether RGB timers
     * on types 34 and 50 are shown as CCT.
     */
    int deviceType;
    int minDeviceVersion = 0xff;

    public TimerItemAdapter(Context context, ArrayList<TimerDetailItem> timerList, int deviceType, int minDeviceVersion) {
        this.deviceType = deviceType;
        this.minDeviceVersion = minDeviceVersion;
        this.items = timerList;
        this.context = context;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Pads to at least two digits, so month 3 becomes "03", while a four-digit year passes
        // through unchanged.
        timeFormat = new DecimalFormat("00");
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
     * The markup only shows as colour because getView renders the assembled day string through
     * Html.fromHtml.
     */
    private String wrapGray(String content) {
        return "<font color=\"#505050\">" + content + "</font>";
    }

    /**
     * Effect 3 is a sound timer that shows only the play text, effects 0 and 2 blank the action
     * area, and any other effect is bound as a light action by bindModeView.
     */
    private void bindSoundView(TimerDetailItem item, View layoutToMode,TextView lightInfoView, TextView lightColorView, TextView lightWWInfoView,TextView lightModeView, TextView stateInfoView) {

        if (item.effect == 3) {
            lightInfoView.setVisibility(View.GONE);
            lightColorView.setVisibility(View.GONE);
            lightWWInfoView.setVisibility(View.GONE);
            // stateInfoView is the row's on/off label; INVISIBLE keeps its space while the sound
            // text replaces it.
            stateInfoView.setVisibility(View.INVISIBLE);
            lightModeView.setVisibility(View.VISIBLE);

            // reserved7 is a duration in minutes, and at zero only the source name is shown; a
            // reserved2 other than 1 or 2 leaves the mode text as inflated.
            if (item.reserved7 > 0) {
                // play for a number of minutes
                if (item.reserved2 == 0x01) {
                    // Broadcasting
                    lightModeView.setText(context.getString(R.string.sound_timer_paly_fm) + item.reserved7 + context.getString(R.string.TIMER_SUN_minute));
                }else if (item.reserved2 == 0x02) {
                    // Ring
                    lightModeView.setText(context.getString(R.string.sound_timer_paly_ring) + item.reserved7 + context.getString(R.string.TIMER_SUN_minute));
                }
            }else {
                // timer play
                if (item.reserved2 == 0x01) {
                    // Broadcasting
                    lightModeView.setText(context.getString(R.string.sound_timer_paly_fm));
                }else if (item.reserved2 == 0x02) {
                    // Ring
                    lightModeView.setText(context.getString(R.string.sound_timer_paly_ring));
                }
            }
        }
        else if (item.effect == 0 || item.effect == 2) {
            // INVISIBLE rather than GONE keeps the row height equal to rows that show an action.
            layoutToMode.setVisibility(View.INVISIBLE);
        }
        else{
            bindModeView(item,layoutToMode,lightInfoView,lightColorView,lightWWInfoView,lightModeView,stateInfoView);
        }
    }

    /**
     * Effect 65 is an RGB colour, 66 a warm/cool mix, and 0xA1/0xA2 a brightness fade; 0, or an
     * effect unknown to LightDataUtils.findMode, blanks the area, and any other effect shows its
     * mode label.
     */
    private void bindModeView(TimerDetailItem item, View layoutToMode,TextView lightInfoView, TextView lightColorView, TextView lightWWInfoView,TextView lightModeView, TextView stateInfoView){

        if (item.effect == 0) {
            layoutToMode.setVisibility(View.INVISIBLE);
        }
        else if (item.effect == 65) {
            // RGB
            lightInfoView.setVisibility(View.VISIBLE);
            lightColorView.setVisibility(View.VISIBLE);
            lightWWInfoView.setVisibility(View.VISIBLE);
            lightModeView.setVisibility(View.GONE);
            // types 34 and 50 show the timer as a CCT value
            if (this.deviceType == 34 || this.deviceType == 50) {

                lightInfoView.setVisibility(View.GONE);
                lightColorView.setVisibility(View.GONE);

                // For these types the colour slots carry white levels, speed as warm and red as
                // cool, scaled to a rounded percent, e.g. speed 128 gives 128/255 ≈ 0.502, shown
                // as 50%; masking with 0xFF turns a signed byte such as -1 into 255.
                float warm = (item.speed & 0xFF) / 255f;
                float cool = (item.red & 0xFF) / 255f;
                String text1 = this.context.getString(R.string.TIMER_modeRunMode_CCT);
                // The localized template holds {WW} and {CW} placeholders, which are replaced in
                // turn.
                String text2 = text1.replace("{WW}", String.valueOf(Math.round(warm * 100)) + "%");
                text2 = text2.replace("{CW}", String.valueOf(Math.round(cool * 100)) + "%");

                lightWWInfoView.setText(text2);

            }
            else {
                // Colour bytes sit one field over: speed is red, red is green and green is blue.
                int r = item.speed & 0xFF;
                int g = item.red & 0xFF;
                int b = item.green & 0xFF;
                float[] hsv = new float[3];
                Color.colorToHSV(Color.rgb(r, g, b), hsv);

                // The HSV value gives the brightness text, e.g. rgb(128, 0, 0) has V = 128/255,
                // shown as 50%.
                String infoText = String.valueOf(Math.round(hsv[2] * 100)) + "%";
                lightInfoView.setText(infoText);

                // Forcing V to 1 before converting back paints the swatch with the pure hue and
                // saturation, so a dim colour stays visible while its brightness lives in the
                // text.
                hsv[2] = 1;
                int aColor = Color.HSVToColor(hsv);
                lightInfoView.setBackgroundColor(aColor);
                float warm = (item.blue & 0xFF) / 255f;
                //TIMER_WW_Lable
                infoText = context.getString(R.string.TIMER_WW_Lable) + " " + String.valueOf(Math.round(warm * 100)) + "%";
                lightWWInfoView.setText(infoText);
            }
        }
        else if(item.effect == 66){
            // CCT
            lightInfoView.setVisibility(View.GONE);
            lightColorView.setVisibility(View.GONE);
            lightWWInfoView.setVisibility(View.VISIBLE);
            lightModeView.setVisibility(View.GONE);

            // CCT timers keep warm in blue and cool in reserved1, unlike the 34/50 RGB case, which
            // uses speed and red.
            float warm = (item.blue & 0xFF) / 255f;
            float cool = (item.reserved1 & 0xFF) / 255f;
            String text1 = this.context.getString(R.string.TIMER_modeRunMode_CCT);
            String text2 = text1.replace("{WW}", String.valueOf(Math.round(warm * 100)) + "%");
            text2 = text2.replace("{CW}", String.valueOf(Math.round(cool * 100)) + "%");

            lightWWInfoView.setText(text2);
        }
        else if (item.effect == (byte) 0xA1 || item.effect == (byte) 0xA2) {

            // Sunrise (0xA1) and sunset (0xA2) timers show a title in the on/off label and a
            // brightness fade in the mode view.
            lightInfoView.setVisibility(View.GONE);
            lightColorView.setVisibility(View.GONE);
            lightWWInfoView.setVisibility(View.GONE);
            lightModeView.setVisibility(View.VISIBLE);

            ByteUtils.readUint16LE(new byte[]{item.speed,item.red});

            // This replaces the ON text getView wrote into the same label, so that label must be
            // set before binding.
            stateInfoView.setVisibility(View.VISIBLE);
            if (item.effect == (byte) 0xA1) {
                stateInfoView.setText(this.context.getString(R.string.TIMER_SUN_Title_Sunrise));
            }
            else{
                stateInfoView.setText(this.context.getString(R.string.TIMER_SUN_Title_Sunset));
            }

            int startBrightness = item.red & 0xFF;
            int endBrightness = item.green & 0xFF;
            String modeText = this.context.getString(R.string.str_Brightness);
            // Integer division truncates, e.g. start 255 gives 100% and end 128 gives 12800/255 =
            // 50%.
            modeText += ": " + (startBrightness * 100/255) + "%    →    " + (endBrightness * 100/255) + "%";
            lightModeView.setText(modeText);
        }
        else {

            // Remaining effects are looked up by value, and a null result blanks the area.
            NamedValue modeItem = LightDataUtils.findMode(item.effect, this.context);
            if (modeItem != null) {
                lightInfoView.setVisibility(View.GONE);
                lightColorView.setVisibility(View.GONE);
                lightWWInfoView.setVisibility(View.GONE);
                lightModeView.setVisibility(View.VISIBLE);

                lightModeView.setText(modeItem.label);
            }
            else{
                layoutToMode.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and the recycled convertView is ignored, so nothing
        // from an earlier row carries over.
        convertView = inflater.inflate(R.layout.uc_cell_timeritem2, null);

        TextView timeTextView = (TextView)convertView.findViewById(R.id.uc_cell_timeritem_tvTime);
        TextView power = (TextView)convertView.findViewById(R.id.uc_cell_timeritem_tvPowerOn);
        BorderTextView lightInfo = (BorderTextView)convertView.findViewById(R.id.uc_cell_timeritem_tvStaticColor);
        TextView lightColor = (TextView)convertView.findViewById(R.id.uc_cell_timeritem_tvRGBLable);
        TextView LightWWInfo = (TextView)convertView.findViewById(R.id.uc_cell_timeritem_tvWWInfo);
        TextView mode = (TextView)convertView.findViewById(R.id.uc_cell_timeritem_tvRunMode);
        TextView weekInfo = (TextView)convertView.findViewById(R.id.uc_cell_timeritem_tvDayInfo);
        LinearLayout layoutToMode = (LinearLayout)convertView.findViewById(R.id.uc_cell_timeritem_layoutToMode);
        TimerDetailItem item = this.items.get(position);
        String time = TimeFormatter.formatTime(context, item.hour, item.minute);
        timeTextView.setText(time);

        if (item.enabled) {
            power.setText(this.context.getString(R.string.txt_ON));
        }
        else{
            power.setText(this.context.getString(R.string.txt_OFF));
        }

        // With no repeat day the timer runs once and its date is shown, with year stored as an
        // offset from 2000, e.g. year 24, month 3 and day 7 give 2024-03-07.
        boolean[] days = item.getRepeatDays();
        if (TimerDetailItem.isNoneSelected(days)) {
            int year = 2000 + item.year;
            String date = timeFormat.format(year) + "-" + timeFormat.format(item.month) + "-"
                    + timeFormat.format(item.day);
            weekInfo.setText(date);
        }
        else if (TimerDetailItem.isAllSelected(days)){
            String value = this.context.getString(R.string.TIMER_Every_Day);
            weekInfo.setText(value);
        }
        else{
            String content = "";
            // Index 0 is Monday through index 6 Sunday, and each label gets a trailing space;
            // selected days keep normal colour and the rest are grayed, e.g. for Mo and We only,
            // Tu and Th–Su are gray.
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

        // A disabled timer keeps the action area's space but shows nothing in it.
        if (!item.enabled) {
            layoutToMode.setVisibility(View.INVISIBLE);
        }
        else{
            layoutToMode.setVisibility(View.VISIBLE);
            // type 245 uses the sound timer layout
            if (this.deviceType != 245) {
                bindModeView(item, layoutToMode, lightInfo,lightColor,LightWWInfo,mode,power);
            }
            else {
                bindSoundView(item, layoutToMode,lightInfo,lightColor,LightWWInfo,mode,power);
            }
        }

        // Inactive timers are dimmed to 40% opacity, while visibility stays as the binders left
        // it.
        if (item.active) {
            timeTextView.setAlpha(1f);
            power.setAlpha(1f);
            weekInfo.setAlpha(1f);
            lightColor.setAlpha(1f);
            mode.setAlpha(1f);
            lightInfo.setAlpha(1f);
            LightWWInfo.setAlpha(1f);
        }
        else{
            timeTextView.setAlpha(0.4f);
            power.setAlpha(0.4f);
            weekInfo.setAlpha(0.4f);
            lightColor.setAlpha(0.4f);
            mode.setAlpha(0.4f);
            lightInfo.setAlpha(0.4f);
            LightWWInfo.setAlpha(0.4f);
        }


        return convertView;
    }

}
