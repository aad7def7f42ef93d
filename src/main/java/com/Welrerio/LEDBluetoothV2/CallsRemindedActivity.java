/*
 * Shows the ringtones from LightDataUtils.getRingtones as a single-choice list. Tapping a row
 * turns that ring's value into a 32-bit byte array, wraps it with SpeakerProtocol.buildIdCommand
 * and sends it through BleManager to every device id passed in the "DeviceUniIDs" extra. The back
 * button closes the screen.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.SpeakerProtocol;
import com.Welrerio.LEDBluetoothV2.Data.LightDataUtils;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

import smb.android.controls.SMBActivityBase;
import smb.bytes.ByteUtils;

// the speaker bulb's call reminder: the ring it plays, sent to the bulb when chosen
public class CallsRemindedActivity extends SMBActivityBase {

    /**
     * Each constant pairs a ring id from 1 to 6 with a display label, in declaration order.
     */
    public enum RING_NAME {
        RING_1(1, "Ring 1"),
        RING_2(2, "Ring 2"),
        RING_3(3, "Ring 3"),
        RING_4(4, "Ring 4"),
        RING_5(5, "Ring 5"),
        RING_6(6, "Ring 6");

        public final int ringId;
        public final String label;

        RING_NAME(int ringId, String label) {
            this.ringId = ringId;
            this.label = label;
        }
    }

    /**
     * Read as a String array extra, so it is null when the caller put no "DeviceUniIDs" extra.
     */
    String[] deviceUniIds;
    /**
     * Kept as a field so the click handler indexes the same list the adapter was built from.
     */
    ArrayList<NamedValue> rings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calls_reminded);
        deviceUniIds = getIntent().getStringArrayExtra("DeviceUniIDs");
        rings = LightDataUtils.getRingtones(this);

        ArrayList<String> labels = new ArrayList<String>();
        for (NamedValue ring : rings) {
            labels.add(ring.label);
        }
        ListView listView = (ListView) findViewById(R.id.activity_calls_reminded_lstRings);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes rings directly, which works because the labels were added
                // in the same order as rings.
                BleManager.getInstance().sendCommand(deviceUniIds, SpeakerProtocol.buildIdCommand(ByteUtils.int32ToBytes(rings.get(position).value)));
            }
        });
        ((ImageButton) findViewById(R.id.activity_calls_reminded_btnBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes this screen; the last ring sent stays on the device.
                finish();
            }
        });
    }
}
