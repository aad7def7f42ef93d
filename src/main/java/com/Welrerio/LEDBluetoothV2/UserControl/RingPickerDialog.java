/*
 * Shows a full-screen popup listing rings for a set of speaker devices. The constructor inflates
 * the layout, stores the device ids and the ring list, then wires the views. Tapping a row sends
 * that ring's value to every device in deviceUniIds through BleManager. The confirm button reads
 * the list's checked row and hands its value and label to the subclass's onRingSelected. Both
 * buttons dismiss the window that show created, and a dismissal reaches the overridable onDismiss.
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

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.SpeakerProtocol;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

import smb.android.controls.BaseInflatedView;
import smb.bytes.ByteUtils;

// the speaker bulbs' rings: a tap plays the ring on the bulbs, confirm picks it
public abstract class RingPickerDialog extends BaseInflatedView {
    public RingPickerDialog(Context context, int selectedRingId, String[] deviceUniIds, ArrayList<NamedValue> rings) {
        super(context);
        inflateLayout(R.layout.uc_pop_ring_picker);
        this.deviceUniIds = deviceUniIds;
        this.rings = rings;
        // Runs after both fields are assigned because it builds the labels and the checked row
        // from rings; calling it earlier would dereference a null list.
        this.initViews(selectedRingId);
    }

    Button cancelButton;
    Button confirmButton;
    ListView listView;
    String[] deviceUniIds;
    ArrayList<NamedValue> rings;

    private void initViews(int selectedRingId)
    {
        cancelButton = getView().findViewById(R.id.uc_pop_ring_picker_btnCancel);
        confirmButton = getView().findViewById(R.id.uc_pop_ring_picker_btnConfirm);
        listView = getView().findViewById(R.id.uc_pop_ring_picker_lstView);
        // Labels follow rings index for index, so list position i always maps back to
        // rings.get(i).
        ArrayList<String> labels = new ArrayList<String>();
        for (NamedValue ring : rings) {
            labels.add(ring.label);
        }
        listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, labels));
        // Checks the row whose value equals selectedRingId; when no ring matches, no row starts
        // checked.
        for (int i = 0; i < rings.size(); i++) {
            if (rings.get(i).value == selectedRingId) listView.setItemChecked(i, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only sends the ring's value, packed by int32ToBytes into a byte array, to
                // all listed devices; confirm later reads the list's checked position, not this
                // call.
                BleManager.getInstance().sendCommand(deviceUniIds, SpeakerProtocol.buildIdCommand(ByteUtils.int32ToBytes(rings.get(position).value)));
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popupWindow stays null until show runs, so cancel before show does nothing.
                if (popupWindow !=  null) popupWindow.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = listView.getCheckedItemPosition();
                // With nothing checked the callback is skipped but the window still closes;
                // onRingSelected runs before dismiss, so it comes before onDismiss.
                if (position != ListView.INVALID_POSITION) onRingSelected(rings.get(position).value, rings.get(position).label);
                if (popupWindow !=  null) popupWindow.dismiss();
            }
        });
    }
    PopupWindow popupWindow;
    public void show(View anchorView, int gravity, int x, int y) {
        // Each show builds a new window that fills the screen and replaces the previous reference.
        popupWindow = new PopupWindow(this.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C8000000")));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Forwards a dismissal to the onDismiss hook, whichever button caused it.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                RingPickerDialog.this.onDismiss();
            }
        });
        popupWindow.showAtLocation(anchorView, gravity, x, y);
    }
    public abstract void onRingSelected(int ringId, String ringName);
    public void onDismiss() {
    }
}
