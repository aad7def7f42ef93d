// The start: does the host's part only. Robolectric runs the real App and DeviceListActivity from the manifest with the
// stand-in lights (setting -Dlights=name:type:version:fresh|running,...) in range, lets the scan run and prints the list.
package com.easyinno.meshblelight.standin;

import android.Manifest;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Data.GroupDetail;
import com.Welrerio.LEDBluetoothV2.DeviceListActivity;
import com.easyinno.meshblelight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        StandInLights lights = StandInLights.fromSetting(System.getProperty("lights"));
        lights.inRange();
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // Each pass advances the main looper by 100 ms and then sleeps 100 ms of real time. Over
        // 50 passes that is about five seconds, or roughly 25 advertising rounds from the worker
        // thread, before the list is read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.activity_devicelist_lstDevice)).getExpandableListAdapter();
        System.out.println("Device list:");
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            GroupDetail group = (GroupDetail) adapter.getGroup(g);
            if (group.isVisible())
                System.out.println("[" + group.getName() + "]");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                LedDeviceInfo device = (LedDeviceInfo) adapter.getChild(g, c);
                System.out.println("  " + device.getName() + "  " + device.getMac() + (device.getType() == 0 ? "  (new: add)" : "  type " + device.getType()));
            }
        }
        lights.close();
    }
}
