/*
 * Shows a full-screen popup with a list in which several entries can be ticked, and passes the
 * ticked ones to a subclass through onItemsSelected. The constructor inflates the layout and wires
 * the cancel and confirm buttons. setItems then builds the adapter that holds the selection state,
 * and each row tap toggles one entry in it. Confirm reads the selection back from the adapter
 * before closing the window that show opened.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.adapter.ValueItemMultiAdapter;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

import smb.android.controls.BaseInflatedView;

public abstract class MultiItemPicker extends BaseInflatedView {
    public MultiItemPicker(Context context) {
        super(context);
        inflateLayout(R.layout.uc_pop_valueitem_multi_picker);
        this.initViews();
    }

    Button cancelButton;
    Button confirmButton;
    TextView titleView;
    ListView listView;

    private void initViews()
    {
        cancelButton = getView().findViewById(R.id.uc_pop_valueitem_multi_picker_btnCancel);
        confirmButton = getView().findViewById(R.id.uc_pop_valueitem_multi_picker_btnConfirm);
        listView = getView().findViewById(R.id.uc_pop_valueitem_multi_picker_lstView);
        titleView = getView().findViewById(R.id.uc_pop_valueitem_multi_picker_tvTitle);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow !=  null) popupWindow.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setItems must have run before confirm is pressed, because the adapter is only
                // created there and is null until then. The callback runs before the window is
                // dismissed.
                onItemsSelected(adapter.getSelectedItems());
                if (popupWindow !=  null) popupWindow.dismiss();
            }
        });
    }
    PopupWindow popupWindow;
    /**
     * Each call builds a new focusable window and keeps only the latest in popupWindow, so cancel
     * and confirm close the one shown most recently.
     */
    public void show(View anchorView, int gravity, int x, int y) {
        popupWindow = new PopupWindow(this.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C8000000")));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(anchorView, gravity, x, y);
    }
    public void setTitle(String title){
        this.titleView.setText(title);
    }
    ArrayList<NamedValue> items;
    ValueItemMultiAdapter adapter;
    public abstract void onItemsSelected(ArrayList<NamedValue> selectedItems);
    /**
     * Each call replaces the adapter, so confirm only reads ticks made since the latest call.
     */
    public void setItems(ArrayList<NamedValue> items){
        this.items = items;
        adapter = new ValueItemMultiAdapter(getContext(), this.items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the row index in the list view, passed straight to the adapter to
                // flip that entry.
                adapter.toggleItem(position);
            }
        });
    }
}
