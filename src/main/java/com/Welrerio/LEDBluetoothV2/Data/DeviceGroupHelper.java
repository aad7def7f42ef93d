/*
 * Stores and restores how LED devices are grouped, keyed by each device's MAC address, through a
 * group table and a per-device record table, both built from the given Context on every call.
 * groupDevices matches live devices to stored groups through their records and collects the rest
 * into a default group appended last. The save, rename and limit methods fetch a record or build a
 * new one, update its fields and store it. deleteGroup and clearRecordGroup detach devices by
 * nulling their group id, and loadDevices rebuilds device objects from stored records alone.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;

public class DeviceGroupHelper {
    /**
     * Builds an unsaved record whose unique id is the device's MAC, copying name, type, group id
     * and version from the device.
     */
    private static GroupDevice createRecord(String uniId, LedDeviceInfo device)
    {
        GroupDevice d = new GroupDevice();
        d.setDeviceName(device.getName());
        d.setDeviceType(device.getType());
        d.setGroupUniID(device.getGroupUniID());
        d.setUniID(device.getMac());
        d.setLedVersionNum(device.getVersion());
        return d;
    }

    /**
     * Holds devices with no usable stored group: empty id, name and image, hidden, expanded, and
     * never saved here.
     */
    private static GroupDetail createDefaultGroup()
    {
        GroupDetail res = new GroupDetail();
        res.setUniId("");
        res.setName("");
        res.setImageName("");
        res.setDeviceType(0);
        res.setVisible(false);
        res.setExpanded(true);
        return res;
    }

    /**
     * A random UUID becomes the group id, so two groups with the same name stay distinct; the
     * group is saved before it is returned.
     */
    public static GroupDetail createGroup(String name,Context context)
    {
        DeviceGroupTable table = new DeviceGroupTable(context);
        GroupDetail m = new GroupDetail();
        m.setUniId(java.util.UUID.randomUUID().toString());
        m.setName(name);
        m.setImageName("");
        m.setDeviceType(0);
        table.save(m);
        return m;
    }

    private static GroupDetail findGroupByUniId(String uniId,ArrayList<GroupDetail> groups)
    {
        for (GroupDetail g: groups)
        {
            // Matching ignores letter case; null is returned when no group matches.
            if(g.getUniId().equalsIgnoreCase(uniId))
            {
                return g;
            }
        }
        return null;
    }

    /**
     * Each device lands in exactly one group: A, whose record names stored group G, goes to G; B,
     * with no record, and C, whose record names a group no longer stored, both go to the default
     * group.
     */
    public static ArrayList<GroupDetail> groupDevices(ArrayList<LedDeviceInfo> devices, Context context)
    {
        DeviceGroupTable table = new DeviceGroupTable(context);
        GroupDeviceTable deviceTable = new GroupDeviceTable(context);

        ArrayList<GroupDetail> res = table.queryAll();
        ArrayList<LedDeviceInfo> othersDevice = new ArrayList<>();

        for (LedDeviceInfo device : devices)
        {
            GroupDevice record = deviceTable.findByUniId(device.getMac());
            if(record != null)
            {
                String groupUniId = record.getGroupUniID();
                GroupDetail group = findGroupByUniId(groupUniId,res);
                if(group != null)
                {
                    group.getDevices().add(device);
                    // The resolved id is copied onto the device, so a later saveDevice keeps this
                    // group.
                    device.setGroupUniID(groupUniId);
                }
                else
                {
                    othersDevice.add(device);
                }
            }
            else
            {
                othersDevice.add(device);
            }
        }

        GroupDetail defaultGroup = createDefaultGroup();
        for (LedDeviceInfo device : othersDevice)
        {
            defaultGroup.getDevices().add(device);
        }

        // The default group always comes last, even when it has no devices.
        res.add(defaultGroup);
        return res;
    }

    /**
     * Creates a record for an unknown MAC, then overwrites name, type, group id, version and mesh
     * name, so the stored group becomes whatever the device carries now.
     */
    public static void saveDevice(LedDeviceInfo device,Context context)
    {
        GroupDeviceTable table = new GroupDeviceTable(context);
        GroupDevice record = table.findByUniId(device.getMac());
        if(record == null)
        {
            record = createRecord(device.getMac(),device);
        }

        record.setDeviceName(device.getName());
        record.setDeviceType(device.getType());
        record.setGroupUniID(device.getGroupUniID());
        record.setLedVersionNum(device.getVersion());
        record.setLocalName(device.getMeshName());
        table.save(record);
    }

    /**
     * 设置设备名称
     * @param device 设备
     * @param name 新名称
     * @param context 上下文
     */
    public static void setDeviceName(LedDeviceInfo device,String name,Context context)
    {
        GroupDeviceTable table = new GroupDeviceTable(context);
        GroupDevice record = table.findByUniId(device.getMac());
        if(record == null)
        {
            record = createRecord(device.getMac(),device);
        }
        // Only the name changes on an existing record; a new record also takes the device's other
        // fields.
        record.setDeviceName(name);
        table.save(record);
    }

    /**
     * Keeps a group near four devices: with four or more records, the first whose MAC is absent
     * from enableDevices has its group cleared. Example: four records, three enabled, so the
     * fourth is released and adding the device makes four again; with all four enabled nothing is
     * released and the group reaches five.
     */
    public static void saveDeviceWithLimit(LedDeviceInfo device,ArrayList<String> enableDevices,String groupUniId,Context context)
    {
        GroupDeviceTable deviceTable = new GroupDeviceTable(context);
        ArrayList<GroupDevice> devices =  deviceTable.findByGroup(groupUniId);
        // a full group releases its first device that is not enabled
        if(devices.size() >= 4)
        {
            for (GroupDevice d : devices)
            {
                String uniId = d.getUniID();
                if(!enableDevices.contains(uniId))
                {
                    d.setGroupUniID("");
                    deviceTable.save(d);
                    break;
                }
            }
        }

        GroupDevice record = deviceTable.findByUniId(device.getMac());
        if(record == null)
        {
            record = createRecord(device.getMac(),device);
        }

        record.setGroupUniID(groupUniId);
        deviceTable.save(record);
    }

    public static void renameRecord(GroupDevice record,String newName,Context context)
    {
        GroupDeviceTable deviceTable = new GroupDeviceTable(context);
        // Only the local name changes; the caller's record object itself is modified and stored.
        record.setLocalName(newName);
        deviceTable.save(record);
    }

    public static void renameGroup(GroupDetail group,String newName,Context context)
    {
        DeviceGroupTable groupTable = new DeviceGroupTable(context);
        group.setName(newName);
        groupTable.save(group);
    }

    /**
     * MACs without a stored record are skipped, so the result may be shorter than macs; order
     * follows macs.
     */
    public static ArrayList<LedDeviceInfo> loadDevices(ArrayList<String> macs,Context context)
    {
        ArrayList<LedDeviceInfo> devices = new ArrayList<>();
        GroupDeviceTable deviceTable = new GroupDeviceTable(context);
        for (String mac : macs)
        {
            GroupDevice d = deviceTable.findByUniId(mac);
            if(d != null)
            {
                LedDeviceInfo lm = new LedDeviceInfo();
                lm.setName(d.getDeviceName());
                lm.setType(d.getDeviceType());
                lm.setVersion(d.getLedVersionNum());
                lm.setMeshName(d.getLocalName());
                lm.setMac(d.getUniID());
                devices.add(lm);
            }
        }
        return devices;
    }

    public static void deleteGroup(String uniId,Context context)
    {
        DeviceGroupTable groupTable = new DeviceGroupTable(context);
        GroupDeviceTable deviceTable = new GroupDeviceTable(context);

        //先删除Group
        groupTable.deleteById(uniId);

        //然后查找所有设备将设备移到其他组
        ArrayList<GroupDevice> devices = deviceTable.findByGroup(uniId);
        for (GroupDevice d : devices)
        {
            d.setGroupUniID(null);
        }
        deviceTable.saveAll(devices);
    }

    public static void clearRecordGroup(String mac,Context context)
    {
        GroupDeviceTable table = new GroupDeviceTable(context);
        GroupDevice target = table.findByUniId(mac);
        // An unknown MAC is ignored.
        if(target != null)
        {
            target.setGroupUniID(null);
            table.save(target);
        }
    }

    public static GroupDevice findRecord(String mac,Context context)
    {
        // A null MAC returns null without opening the table.
        if(mac == null)
        {
            return null;
        }
        GroupDeviceTable deviceTable = new GroupDeviceTable(context);
        return deviceTable.findByUniId(mac);
    }

}
