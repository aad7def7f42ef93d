/*
 * Encodes and decodes the byte frames of the speaker bulb protocol. Most frames begin with an
 * opcode byte and end with a fixed trailer byte, for example 77 00 77 or 86 … 68. Each read method
 * opens a BLECommandRequest, sends a query, checks the reply's header, trailer and length, and
 * wraps the outcome in an OperationResult. The request is closed in finally on every path.
 * Exceptions and null replies are reported through setMessage, while a reply with the wrong shape
 * either leaves the data unset or sets it to null or false.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import android.graphics.Color;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.oblevik.core.BLECommandRequest;
import com.oblevik.core.BLEPeripheralClient;
import smb.bytes.ByteUtils;

import java.util.ArrayList;

/**
 * 音响蓝牙通讯协议
 */
public class SpeakerProtocol {

    /**
     * Sends a status query and decodes the reply with parseStateInfo. If that succeeds, it waits
     * 200 ms and sends a brightness query on the same request object. Brightness is filled in only
     * when the second reply is exactly 3 bytes starting with 0x77; otherwise the state is returned
     * without it.
     */
    public static OperationResult<RGBCWSpeakerBulbStateInfo> readStateInfo(BLEPeripheralClient client, int timeout) {
        OperationResult<RGBCWSpeakerBulbStateInfo> result = new OperationResult<RGBCWSpeakerBulbStateInfo>();
        BLECommandRequest conn = new  BLECommandRequest(client);
        try {
            byte[] requestCmd = ProtocolCodec.buildStatusQuery();
            byte[] response = conn.startRequest(requestCmd, timeout);
            // A null first reply makes data.length throw inside parseStateInfo, and the catch
            // turns that exception into the result's message.
            RGBCWSpeakerBulbStateInfo info = parseStateInfo(response);
            if (info == null) {
                result.setMessage("Response empty");
                return result;
            }
            Thread.sleep(200);
            response = conn.startRequest(buildBrightnessQuery(), timeout);
            if (response != null && response[0] == (byte) 0x77 && response.length == 3) {
                info.setBrightness(response[1] & 0xFF);
            }

            result.setData(info);
        } catch (Exception ex) {
            result.setMessage(ex.getMessage());
        } finally {
            // This also runs on the early "Response empty" return, so the request is closed on
            // every exit.
            conn.Close();
        }

        return result;
    }

    /**
     * A reply that is not exactly 3 bytes starting with 0x77 leaves both the data and the message
     * unset.
     */
    public static OperationResult<Integer> readBrightness(BLEPeripheralClient client, int timeout) {
        OperationResult<Integer> result = new OperationResult<Integer>();
        BLECommandRequest conn = new  BLECommandRequest(client);
        try {
            byte[] response = conn.startRequest(buildBrightnessQuery(), timeout);
            if (response != null && response[0] == (byte) 0x77 && response.length == 3) {
                // The middle byte is read as unsigned, so the reply 77 C8 77 gives a brightness of
                // 200.
                int brightness = (response[1] & 0xFF);
                result.setData(brightness);
            }
        } catch (Exception ex) {
            result.setMessage(ex.getMessage());
        } finally {
            conn.Close();
        }

        return result;
    }

    /**
     * Expects at least 15 bytes with 0x66 at index 0 and 0x99 at index 14, and returns null
     * otherwise; any bytes past index 14 are ignored. Byte 2 is the power flag (0x23 means on),
     * byte 4 is not read, bytes 6 to 8 hold the RGB color and byte 12 is the mute flag (0x01 means
     * muted).
     */
    public static RGBCWSpeakerBulbStateInfo parseStateInfo(byte[] data) {
        if (data.length < 15 ||
                data[0] != 0x66 ||
                (data[14] & 0xFF) != 0x99) {
            return null;
        }

        RGBCWSpeakerBulbStateInfo info = new RGBCWSpeakerBulbStateInfo();
        info.setDeviceType(data[1] & 0xFF);
        if (data[2] == 0x23) {
            info.setPowerOn(true);
        } else {
            info.setPowerOn(false);
        }

        // The mode is offset from 0x25, so 0x25 gives index 0 and 0x27 gives 2; bytes below 0x25
        // give negative indexes.
        info.setModeIndex((data[3] & 0xFF) - 0x25);

        // Speed is stored inverted from 0x20, so 0x1F gives 1 and 0x01 gives 31; a byte above 0x20
        // gives a negative speed.
        int speed = 0x20 - (data[5] & 0xFF);
        info.setSpeed(speed);

        info.setColor(Color.rgb(data[6] & 0xFF, data[7] & 0xFF, data[8] & 0xFF));
        info.setWarmWhite(data[9] & 0xFF);
        info.setVersion(data[10] & 0xFF);
        info.setVolume(data[11] & 0xFF);

        if (data[12] == 0x01) {
            info.setMuted(true);
        } else {
            info.setMuted(false);
        }

        info.setEqMode(data[13] & 0xFF);
        return info;
    }


    // 0x57, r, g, b, white, effect, idPart, 0x75
    public static byte[] buildStateCommand(int r, int g, int b, int white, int effect, byte idPart) {
        byte[] bytes = new byte[]{(byte) 0x57, (byte) r, (byte) g, (byte) b, (byte) white, (byte) effect, (byte) idPart, (byte) 0x75};
        return bytes;

    }


    /**
     * id must have at least 4 bytes, and they are written in reverse order; for example, {1,2,3,4}
     * becomes 25 04 03 02 01 52.
     */
    public static byte[] buildIdCommand(byte[] id) {
        byte[] bytes = new byte[]{(byte) 0x25, id[3], id[2], id[1], id[0], (byte) 0x52};
        return bytes;
    }

    /**
     * FM on is 89 01 98 and FM off is 89 00 98.
     */
    public static byte[] buildFmCommand(boolean on) {
        return new byte[]{(byte) 0x89, (byte) (on ? 0x01 : 0x00), (byte) 0x98};
    }

    /**
     * The query builders share the pattern opcode, 0x00, trailer. The read methods check replies
     * against the same opcode: 0x77 for brightness, 0x74 for config, 0x81 for channel count, 0x82
     * for channel list and 0x86 for current channel.
     */
    public static byte[] buildBrightnessQuery() {
        return new byte[]{(byte) 0x77, 0x00, (byte) 0x77};
    }

    public static byte[] buildConfigQuery() {
        return new byte[]{(byte) 0x74, 0x00, (byte) 0x47};
    }

    public static byte[] buildChannelCountQuery() {
        return new byte[]{(byte) 0x81, 0x00, (byte) 0x18};
    }

    public static byte[] buildChannelListQuery() {
        return new byte[]{(byte) 0x82, 0x00, (byte) 0x28};
    }

    public static byte[] buildCurrentChannelQuery() {
        return new byte[]{(byte) 0x86, 0x00, (byte) 0x68};
    }

    public static byte[] buildSetChannelCommand(int channel) {
        byte[] frequencies = ByteUtils.int32ToBytes(channel);
        // The four bytes from int32ToBytes are written in reverse order, mirroring how
        // readCurrentChannel reassembles a frequency; setFmChannel treats only the echo 85 01 58
        // as success.
        byte[] bytes = new byte[]{(byte) 0x85, frequencies[3], frequencies[2], frequencies[1], frequencies[0], (byte) 0x58};
        return bytes;
    }

    // 6 timer slots of 19 bytes each; unused slots are zero-filled
    public static byte[] buildTimerCommand(ArrayList<TimerDetailItem> timers) {
        byte[] bs = new byte[117];
        bs[0] = 0x23;
        int index = 1;

        for (TimerDetailItem item : timers) {
            bs[index++] = item.active ? (byte) 0x01 : (byte) 0x02;  //开关
            bs[index++] = (byte) item.year;
            bs[index++] = (byte) item.month;
            bs[index++] = (byte) item.day;
            bs[index++] = (byte) item.hour;
            bs[index++] = (byte) item.minute;
            bs[index++] = item.repeatMask;
            bs[index++] = item.effect;
            bs[index++] = item.speed;
            bs[index++] = item.red;       //固定色
            bs[index++] = item.green;
            bs[index++] = item.blue;
            bs[index++] = item.reserved1;
            bs[index++] = item.reserved2;
            bs[index++] = item.reserved3;
            bs[index++] = item.reserved4;
            bs[index++] = item.reserved5;
            bs[index++] = item.reserved6;
            bs[index++] = item.reserved7;
        }

        // Fills the slots after the supplied timers; with 2 timers, i runs from 3 to 6, writing 4
        // × 19 = 76 zero bytes and leaving index at 115.
        for (int i = timers.size() + 1; i <= 6; i++) {
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
            bs[index++] = (byte) 0x00;
        }

        bs[115] = 0x00;
        // The first byte is 0x23, which parseTimerList accepts whatever the last byte is.
        bs[116] = 0x32;
        return bs;
    }


    /**
     * Builds 16 bytes with header 115 (0x73) and trailer 55 (0x37). Reading config back uses a
     * different opcode, 0x74, and the reply must also be 16 bytes long.
     */
    public static byte[] buildConfigCommand(boolean isOn, byte eqMode, byte onLevel, byte offLevel, byte maxVolume, byte balance, byte peakTime, byte r, byte g, byte b, byte reserve1, byte reserve2, byte reserve3, byte reserve4) {
        byte bs[] = new byte[16];
        bs[0] = 115;

        if (isOn) {
            bs[1] = 1;
        } else {
            bs[1] = 0;
        }

        bs[2] = eqMode;
        bs[3] = onLevel;
        bs[4] = offLevel;
        bs[5] = maxVolume;
        bs[6] = balance;
        bs[7] = peakTime;
        bs[8] = r;
        bs[9] = g;
        bs[10] = b;
        bs[11] = reserve1;
        bs[12] = reserve2;
        bs[13] = reserve3;
        bs[14] = reserve4;
        bs[15] = 55;
        return bs;
    }

    public static ArrayList<TimerDetailItem> parseTimerList(byte[] bs) {
        ArrayList<TimerDetailItem> result = new ArrayList<>();

        // Because && binds tighter than ||, a frame is accepted when it starts with 0x25 and ends
        // with 0x52 at index 116, or when it starts with 0x23 whatever its tail. Accepted 0x25
        // frames need 117 bytes, and 0x23 frames need at least 115 bytes for the six slots.
        if (!(bs[0] == 0x25 && bs[116] == 0x52 || bs[0] == 0x23)) {
            result = null;
        } else {
            int index = 1;

            for (int i = 0; i < 6; i++) {
                TimerDetailItem t = new TimerDetailItem();

                // Only 0x01 counts as active; both 0x00 and 0x02 (the value buildTimerCommand
                // writes for inactive) read as false.
                t.active = (bs[index++] == 1);
                t.year = bs[index++] & 0xFF;  //转为无符号
                t.month = bs[index++] & 0xFF;  //转为无符号
                t.day = bs[index++] & 0xFF;  //转为无符号
                t.hour = bs[index++] & 0xFF;  //转为无符号
                t.minute = bs[index++] & 0xFF;  //转为无符号
                t.repeatMask = bs[index++];
                t.effect = bs[index++];
                t.speed = bs[index++];
                t.red = bs[index++];
                t.green = bs[index++];
                t.blue = bs[index++];
                t.reserved1 = bs[index++];
                t.reserved2 = bs[index++];
                t.reserved3 = bs[index++];
                t.reserved4 = bs[index++];
                t.reserved5 = bs[index++];
                t.reserved6 = bs[index++];
                t.reserved7 = bs[index++];

                // enabled depends only on the effect byte being nonzero and is separate from
                // active.
                if (t.effect == 0) {
                    t.enabled = false;
                } else {
                    t.enabled = true;
                }

                //判断时间合理性
                if (t.year == 0xFF || t.month > 12 || t.day > 31 || t.hour > 23 || t.minute > 59 || t.second > 59) {

                    t.year = 0;
                    t.repeatMask = 0;
                    t.month = 0;
                    t.day = 0;
                    t.hour = 0;
                    t.minute = 0;
                    t.second = 0;
                }


                result.add(t);
            }
        }

        return result;
    }

    /**
     * A null reply sets the message. A 16-byte reply starting with 0x74 is returned raw, and any
     * other reply sets the data to null with no message.
     */
    public static OperationResult<byte[]> readConfig(BLEPeripheralClient client, int timeout) {
        OperationResult<byte[]> result = new OperationResult<byte[]>();
        BLECommandRequest conn = new  BLECommandRequest(client);
        try {
            byte[] response = conn.startRequest(buildConfigQuery(), timeout);
            if (response == null) {
                result.setMessage("Response empty");
                return result;
            }

            if (response[0] == (byte) 0x74 && response.length == 16) {
                result.setData(response);
            } else {
                result.setData(null);
            }
        } catch (Exception ex) {
            result.setMessage(ex.getMessage());
        } finally {
            conn.Close();
        }

        return result;
    }

    /**
     * Two requests are made, each with an 8000 ms timeout. The first reads the channel count from
     * the unsigned byte response[1] (0 to 255), and the second fetches the list. A null count
     * reply throws inside the try and ends up as the message. A list reply not starting with 0x82
     * leaves the data unset.
     */
    public static OperationResult<int[]> readChannelList(BLEPeripheralClient client) {
        OperationResult<int[]> result = new OperationResult<int[]>();
        BLECommandRequest conn = new  BLECommandRequest(client);
        try {

            byte[] response = conn.startRequest(buildChannelCountQuery(), 8000);
            int total = (response[1] & 0xFF);

            int[] frequencies = null;

            //读取所有频道数据
            byte[] allBytes = conn.startRequest(buildChannelListQuery(), 8000, 2 + total * 4);
            if (allBytes == null) {
                result.setMessage("Response empty");
                return result;
            }
            if (allBytes[0] == (byte) 0x82) {
                frequencies = parseChannels(allBytes, total);
                result.setData(frequencies);
            }
        } catch (Exception ex) {
            result.setMessage(ex.getMessage());
            return result;
        } finally {
            conn.Close();
        }
        return result;
    }

    public static OperationResult<Integer> readCurrentChannel(BLEPeripheralClient client) {
        OperationResult<Integer> result = new OperationResult<Integer>();
        BLECommandRequest conn = new  BLECommandRequest(client);
        try {
            // Only an exact 6-byte frame 86 … 68 is decoded; anything else is reported as
            // "Response empty".
            byte[] response = conn.startRequest(buildCurrentChannelQuery(), 5000);
            if (response == null || response.length != 6
                    || (byte) 0x86 != response[0] || (byte) 0x68 != response[5]) {
                result.setMessage("Response empty");
                return result;
            }
            byte[] bytes = new byte[4];
            bytes[3] = response[1];
            bytes[2] = response[2];
            bytes[1] = response[3];
            bytes[0] = response[4];
            Integer frequency = ByteUtils.bytesToInt32LE(bytes);
            result.setData(frequency);
        } catch (Exception ex) {
            ex.printStackTrace();
            result.setMessage(ex.getMessage());
        } finally {
            conn.Close();
        }
        return result;
    }

    /**
     * Skips the opcode at index 0 and reads count groups of four bytes, reversing each group the
     * same way buildSetChannelCommand writes it; for example, count 2 reads data[1..8]. Data that
     * is too short throws ArrayIndexOutOfBoundsException, which is printed and rethrown to the
     * caller.
     */
    public static int[] parseChannels(byte[] data, int count) {
        int index = 1;
        int[] frequencies = new int[count];
        try {
            for (int i = 0; i < count; i++) {
                byte[] bytes = new byte[4];
                bytes[3] = data[index++];
                bytes[2] = data[index++];
                bytes[1] = data[index++];
                bytes[0] = data[index++];
                frequencies[i] = ByteUtils.bytesToInt32LE(bytes);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return frequencies;
    }

    /**
     * Sends the frequency with an 8000 ms timeout. The data is true only for the exact reply 85 01
     * 58, false for any other non-null reply, and unset with a message when the reply is null or
     * an exception occurs.
     */
    public static OperationResult<Boolean> setFmChannel(BLEPeripheralClient client, int frequency) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        BLECommandRequest conn = new  BLECommandRequest(client);
        try {
            byte[] cmd = buildSetChannelCommand(frequency);
            byte[] response = conn.startRequest(cmd, 8000);
            if (response == null) {
                result.setMessage("Response empty");
                return result;
            }

            if (response.length == 3 && response[0] == (byte) 0x85 && response[1] == (byte) 0x01 && response[2] == (byte) 0x58) {
                result.setData(true);
            } else {
                result.setData(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result.setMessage(ex.getMessage());
        } finally {
            conn.Close();
        }
        return result;
    }
}
