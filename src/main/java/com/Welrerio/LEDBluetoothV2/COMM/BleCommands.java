/*
 * Each exchange with a light becomes a static call that returns an OperationResult, which holds
 * either parsed data or an error message. Most reads go through request(), which opens a
 * BLECommandRequest, sends a ProtocolCodec frame, hands the reply to a parser and closes the
 * request. The timer readers repeat those steps by hand because they send two queries on one
 * request: first the timer list, then the clock. Timer-class clients use their own request classes
 * for clock, power and timer writes. Clock sync goes through BleManager's singleton, so
 * BleManager.init must already have run.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerGroup;
import com.Welrerio.LEDBluetoothV2.Data.CDTimer;
import com.Welrerio.LEDBluetoothV2.Model.ColorTempDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.oblevik.core.BLECommandRequest;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.oblevik.core.BLEPowerCommandRequest;
import com.oblevik.core.BLETimerCommandRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.function.Function;

public class BleCommands {

    // one request and its reply parsed: a reply that does not parse is "Response empty"
    private static <T> OperationResult<T> request(BLEPeripheralClient client, byte[] command, int timeoutMS, Function<byte[], T> parser) {
        OperationResult<T> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            // The parser gets the raw reply. An exception from the send or from the parser is
            // caught below, and its message is kept instead of data.
            T data = parser.apply(request.startRequest(command, timeoutMS));
            if (data == null)
                result.setMessage("Response empty");
            else
                result.setData(data);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            // Closing in finally releases the request after data, after a null parse and after an
            // exception alike.
            request.Close();
        }
        return result;
    }

    public static OperationResult<DeviceStateInfoBase> queryState(BLEPeripheralClient client, int timeoutMS) {
        return request(client, ProtocolCodec.buildStatusQuery(), timeoutMS, ProtocolCodec::parseDeviceState);
    }

    /**
     * This sends the same status query as queryState but parses the reply as an RGBW state. The
     * caller must choose the parser that matches the light.
     */
    public static OperationResult<RGBWDeviceStateInfo> readState(BLEPeripheralClient client, int timeoutMS) {
        return request(client, ProtocolCodec.buildStatusQuery(), timeoutMS, ProtocolCodec::parseRgbwState);
    }

    /**
     * This overload has no timeout parameter. It uses a fixed 3000 ms and the colour-temperature
     * parser, so the two readState overloads differ in both wait and result type.
     */
    public static OperationResult<ColorTempDeviceStateInfo> readState(BLEPeripheralClient client) {
        return request(client, ProtocolCodec.buildStatusQuery(), 3000, ProtocolCodec::parseColorTempState);
    }

    public static OperationResult<GVXmasDeviceStateInfo> readXmasState(BLEPeripheralClient client, int timeoutMS) {
        return request(client, ProtocolCodec.buildStatusQuery(), timeoutMS, ProtocolCodec::parseXmasState);
    }

    /**
     * The clock reply is parsed into a Calendar, with a fixed 3000 ms wait.
     */
    public static OperationResult<Calendar> queryTime(BLEPeripheralClient client) {
        return request(client, ProtocolCodec.buildClockQuery(), 3000, ProtocolCodec::parseDateTime);
    }

    public static OperationResult<Calendar> queryTimerTime(BLEPeripheralClientTimer client) {
        OperationResult<Calendar> result = new OperationResult<>();
        BLETimerCommandRequest request = new BLETimerCommandRequest(client);
        try {
            // No frame is built here, because the timer request returns the Calendar itself. A
            // null return is stored as data, not as "Response empty".
            result.setData(request.startRequestDateTime());
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    /**
     * No reply is read and there is no request object to close, so the data is true as soon as
     * sendData returns.
     */
    public static OperationResult<Boolean> powerOn(BLEPeripheralClient client) {
        OperationResult<Boolean> result = new OperationResult<>();
        client.sendData(ProtocolCodec.buildPowerCommand(true));
        result.setData(true);
        return result;
    }

    public static OperationResult<Boolean> powerOnTimer(BLEPeripheralClientTimer client) {
        return setTimerPower(client, true);
    }

    /**
     * Both frames go through one BLEPowerCommandRequest that is closed right after them. There is
     * no catch, so true means only that the calls returned.
     */
    public static OperationResult<Boolean> setTimerPower(BLEPeripheralClientTimer client, boolean isOn) {
        OperationResult<Boolean> result = new OperationResult<>();
        BLEPowerCommandRequest request = new BLEPowerCommandRequest(client);
        request.sendOpenIO2();
        request.sendPowerOn(isOn);
        request.Close();
        result.setData(true);
        return result;
    }

    public static OperationResult<TimerGroup> readTimers(BLEPeripheralClient client, int deviceType, int minVersion) {
        OperationResult<TimerGroup> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            ArrayList<TimerDetailItem> items;
            // Type 245 replies are parsed by SpeakerProtocol with 117 as the third startRequest
            // argument, and every other type by ProtocolCodec with 87. Both send the same timer
            // query and wait up to 5000 ms.
            if (deviceType == 245)
                items = SpeakerProtocol.parseTimerList(request.startRequest(ProtocolCodec.buildTimerQuery(), 5000, 117));
            else
                items = ProtocolCodec.parseTimerList(request.startRequest(ProtocolCodec.buildTimerQuery(), 5000, 87));
            // The clock is read on the same request after the list, so setTimerGroup gets both the
            // slots and the light's own time. If either query throws, only the message is kept.
            Calendar time = ProtocolCodec.parseDateTime(request.startRequest(ProtocolCodec.buildClockQuery(), 3000));
            setTimerGroup(result, items, time);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    public static OperationResult<TimerGroup> readTimersV3(BLEPeripheralClient client) {
        OperationResult<TimerGroup> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            // This version has no device-type branch, and both replies go through ProtocolCodec's
            // Adjusted parsers.
            ArrayList<TimerDetailItem> items = ProtocolCodec.parseTimerListAdjusted(request.startRequest(ProtocolCodec.buildTimerQuery(), 5000, 87));
            Calendar time = ProtocolCodec.parseDateTimeAdjusted(request.startRequest(ProtocolCodec.buildClockQuery(), 3000));
            setTimerGroup(result, items, time);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    // the light reports all six slots: a slot with neither a date nor repeat days is unused
    private static void setTimerGroup(OperationResult<TimerGroup> result, ArrayList<TimerDetailItem> items, Calendar time) {
        // If either parse gave null, no group is set and the message matches request()'s "Response
        // empty".
        if (items == null || time == null) {
            result.setMessage("Response empty");
            return;
        }
        TimerGroup group = new TimerGroup();
        group.baseTime = time;
        group.items = new ArrayList<>();
        for (TimerDetailItem item : items) {
            // A slot is kept if either field is nonzero, so both a dated one-off and a repeating
            // slot with year 0 pass.
            if (item.year != 0 || item.repeatMask != 0)
                group.items.add(item);
        }
        result.setData(group);
    }

    // FE03 event: index, 00, minute, hour, day, month, FF FF (any year), action 01 on / 02 off; every day is FF FF FF FF
    public static OperationResult<Boolean> writeTimers(BLEPeripheralClientTimer client, ArrayList<CDTimer> timers) {
        OperationResult<Boolean> result = new OperationResult<>();
        BLETimerCommandRequest request = new BLETimerCommandRequest(client);
        try {
            ArrayList<Integer> indexs = new ArrayList<>();
            for (int i = 0; i < timers.size(); i++) {
                CDTimer timer = timers.get(i);
                // Each timer's list position becomes its event index, so the first timer is index
                // 0. The on/off flag is the negation of isTurnNo().
                request.sendTimerEventByHour(timer.getHour(), timer.getMinute(), 0, timer.getMonth(), timer.getDay(), !timer.isTurnNo(), timer.isEveryDay(), i);
                indexs.add(i);
                // Thread.sleep can throw InterruptedException. The catch turns it into a message,
                // and the finally block still closes the request.
                Thread.sleep(100);
            }
            // All written indexes are enabled in one call after the events, then the ports are
            // opened, then the device clock is set.
            request.sendOpenEventsByIndexs(indexs);
            Thread.sleep(100);
            request.sendOpenPorts();
            Thread.sleep(100);
            request.sendTimingDeviceTime();
            result.setData(true);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    // after a timer table: the phone's clock, 10 14 yy MM DD hh mm ss weekday 00 01
    public static void syncTimers(String[] macs) {
        // The frame goes to every MAC through BleManager, and no reply is awaited.
        sendClock(macs, false);
    }

    // the same for type 21 up to v5, which takes December as month 1 (as buildTimerCommandAlt sends it)
    public static void syncTimersAlt(String[] macs) {
        sendClock(macs, true);
    }

    private static void sendClock(String[] macs, boolean alt) {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12. In the alt variant, 12 is then
        // sent as 1 and November stays 11.
        int month = now.get(Calendar.MONTH) + 1;
        if (alt && month == 12)
            month = 1;
        // The year is sent as the current year minus 2000. The weekday is Calendar's 1-7
        // DAY_OF_WEEK passed through ProtocolCodec.previousIndex.
        BleManager.getInstance().sendCommand(macs, ProtocolCodec.buildClockCommand(now.get(Calendar.YEAR) - 2000, month, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), ProtocolCodec.previousIndex(now.get(Calendar.DAY_OF_WEEK))));
    }
}
