/*
 * Handles a home-screen widget's power broadcast by reading the widget id from the intent, looking
 * up the device names saved for that widget, resolving them to device records and sending an on or
 * off command to that list. A disabled Bluetooth adapter only triggers a toast asking the user to
 * enable it.
 */
package com.Welrerio.LEDBluetoothV2.AppWidget;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroupHelper;
import com.Welrerio.LEDBluetoothV2.Data.WidgetStorage;
import com.Welrerio.LEDBluetoothV2.task.DeviceCommandSender;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

public class WidgetManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is used when the intent carries no widget id, and it is passed to the storage lookup
        // unchanged.
        int appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                -1);
        LogUtil.logDebug("----------------------------------WidgetManagerReceiver----------------------");
        final BluetoothManager manager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();
        // No return follows the toast, so the lookup and send below still run.
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(context,
                    context.getText(R.string.Widget_openBluetooth),
                    Toast.LENGTH_SHORT).show();
        }
        // Names are keyed by widget id, and the next call turns them into the device records the
        // sender needs.
        ArrayList<String> names = WidgetStorage
                .loadDeviceNames(appWidgetId, context);
        ArrayList<LedDeviceInfo> devices = DeviceGroupHelper.loadDevices(names,
                context);
        // 发送消息到设备
        if (intent.getAction().equals("action.widget.PowerOff")) {
            // The boolean selects the command, false for the power-off action and true for
            // power-on; any other action sends nothing.
            DeviceCommandSender.sendToDevices(false, devices);
        } else if (intent.getAction().equals("action.widget.PowerOn")) {
            DeviceCommandSender.sendToDevices(true, devices);
        }
    }
}
