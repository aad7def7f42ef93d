/*
 * Shows a list of NamedValue labels as a full-screen modal popup and reports which row the user
 * taps. A subclass supplies onItemSelected. Callers construct the sheet, call setItems, then call
 * show with any view in the target window. The sheet and its ItemAdapter hold the same list
 * object, so the position the list reports indexes both. Picking a row calls onItemSelected and
 * then closes the popup; the cancel button or a tap on the sheet's root view closes it without a
 * selection.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.easyinno.meshblelight.R;
import smb.android.controls.BaseInflatedView;

import java.util.ArrayList;

abstract public class ActionSheet extends BaseInflatedView {
    Button cancelButton;
    ListView listView;
    /**
     * Null until the first show, so dismiss is a no-op before then; each show replaces it with a
     * new window, and dismiss closes only the latest one.
     */
    PopupWindow popupWindow;
    ArrayList<NamedValue> items;



    /**
     * Called with the tapped row's position and item before the popup is dismissed, so the sheet
     * is still on screen while it runs.
     */
    public abstract void onItemSelected(int index, NamedValue item);

    public ActionSheet(Context context) {
        super(context);
        inflateLayout(R.layout.uc_pop_actionsheet);
        initViews();
    }

    private void initViews() {
        cancelButton = (Button) getView().findViewById(R.id.uc_pop_actionsheet_btnCancel);
        listView = (ListView) getView().findViewById(R.id.uc_pop_actionsheet_lstView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // items must already be set through setItems; position comes from the same list
                // the adapter draws, so get(position) is the tapped row.
                NamedValue item = items.get(position);
                ActionSheet.this.onItemSelected(position, item);
                dismiss();
            }
        });

        // Clicks that land on the root view rather than on a list row or the button close the
        // sheet without reporting a selection.
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupWindow!=null){
                    popupWindow.dismiss();
                }
            }
        });
    }

    public void dismiss() {
        if (popupWindow != null)
            popupWindow.dismiss();
    }

    /**
     * Builds a new focusable popup that fills the anchor's window and centers it; the anchor only
     * supplies that window, since both offsets are 0.
     */
    public void show(View view) {
        popupWindow = new PopupWindow(getView(), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Alpha 200 of 255 dims the screen behind the list with mostly opaque black.
        ColorDrawable cd = new ColorDrawable(Color.argb(200, 0, 0, 0));
        popupWindow.setBackgroundDrawable(cd);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Stores the list and installs a fresh adapter over the same list object; call it before show,
     * so that row clicks find their items.
     */
    public void setItems(ArrayList<NamedValue> items) {
        this.items = items;
        this.adapter = new ItemAdapter(getContext(), items);
        listView.setAdapter(adapter);
    }

    /**
     * Renders each NamedValue as a centered, bold label, and uses each row's position as its id.
     */
    static class ItemAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<NamedValue> items;

        public ItemAdapter(Context context, ArrayList<NamedValue> items) {
            super();
            this.context = context;
            this.items = items;
        }

        public NamedValue getItemAt(int index) {
            return items.get(index);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int index, View view, ViewGroup group) {
            // A new TextView is built for every row; the view offered for reuse is not used.
            TextView textView = new TextView(context);
            textView.setTextColor(Color.parseColor("#FF23a1ee"));
            textView.setGravity(Gravity.CENTER);

            // Only the row at selectedPosition gets the grey highlight; its starting value of -1
            // matches no row, and other rows get a background with alpha 00, which is fully
            // transparent.
            if(selectedPosition==index){
                textView.setBackgroundColor(Color.parseColor("#FFd9dce3"));
            }
            else{
                textView.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            }

            textView.setTextSize(20);
            // The padding of 8 goes through App.scaleByDensity and is cast to whole pixels.
            int padding = (int) App.scaleByDensity(8);
            textView.setPadding(padding, padding, padding, padding);

            textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

            NamedValue item = getItemAt(index);
            // A null entry still yields a styled row, just without text.
            if (item != null) {
                textView.setText(item.label);
            }
            return textView;
        }

        private int selectedPosition=-1;

    }

    ItemAdapter adapter;
}
