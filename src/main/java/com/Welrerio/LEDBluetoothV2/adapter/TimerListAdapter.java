/*
 * Fills one row per CDTimer, reused or newly inflated. Each row shows the time as HH:mm and ON or
 * OFF text picked by isTurnNo. It also shows the every-day string, or else the date as the year
 * followed by the two-digit month and day. The mode part of the row layout is hidden.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.CDTimer;
import com.easyinno.meshblelight.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

// the stored timers of the timer-client lights: time, day and on/off
public class TimerListAdapter extends BaseAdapter {
    Context context;
    ArrayList<CDTimer> timers;
    int deviceType;
    /**
     * Pads to two digits, so hour 7 and minute 5 show as "07:05".
     */
    DecimalFormat nf = new DecimalFormat("00");

    public TimerListAdapter(Context context, ArrayList<CDTimer> timers, int deviceType) {
        this.context = context;
        this.timers = timers;
        this.deviceType = deviceType;
    }

    /**
     * Typed access to a timer, which getItem also uses.
     */
    public CDTimer getTimer(int position) {
        return timers.get(position);
    }

    @Override
    public int getCount() {
        return timers.size();
    }

    @Override
    public Object getItem(int position) {
        return getTimer(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.uc_cell_timeritem2, parent, false);
        // Every field is set on every bind, so a reused row keeps nothing from the timer it showed
        // before.
        CDTimer timer = getTimer(position);
        ((TextView) convertView.findViewById(R.id.uc_cell_timeritem_tvTime)).setText(nf.format(timer.getHour()) + ":" + nf.format(timer.getMinute()));
        ((TextView) convertView.findViewById(R.id.uc_cell_timeritem_tvPowerOn)).setText(timer.isTurnNo() ? R.string.txt_ON : R.string.txt_OFF);
        ((TextView) convertView.findViewById(R.id.uc_cell_timeritem_tvDayInfo)).setText(timer.isEveryDay() ? context.getString(R.string.TIMER_Every_Day)
                : timer.getYear() + "-" + nf.format(timer.getMonth()) + "-" + nf.format(timer.getDay()));
        // GONE removes the mode section and its space from every row, reused ones included.
        convertView.findViewById(R.id.uc_cell_timeritem_layoutToMode).setVisibility(View.GONE);
        return convertView;
    }
}
