/*
 * Static entry point that switches a list of devices on or off and keeps at most one running task:
 * each call cancels the previous task before starting a new BleOperateTask.
 */
package com.Welrerio.LEDBluetoothV2.task;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.Common.App;

import java.util.ArrayList;
import java.util.Collection;

public class DeviceCommandSender {

    private static BleConnectTask currentTask;

    /**
     * 发送命令到设备列表
     *
     * @param state   开关状态
     * @param devices 设备列表
     */
    public static synchronized void sendToDevices(boolean state, ArrayList<LedDeviceInfo> devices) {
        // Calls are synchronized, so other callers see the old task cancelled and replaced in one
        // step.
        if (currentTask != null) {
            currentTask.cancelTask();
            currentTask = null;
        }

        final boolean finalState = state;

        currentTask = new BleOperateTask(App.getInstance()) {
            @Override
            public boolean isForce() {
                return finalState;
            }

            @Override
            public byte[] buildDeviceCommand(LedDeviceInfo ledDeviceInfo) {
                return CommandBuilder.buildCommand(finalState, ledDeviceInfo.getUuid());
            }
        };

        // The list is wrapped in an array so that operateAll finds it as params[0].
        currentTask.execute(new Collection[]{devices});
    }

    /**
     * 命令构建器
     */
    public static class CommandBuilder {

        /**
         * The payload depends only on isOn, and uniID does not enter it.
         */
        public static byte[] buildCommand(boolean isOn, String uniID) {
            return ProtocolCodec.buildPowerCommand(isOn);
        }
    }
}
