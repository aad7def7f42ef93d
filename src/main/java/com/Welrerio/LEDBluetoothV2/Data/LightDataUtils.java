/*
 * Builds and loads the lighting data: saved custom color groups with their color items, per-device
 * countdown timers, and fixed lists of mode codes and ringtones paired with localized labels. A
 * group lives in two stores, CustomModeTable for the group row and ColorListStore for its items,
 * linked by the group's UniID. Loading and deleting a group therefore touch both stores, and
 * createDefaultGroup links new items by that id. Timers are keyed by device MAC, and saving
 * replaces the whole set for that device. The mode lists are rebuilt from string resources on
 * every call rather than cached.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;

import com.Welrerio.LEDBluetoothV2.CallsRemindedActivity;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;
import java.util.UUID;

public class LightDataUtils {
    /**
     * Run-mode types. In this class only TYPE_UNSET is used, as the starting type of a new group.
     */
    public static int TYPE_UNSET = 0;
    public static int TYPE_ZONE = 1;
    public static int TYPE_SCENE = 2;
    public static int TYPE_MUSIC = 3;

    /**
     * @return null or item
     */
    public static CustomMode loadGroup(Context context, String uniId) {
        CustomModeTable customModeTable = new CustomModeTable(context);
        ColorListStore colorListStore = new ColorListStore(context);

        // The group row is looked up first. When no row has this id, null is returned and the
        // color store is never queried. Otherwise the items are loaded by the group's own UniID
        // and attached before returning.
        CustomMode customMode = customModeTable.queryById(uniId);
        if (customMode == null)
            return null;
        ArrayList<ColorItem> items = colorListStore.loadItems(customMode.getUniID());
        customMode.setItems(items);
        return customMode;
    }

    /**
     * Returns a group in memory only; nothing is written to either store here. It gets a random
     * UUID, TYPE_UNSET and speed 50. It also gets four ARGB colors (opaque red, green, blue and
     * white) indexed 1 to 4. Each color points back through getUniID, which is why the id is set
     * before the items are built.
     */
    public static CustomMode createDefaultGroup(String name) {
        CustomMode newGroup = new CustomMode();
        newGroup.setUniID(UUID.randomUUID().toString());
        newGroup.setRunModeType(TYPE_UNSET);
        newGroup.setSpeed(50);
        newGroup.setItemName(name);
        ArrayList<ColorItem> newItems = new ArrayList<>();
        newItems.add(createColorItem(0xFFFF0000, 1, newGroup.getUniID()));
        newItems.add(createColorItem(0xFF00FF00, 2, newGroup.getUniID()));
        newItems.add(createColorItem(0xFF0000FF, 3, newGroup.getUniID()));
        newItems.add(createColorItem(0xFFFFFFFF, 4, newGroup.getUniID()));
        newGroup.setItems(newItems);
        return newGroup;
    }

    /**
     * Each item gets its own random UUID. groupId is stored as given, with no check that such a
     * group exists.
     */
    public static ColorItem createColorItem(int color, int index, String groupId) {
        ColorItem cItem = new ColorItem();
        cItem.setUniID(UUID.randomUUID().toString());
        cItem.setColor(color);
        cItem.setIndex(index);
        cItem.setGroupUniID(groupId);
        return cItem;
    }

    /**
     * Searches only the getLightModes list, codes 0x25 to 0x38, comparing value to modeIdx with
     * ==. For example, modeIdx 0x2A returns the entry labeled java_Mode_06. A basic-mode code such
     * as 0x08 finds nothing and yields null. The list and its strings are rebuilt on every call.
     */
    public static NamedValue findMode(int modeIdx, Context context) {
        ArrayList<NamedValue> modes = getLightModes(context);
        for (NamedValue m : modes) {
            if (m.value == modeIdx)
                return m;
        }
        return null;
    }

    public static ArrayList<NamedValue> getLightModes(Context context) {
        ArrayList<NamedValue> modes = new ArrayList<>();
        // Twenty codes from 0x25 to 0x38 in steps of one, labeled java_Mode_01 to java_Mode_20 in
        // the same order. Every code is below 0x80, so the byte cast keeps it positive.
        modes.add(new NamedValue((byte) 0x25, context.getString(R.string.java_Mode_01)));
        modes.add(new NamedValue((byte) 0x26, context.getString(R.string.java_Mode_02)));
        modes.add(new NamedValue((byte) 0x27, context.getString(R.string.java_Mode_03)));
        modes.add(new NamedValue((byte) 0x28, context.getString(R.string.java_Mode_04)));
        modes.add(new NamedValue((byte) 0x29, context.getString(R.string.java_Mode_05)));
        modes.add(new NamedValue((byte) 0x2A, context.getString(R.string.java_Mode_06)));
        modes.add(new NamedValue((byte) 0x2B, context.getString(R.string.java_Mode_07)));
        modes.add(new NamedValue((byte) 0x2C, context.getString(R.string.java_Mode_08)));
        modes.add(new NamedValue((byte) 0x2D, context.getString(R.string.java_Mode_09)));
        modes.add(new NamedValue((byte) 0x2E, context.getString(R.string.java_Mode_10)));
        modes.add(new NamedValue((byte) 0x2F, context.getString(R.string.java_Mode_11)));
        modes.add(new NamedValue((byte) 0x30, context.getString(R.string.java_Mode_12)));
        modes.add(new NamedValue((byte) 0x31, context.getString(R.string.java_Mode_13)));
        modes.add(new NamedValue((byte) 0x32, context.getString(R.string.java_Mode_14)));
        modes.add(new NamedValue((byte) 0x33, context.getString(R.string.java_Mode_15)));
        modes.add(new NamedValue((byte) 0x34, context.getString(R.string.java_Mode_16)));
        modes.add(new NamedValue((byte) 0x35, context.getString(R.string.java_Mode_17)));
        modes.add(new NamedValue((byte) 0x36, context.getString(R.string.java_Mode_18)));
        modes.add(new NamedValue((byte) 0x37, context.getString(R.string.java_Mode_19)));
        modes.add(new NamedValue((byte) 0x38, context.getString(R.string.java_Mode_20)));
        return modes;
    }

    public static ArrayList<CDTimer> loadTimers(String macString, Context context) {
        CDTimerTable cdTimerTable = new CDTimerTable(context);
        ArrayList<CDTimer> data = cdTimerTable.queryByDevice(macString);
        return data;
    }

    /**
     * Replaces the device's whole timer set. Each timer is first stamped with macString and a new
     * random UUID. Then all existing rows whose deviceUniID equals macString are deleted, and the
     * list is saved. The caller's timer objects are changed in place, and their ids differ after
     * each save. An empty list clears the device's timers.
     */
    public static void saveTimers(ArrayList<CDTimer> timers, String macString, Context context) {
        for (CDTimer timer : timers) {
            timer.setDeviceUniID(macString);
            timer.setUniID(UUID.randomUUID().toString());
        }
        CDTimerTable cdTimerTable = new CDTimerTable(context);
        // Deleting before saving means timers dropped from the list disappear instead of staying
        // beside the new ones.
        cdTimerTable.deleteByColumn("deviceUniID", macString);
        cdTimerTable.saveAll(timers);
    }

    /**
     * Twenty-three codes from 0x08 to 0x1E. The labels do not follow code order: 0x08 carries
     * java_Mode_20, 0x13 carries java_Mode_01 and 0x1B carries java_Mode_12. Codes 0x1C to 0x1E
     * add java_Mode_21 to java_Mode_23, which getLightModes does not use.
     */
    public static ArrayList<NamedValue> getBasicModes(Context context) {
        ArrayList<NamedValue> modes = new ArrayList<>();
        modes.add(new NamedValue((byte) 0x08, context.getString(R.string.java_Mode_20)));
        modes.add(new NamedValue((byte) 0x09, context.getString(R.string.java_Mode_02)));
        modes.add(new NamedValue((byte) 0x0A, context.getString(R.string.java_Mode_03)));
        modes.add(new NamedValue((byte) 0x0B, context.getString(R.string.java_Mode_04)));
        modes.add(new NamedValue((byte) 0x0C, context.getString(R.string.java_Mode_05)));
        modes.add(new NamedValue((byte) 0x0D, context.getString(R.string.java_Mode_06)));
        modes.add(new NamedValue((byte) 0x0E, context.getString(R.string.java_Mode_07)));
        modes.add(new NamedValue((byte) 0x0F, context.getString(R.string.java_Mode_08)));
        modes.add(new NamedValue((byte) 0x10, context.getString(R.string.java_Mode_09)));
        modes.add(new NamedValue((byte) 0x11, context.getString(R.string.java_Mode_10)));
        modes.add(new NamedValue((byte) 0x12, context.getString(R.string.java_Mode_11)));
        modes.add(new NamedValue((byte) 0x13, context.getString(R.string.java_Mode_01)));
        modes.add(new NamedValue((byte) 0x14, context.getString(R.string.java_Mode_13)));
        modes.add(new NamedValue((byte) 0x15, context.getString(R.string.java_Mode_14)));
        modes.add(new NamedValue((byte) 0x16, context.getString(R.string.java_Mode_15)));
        modes.add(new NamedValue((byte) 0x17, context.getString(R.string.java_Mode_16)));
        modes.add(new NamedValue((byte) 0x18, context.getString(R.string.java_Mode_17)));
        modes.add(new NamedValue((byte) 0x19, context.getString(R.string.java_Mode_18)));
        modes.add(new NamedValue((byte) 0x1A, context.getString(R.string.java_Mode_19)));
        modes.add(new NamedValue((byte) 0x1B, context.getString(R.string.java_Mode_12)));

        modes.add(new NamedValue((byte) 0x1C, context.getString(R.string.java_Mode_21)));
        modes.add(new NamedValue((byte) 0x1D, context.getString(R.string.java_Mode_22)));
        modes.add(new NamedValue((byte) 0x1E, context.getString(R.string.java_Mode_23)));
        return modes;
    }

    /**
     * Deletes the group row first, then every color item stored under the same id, through two
     * separate store calls.
     */
    public static void deleteGroup(Context context, String uniId) {
        CustomModeTable customModeTable = new CustomModeTable(context);
        ColorListStore colorListStore = new ColorListStore(context);

        customModeTable.deleteById(uniId);
        colorListStore.deleteItems(uniId);
    }

    /**
     * Sixteen codes, 0x25 to 0x34. This is the same range as getLightModes, but labeled with the
     * Xmas_light_mode strings, so a code's label depends on which list it is looked up in.
     * findMode only consults getLightModes.
     */
    public static ArrayList<NamedValue> getXmasModes(Context context) {
        ArrayList<NamedValue> modes = new ArrayList<>();
        modes.add(new NamedValue((byte) 0x25, context.getString(R.string.Xmas_light_mode1)));
        modes.add(new NamedValue((byte) 0x26, context.getString(R.string.Xmas_light_mode2)));
        modes.add(new NamedValue((byte) 0x27, context.getString(R.string.Xmas_light_mode3)));
        modes.add(new NamedValue((byte) 0x28, context.getString(R.string.Xmas_light_mode4)));
        modes.add(new NamedValue((byte) 0x29, context.getString(R.string.Xmas_light_mode5)));
        modes.add(new NamedValue((byte) 0x2A, context.getString(R.string.Xmas_light_mode6)));
        modes.add(new NamedValue((byte) 0x2B, context.getString(R.string.Xmas_light_mode7)));
        modes.add(new NamedValue((byte) 0x2C, context.getString(R.string.Xmas_light_mode8)));
        modes.add(new NamedValue((byte) 0x2D, context.getString(R.string.Xmas_light_mode9)));
        modes.add(new NamedValue((byte) 0x2E, context.getString(R.string.Xmas_light_mode10)));
        modes.add(new NamedValue((byte) 0x2F, context.getString(R.string.Xmas_light_mode11)));
        modes.add(new NamedValue((byte) 0x30, context.getString(R.string.Xmas_light_mode12)));
        modes.add(new NamedValue((byte) 0x31, context.getString(R.string.Xmas_light_mode13)));
        modes.add(new NamedValue((byte) 0x32, context.getString(R.string.Xmas_light_mode14)));
        modes.add(new NamedValue((byte) 0x33, context.getString(R.string.Xmas_light_mode15)));
        modes.add(new NamedValue((byte) 0x34, context.getString(R.string.Xmas_light_mode16)));
        return modes;
    }

    /**
     * Eighteen codes, 0x25 to 0x36. The first sixteen match getXmasModes, with 0x35 and 0x36
     * added, and each is labeled with an Xmas_plus_light_mode string.
     */
    public static ArrayList<NamedValue> getXmasPlusModes(Context context) {
        ArrayList<NamedValue> modes = new ArrayList<>();
        modes.add(new NamedValue((byte) 0x25, context.getString(R.string.Xmas_plus_light_mode1)));
        modes.add(new NamedValue((byte) 0x26, context.getString(R.string.Xmas_plus_light_mode2)));
        modes.add(new NamedValue((byte) 0x27, context.getString(R.string.Xmas_plus_light_mode3)));
        modes.add(new NamedValue((byte) 0x28, context.getString(R.string.Xmas_plus_light_mode4)));
        modes.add(new NamedValue((byte) 0x29, context.getString(R.string.Xmas_plus_light_mode5)));
        modes.add(new NamedValue((byte) 0x2A, context.getString(R.string.Xmas_plus_light_mode6)));
        modes.add(new NamedValue((byte) 0x2B, context.getString(R.string.Xmas_plus_light_mode7)));
        modes.add(new NamedValue((byte) 0x2C, context.getString(R.string.Xmas_plus_light_mode8)));
        modes.add(new NamedValue((byte) 0x2D, context.getString(R.string.Xmas_plus_light_mode9)));
        modes.add(new NamedValue((byte) 0x2E, context.getString(R.string.Xmas_plus_light_mode10)));
        modes.add(new NamedValue((byte) 0x2F, context.getString(R.string.Xmas_plus_light_mode11)));
        modes.add(new NamedValue((byte) 0x30, context.getString(R.string.Xmas_plus_light_mode12)));
        modes.add(new NamedValue((byte) 0x31, context.getString(R.string.Xmas_plus_light_mode13)));
        modes.add(new NamedValue((byte) 0x32, context.getString(R.string.Xmas_plus_light_mode14)));
        modes.add(new NamedValue((byte) 0x33, context.getString(R.string.Xmas_plus_light_mode15)));
        modes.add(new NamedValue((byte) 0x34, context.getString(R.string.Xmas_plus_light_mode16)));
        modes.add(new NamedValue((byte) 0x35, context.getString(R.string.Xmas_plus_light_mode17)));
        modes.add(new NamedValue((byte) 0x36, context.getString(R.string.Xmas_plus_light_mode18)));
        return modes;
    }

    /**
     * Loads every group row, then runs one color-item query per group using its UniID, so the
     * number of store reads grows with the group count.
     */
    public static ArrayList<CustomMode> loadAllGroups(Context context) {
        CustomModeTable customModeTable = new CustomModeTable(context);
        ColorListStore colorListStore = new ColorListStore(context);

        ArrayList<CustomMode> models = customModeTable.queryAll();
        for (CustomMode mode : models) {
            ArrayList<ColorItem> items = colorListStore.loadItems(mode.getUniID());
            mode.setItems(items);
        }
        return models;
    }

    /**
     * Index 0 is always the mute entry with code 0x00. After it comes each RING_NAME constant in
     * declaration order, as values() returns them, using each one's ringId and label fields. Those
     * labels are taken as stored in the enum, not from string resources.
     */
    public static ArrayList<NamedValue> getRingtones(Context mActivity) {
        ArrayList<NamedValue> ringTones = new ArrayList<>();
        ringTones.add(new NamedValue(0x00, mActivity.getString(R.string.sound_mute)));
        for (CallsRemindedActivity.RING_NAME ringName :
                CallsRemindedActivity.RING_NAME.values()) {
            ringTones.add(new NamedValue(ringName.ringId, ringName.label));
        }
        return ringTones;
    }
}
