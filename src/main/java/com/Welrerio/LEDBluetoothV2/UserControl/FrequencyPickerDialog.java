/*
 * Shows the enabled FM stations from FmFrequencyHelper in a full-screen popup, reports the tapped
 * station's value to the subclass and closes. The station list is read once, when the view is
 * built, and a new PopupWindow is created on each show.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.Welrerio.LEDBluetoothV2.Data.FmFrequencyHelper;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;
import java.util.List;

import smb.android.controls.BaseInflatedView;

// the saved FM stations that are enabled; a tap picks one (its frequency in kHz)
public abstract class FrequencyPickerDialog extends BaseInflatedView {
    public FrequencyPickerDialog(Context context) {
        super(context);
        inflateLayout(R.layout.uc_pop_frequency_picker);
        this.initViews();
    }

    Button cancelButton;
    ListView listView;
    List<NamedValue> stations;

    private void initViews()
    {
        cancelButton = getView().findViewById(R.id.uc_pop_frequency_picker_btnCancel);
        listView = getView().findViewById(R.id.uc_pop_frequency_picker_lstView);
        stations = FmFrequencyHelper.getEnabledFrequencies(getContext());
        ArrayList<String> labels = new ArrayList<String>();
        for (NamedValue station : stations) {
            // The value is divided by 1000 as a float, so 98500 shows as 98.5MHz, followed by the
            // label when there is one.
            labels.add(station.value / 1000f + "MHz" + (station.label == null ? "" : "  " + station.label));
        }
        listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match stations because the labels were built in the same order.
                onFrequencySelected(stations.get(position).value);
                // popupWindow stays null until show runs, so a tap before that only reports the
                // value.
                if (popupWindow !=  null) popupWindow.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow !=  null) popupWindow.dismiss();
            }
        });
    }
    PopupWindow popupWindow;
    public void show(View anchorView, int gravity, int x, int y) {
        popupWindow = new PopupWindow(this.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // The translucent black background covers the screen behind the list.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C8000000")));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(anchorView, gravity, x, y);
    }
    public abstract void onFrequencySelected(int frequency);
}
