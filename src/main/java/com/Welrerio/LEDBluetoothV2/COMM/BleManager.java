/*
 * Holds, for the whole process, the lights found by a scan and one client per light, both keyed by
 * MAC address. init replaces the singleton after stopping the old scan and closing its clients.
 * startScan collects advertising devices for 5 s, fills each in from its stored group record and
 * notifies observers after each new one. getClient creates a client lazily for a scanned MAC and
 * picks its class from the advertised name; connectDevice and sendCommand build on it. Scan hits
 * are handled on the main thread, while connecting is meant to run off it.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.DeviceUtil;
import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroupHelper;
import com.Welrerio.LEDBluetoothV2.Data.GroupDevice;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Observable;

public class BleManager extends Observable {

    /**
     * This stays null until init runs, which is why callers such as the control screen check for
     * null.
     */
    private static BleManager instance;

    private BluetoothAdapter adapter;
    private Context context;
    /**
     * The handler is bound to the main looper, so scan hits and the timed stop run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * LinkedHashMap keeps devices in discovery order, and getDevices and getDeviceAddresses copy
     * them out in that order.
     */
    private LinkedHashMap<String, LedDeviceInfo> devices = new LinkedHashMap<>();
    /**
     * Clients are not dropped when a scan ends. They are cleared only by closeClients when init
     * replaces the instance.
     */
    private LinkedHashMap<String, BLEPeripheralClient> clients = new LinkedHashMap<>();
    private boolean scanning = false;

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The adapter may call back on another thread, possibly many times per device, so each
            // hit is posted to addDevice, which filters out duplicates.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    addDevice(device);
                }
            });
        }
    };

    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private BleManager(BluetoothAdapter adapter, Context context) {
        this.adapter = adapter;
        this.context = context;
    }

    public static BleManager getInstance() {
        return instance;
    }

    public static void init(BluetoothAdapter adapter, Context context) {
        if (instance != null) {
            instance.stopScan();
            instance.closeClients();
        }
        // The application context is stored rather than the passed one, so the singleton keeps no
        // activity alive.
        instance = new BleManager(adapter, context.getApplicationContext());
    }

    private synchronized void closeClients() {
        for (BLEPeripheralClient client : clients.values())
            client.close();
        clients.clear();
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public synchronized void startScan() {
        scanning = true;
        adapter.startLeScan(scanCallback);
        // Devices found earlier stay in the map, so a rescan only adds new MACs.
        handler.postDelayed(stopScanTask, 5000);
    }

    public synchronized void stopScan() {
        // Cancelling the pending timed stop first keeps it from firing later. The scanning flag
        // makes a repeat call skip the adapter.
        handler.removeCallbacks(stopScanTask);
        if (scanning) {
            scanning = false;
            adapter.stopLeScan(scanCallback);
        }
    }

    private void addDevice(BluetoothDevice device) {
        String mac = device.getAddress();
        synchronized (this) {
            // Hits posted after stopScan are dropped by the scanning check, and a MAC already
            // listed keeps its first entry.
            if (!scanning || devices.containsKey(mac))
                return;
            LedDeviceInfo info = new LedDeviceInfo();
            info.setMac(mac);
            // The advertised name is kept as the mesh name, which getClient uses to choose the
            // client class. The display name starts out the same, but the stored record's name,
            // type and version replace it when the MAC has a record.
            info.setMeshName(device.getName());
            info.setName(device.getName());
            GroupDevice record = DeviceGroupHelper.findRecord(mac, context);
            if (record != null) {
                info.setName(record.getDeviceName());
                info.setType(record.getDeviceType());
                info.setVersion(record.getLedVersionNum());
            }
            devices.put(mac, info);
        }
        // Observers are notified outside the lock, and only after a device was actually added.
        setChanged();
        notifyObservers();
    }

    public synchronized Collection<LedDeviceInfo> getDevices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized ArrayList<String> getDeviceAddresses() {
        return new ArrayList<>(devices.keySet());
    }

    public synchronized LedDeviceInfo getDeviceInfo(String mac) {
        return devices.get(mac);
    }

    /**
     * Only scanned MACs get a client, so an unknown MAC with no cached client returns null. For
     * example, a name starting with LEDSpeaker gets BLEPeripheralClient(device, true), and a name
     * matching no prefix gets false.
     */
    public synchronized BLEPeripheralClient getClient(String mac) {
        BLEPeripheralClient client = clients.get(mac);
        LedDeviceInfo info = devices.get(mac);
        if (client == null && info != null) {
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            String meshName = info.getMeshName();
            if (DeviceUtil.isUnsupportedDevice(meshName)) {
                client = new BLEPeripheralClientTimer(device);
            } else if (meshName.startsWith("LEDBLE") || meshName.startsWith("LEDSpeaker") || meshName.startsWith("LEDShoe")) {
                client = new BLEPeripheralClient(device, true);
            } else {
                client = new BLEPeripheralClient(device, false);
            }
            clients.put(mac, client);
        }
        return client;
    }

    public boolean connectDevice(String mac) {
        BLEPeripheralClient client = getClient(mac);
        boolean isConnected = false;
        if (client == null) {
            return isConnected;
        }
        // one connection attempt at a time for a light: a second caller waits and finds it connected
        synchronized (client) {
            if (!client.isConnectedDataService()) {
                // There are up to four ConnectSynch attempts of 5000 ms each. Success ends the
                // loop, and an exception ends it without a retry.
                for (int i = 0; i < 4; i++) {
                    try {
                        Date d = new Date();
                        boolean connectResult = client.ConnectSynch(context, 5000);
                        LogUtil.logDebug("BleManager connectDevice(i=" + i + ") " + mac + ":" + connectResult);
                        if (connectResult) {
                            isConnected = true;
                            break;
                        } else if (!client.getIsConnectedGatt()) {
                            // give up when the failed attempt already took longer than the connect timeout
                            Date d2 = new Date();
                            if ((d2.getTime() - d.getTime()) > 5000) {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
            } else {
                isConnected = true;
            }
        }
        return isConnected;
    }

    // on the UI thread the connection starts in the background and the call returns at once
    public boolean connectDevices(final ArrayList<String> macs) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connectDevices(macs);
                }
            }).start();
            return false;
        }
        boolean result = true;
        for (String mac : macs) {
            // connectDevice is called before the && so every MAC is tried even after a failure.
            // The result is true only if all of them connected.
            result = connectDevice(mac) && result;
        }
        return result;
    }

    public boolean sendCommand(String mac, byte[] data) {
        BLEPeripheralClient client = getClient(mac);
        // This returns false without trying to connect, so callers must connect the light first.
        if (client == null || !client.isConnectedDataService())
            return false;
        // A frame longer than 20 bytes goes through the splitting send with the default write
        // type. A frame of 20 bytes or fewer goes out in one sendData.
        if (data.length > 20)
            client.sendDataWithSpliteData(data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        else
            client.sendData(data);
        return true;
    }

    public boolean sendCommand(String[] macs, byte[] data) {
        boolean result = true;
        for (String mac : macs) {
            // sendCommand is evaluated before the && so every MAC is sent to even after a failure.
            result = sendCommand(mac, data) && result;
        }
        return result;
    }
}
