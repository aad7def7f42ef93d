/*
 * Checks the Data tables and DeviceGroupHelper against a Robolectric application context: plain
 * save and lookup on GroupDeviceTable and CDTimerTable, group creation and deletion, sorting found
 * lights into groups, the four-light limit in saveDeviceWithLimit, and enabling FM stations. Each
 * test writes its own rows and then reads them back through the same context. Its counts assume
 * tables that start empty.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import static org.junit.Assert.*;

import android.content.Context;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataTablesTest {
    /**
     * Every table and helper in a test opens on this one context, so rows saved through one are
     * seen by the others.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an unsaved light whose name is "L" plus the mac, so light("A") is named "LA".
     */
    private static LedDeviceInfo light(String mac) {
        LedDeviceInfo d = new LedDeviceInfo();
        d.setMac(mac);
        d.setName("L" + mac);
        return d;
    }

    @Test
    public void groupDeviceTable_updatesInPlaceAndFindsByGroupAndUniId() {
        GroupDeviceTable table = new GroupDeviceTable(context);
        GroupDevice a = new GroupDevice();
        a.setUniID("A");
        a.setGroupUniID("g1");
        table.save(a);
        a.setLocalName("kitchen");
        // Saving the same object a second time updates its row instead of adding another one: the
        // group lookup below still finds a single record, now with the local name.
        table.save(a);
        GroupDevice b = new GroupDevice();
        b.setUniID("B");
        b.setGroupUniID("g2");
        table.save(b);

        ArrayList<GroupDevice> g1 = table.findByGroup("g1");
        assertEquals(1, g1.size());
        assertEquals("kitchen", g1.get(0).getLocalName());
        assertEquals("g2", table.findByUniId("B").getGroupUniID());
        // An id with no row gives null rather than an empty record.
        assertNull(table.findByUniId("C"));
    }

    @Test
    public void deviceGroupTable_createQueryAndDeleteReleasesDevices() {
        GroupDetail group = DeviceGroupHelper.createGroup("Hall", context);
        // The empty list names no enabled lights; since the group is empty, the limit does not
        // come into play here.
        DeviceGroupHelper.saveDeviceWithLimit(light("A"), new ArrayList<String>(), group.getUniId(), context);

        ArrayList<GroupDetail> all = new DeviceGroupTable(context).queryAll();
        assertEquals(1, all.size());
        assertEquals("Hall", all.get(0).getName());
        assertEquals(group.getUniId(), all.get(0).getUniId());

        DeviceGroupHelper.deleteGroup(group.getUniId(), context);
        assertTrue(new DeviceGroupTable(context).queryAll().isEmpty());
        // The device record outlives its group: deleting the group leaves the record in place with
        // a null group id.
        assertNull(DeviceGroupHelper.findRecord("A", context).getGroupUniID());
    }

    @Test
    public void groupDevices_setsGroupOfGroupedLightsAndPutsOthersInHiddenDefaultGroup() {
        GroupDetail group = DeviceGroupHelper.createGroup("Hall", context);
        DeviceGroupHelper.saveDeviceWithLimit(light("A"), new ArrayList<String>(), group.getUniId(), context);
        LedDeviceInfo a = light("A");
        LedDeviceInfo b = light("B");

        // Created groups come first and a hidden default group comes last. The group id is written
        // into the LedDeviceInfo that was passed in, not into a copy.
        ArrayList<GroupDetail> groups = DeviceGroupHelper.groupDevices(new ArrayList<>(Arrays.asList(a, b)), context);

        assertEquals(2, groups.size());
        assertEquals(Arrays.asList(a), groups.get(0).getDevices());
        assertEquals(group.getUniId(), a.getGroupUniID());
        GroupDetail last = groups.get(1);
        assertFalse(last.isVisible());
        assertEquals(Arrays.asList(b), last.getDevices());
    }

    @Test
    public void saveDeviceWithLimit_releasesFirstDisabledDeviceOfFullGroup() {
        // "3" is the only mac saved below that is not in the enabled list.
        ArrayList<String> enabled = new ArrayList<>(Arrays.asList("1", "2", "4"));
        for (String mac : Arrays.asList("1", "2", "3", "4")) {
            DeviceGroupHelper.saveDeviceWithLimit(light(mac), enabled, "g", context);
        }
        // The group already holds 1, 2, 3 and 4, so saving 5 releases the first of them that is
        // not enabled, which is 3. The group stays at four, and the released record keeps an
        // empty-string group id rather than null.
        DeviceGroupHelper.saveDeviceWithLimit(light("5"), enabled, "g", context);

        assertEquals(4, new GroupDeviceTable(context).findByGroup("g").size());
        assertEquals("", DeviceGroupHelper.findRecord("3", context).getGroupUniID());
        assertEquals("g", DeviceGroupHelper.findRecord("5", context).getGroupUniID());
    }

    @Test
    public void fmFrequencyTable_enableKeepsStationNameAndDisableAllHidesAll() {
        FmFrequencyHelper.saveFrequency(1015, "Radio One", context);
        FmFrequencyHelper.disableAllFrequencies(context);
        assertTrue(FmFrequencyHelper.getEnabledFrequencies(context).isEmpty());

        // 980 was never saved, yet both come back enabled, so enabling a missing frequency creates
        // its row. 1015 keeps the name it was saved with.
        FmFrequencyHelper.enableFrequencies(new int[]{1015, 980}, context);
        List<NamedValue> enabled = FmFrequencyHelper.getEnabledFrequencies(context);
        assertEquals(2, enabled.size());
        assertEquals("Radio One", FmFrequencyHelper.findFrequencies(new int[]{1015}, context).get(0).label);
    }

    @Test
    public void cdTimerTable_queriesTimersOfOneDevice() {
        CDTimerTable table = new CDTimerTable(context);
        CDTimer t = new CDTimer();
        t.setUniID("t1");
        t.setDeviceUniID("A");
        t.setHour(7);
        t.setTurnNo(true);
        table.save(t);
        CDTimer other = new CDTimer();
        other.setUniID("t2");
        other.setDeviceUniID("B");
        table.save(other);

        // Only the timer whose device id is "A" comes back, with its hour and flag as they were
        // saved.
        ArrayList<CDTimer> res = table.queryByDevice("A");
        assertEquals(1, res.size());
        assertEquals(7, res.get(0).getHour());
        assertTrue(res.get(0).isTurnNo());
    }
}
