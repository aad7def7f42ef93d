package com.Welrerio.LEDBluetoothV2.COMM;

import com.Welrerio.LEDBluetoothV2.Model.ColorTempDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.oblevik.core.BLECommandRequest;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.oblevik.core.BLEPowerCommandRequest;
import com.oblevik.core.BLETimerCommandRequest;

import java.util.Calendar;

public class BleCommands {

    public static OperationResult<DeviceStateInfoBase> queryState(BLEPeripheralClient client, int timeoutMS) {
        OperationResult<DeviceStateInfoBase> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            DeviceStateInfoBase stateInfo = ProtocolCodec.parseDeviceState(request.startRequest(ProtocolCodec.buildStatusQuery(), timeoutMS));
            if (stateInfo == null)
                result.setMessage("Response empty");
            else
                result.setData(stateInfo);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    public static OperationResult<RGBWDeviceStateInfo> readState(BLEPeripheralClient client, int timeoutMS) {
        OperationResult<RGBWDeviceStateInfo> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            RGBWDeviceStateInfo stateInfo = ProtocolCodec.parseRgbwState(request.startRequest(ProtocolCodec.buildStatusQuery(), timeoutMS));
            if (stateInfo == null)
                result.setMessage("Response empty");
            else
                result.setData(stateInfo);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    public static OperationResult<ColorTempDeviceStateInfo> readState(BLEPeripheralClient client) {
        OperationResult<ColorTempDeviceStateInfo> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            ColorTempDeviceStateInfo stateInfo = ProtocolCodec.parseColorTempState(request.startRequest(ProtocolCodec.buildStatusQuery()));
            if (stateInfo == null)
                result.setMessage("Response empty");
            else
                result.setData(stateInfo);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    public static OperationResult<Calendar> queryTime(BLEPeripheralClient client) {
        OperationResult<Calendar> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            Calendar time = ProtocolCodec.parseDateTime(request.startRequest(ProtocolCodec.buildModeListQuery(), 3000));
            if (time == null)
                result.setMessage("Response empty");
            else
                result.setData(time);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    public static OperationResult<Calendar> queryTimerTime(BLEPeripheralClientTimer client) {
        OperationResult<Calendar> result = new OperationResult<>();
        BLETimerCommandRequest request = new BLETimerCommandRequest(client);
        try {
            result.setData(request.startRequestDateTime());
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    public static OperationResult<Boolean> powerOn(BLEPeripheralClient client) {
        OperationResult<Boolean> result = new OperationResult<>();
        client.sendData(ProtocolCodec.buildPowerCommand(true));
        result.setData(true);
        return result;
    }

    public static OperationResult<Boolean> powerOnTimer(BLEPeripheralClientTimer client) {
        return setTimerPower(client, true);
    }

    public static OperationResult<Boolean> setTimerPower(BLEPeripheralClientTimer client, boolean isOn) {
        OperationResult<Boolean> result = new OperationResult<>();
        BLEPowerCommandRequest request = new BLEPowerCommandRequest(client);
        request.sendOpenIO2();
        request.sendPowerOn(isOn);
        request.Close();
        result.setData(true);
        return result;
    }
}
