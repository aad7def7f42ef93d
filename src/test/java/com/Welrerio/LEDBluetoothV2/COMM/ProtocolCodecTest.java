/*
 * Checks ProtocolCodec's parsers and timer builder against hand-built byte frames. It covers the
 * general, Xmas, RGBW and colour-temperature status replies, the clock reply, and a timer list
 * that is built as a set frame and then edited into a query reply. Each case asserts the decoded
 * fields, and most also assert that a frame with one wrong marker byte yields null.
 * SpeakerProtocolTest imports the static bytes helper from here.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Model.ColorTempDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ProtocolCodecTest {

    /**
     * Narrows each int to a byte, so a value above 127 such as 0xE1 is stored as -31. The asserts
     * that expect 225 therefore show that the parsers read bytes unsigned.
     */
    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void statusReply_givesTypeVersionPowerAndColour_unsignedAbove127() {
        // In these replies byte 2 reads as power on when it is 0x23 and off when it is 0x24, as
        // the next reply and the RGBW case show.
        DeviceStateInfoBase s = ProtocolCodec.parseDeviceState(bytes(0x66, 0xE1, 0x23, 0x41, 0x21, 0x10, 1, 2, 3, 4, 0x85, 0x99));
        assertEquals(225, s.getDeviceType());
        assertEquals(0x85, s.getVersion());
        assertTrue(s.getPowerOn());
        // the speaker bulb's 15-byte reply
        s = ProtocolCodec.parseDeviceState(bytes(0x66, 0xF5, 0x24, 0x25, 0, 0x10, 1, 2, 3, 4, 0x90, 5, 0, 1, 0x99));
        assertEquals(0xF5, s.getDeviceType());
        assertEquals(0x90, s.getVersion());
        assertFalse(s.getPowerOn());
        // This is the first frame with its last byte 0x98 instead of 0x99, and the parser rejects
        // it.
        assertNull(ProtocolCodec.parseDeviceState(bytes(0x66, 0x44, 0x23, 0x41, 0x21, 0x10, 1, 2, 3, 4, 0x85, 0x98)));

        GVXmasDeviceStateInfo x = ProtocolCodec.parseXmasState(bytes(0x66, 0xE2, 0x23, 0x62, 0x21, 0xC0, 0, 0, 0, 0, 0x81, 0x99));
        assertEquals(226, x.getDeviceType());
        assertEquals(0x62, x.getMode());
        assertEquals(0xC0, x.getSpeedLevel());
        assertEquals(0x81, x.getVersion());

        // Bytes 6 to 8 give the colour (0xC8, 0x10, 0x80 = 200, 16, 128) and byte 9 gives warm
        // white (0xF0 = 240).
        RGBWDeviceStateInfo w = ProtocolCodec.parseRgbwState(bytes(0x66, 0x44, 0x24, 0x26, 0x20, 0x01, 0xC8, 0x10, 0x80, 0xF0, 0x85, 0x99));
        assertFalse(w.getPowerOn());
        assertEquals(Color.rgb(200, 16, 128), w.getColor());
        assertEquals(240, w.getWarmWhite());
        assertEquals(0x85, w.getVersion());

        // For this parser byte 6 is warm white (0xC8 = 200) and byte 7 is cold white (0x30).
        ColorTempDeviceStateInfo c = ProtocolCodec.parseColorTempState(bytes(0x66, 0x52, 0x23, 0x3A, 0x21, 0x01, 0xC8, 0x30, 0, 3, 0, 0x99));
        assertEquals(200, c.getWarmWhite());
        assertEquals(0x30, c.getColdWhite());
        assertEquals(0x52, c.getDeviceType());
    }

    @Test
    public void clockReply_givesDeviceDate_onlyWithItsMarkers() {
        // Byte 2 is the year past 2000, so 24 gives 2024. Byte 3 is a month counted from 1 and is
        // read into Calendar's zero-based month, so 12 gives DECEMBER.
        Calendar c = ProtocolCodec.parseDateTime(bytes(0x13, 0, 24, 12, 31, 23, 59, 30, 2, 0, 0x31));
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
        assertEquals(31, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(23, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, c.get(Calendar.MINUTE));
        assertEquals(30, c.get(Calendar.SECOND));
        // Only the trailing byte differs (0x32 instead of 0x31), and that alone makes the reply
        // null.
        assertNull(ProtocolCodec.parseDateTime(bytes(0x13, 0, 24, 12, 31, 23, 59, 30, 2, 0, 0x32)));
    }

    @Test
    public void timerList_setFrameReadsBackAsQueryReply() {
        TimerDetailItem t = new TimerDetailItem();
        t.year = 24; t.month = 12; t.day = 31; t.hour = 23; t.minute = 59; t.second = 30;
        t.repeatMask = (byte) 0xFE; t.effect = 0x61; t.speed = 0x10;
        t.red = (byte) 0xFF; t.green = 0; t.blue = (byte) 0x80; t.enabled = true;
        ArrayList<TimerDetailItem> in = new ArrayList<>();
        in.add(t);
        byte[] set = ProtocolCodec.buildTimerCommand(in);
        // The frame is 87 bytes: one command byte, six 14-byte slots and two more bytes (1 + 6 ×
        // 14 + 2), with the end marker last.
        assertEquals(87, set.length);
        assertEquals(0x23, set[0]);
        assertEquals(0x32, set[86]);

        // The query reply is the set frame with head 0x25 and end 0x52, so the slot bytes must
        // read back exactly as they were built.
        byte[] reply = set.clone();
        reply[0] = 0x25;
        reply[86] = 0x52;
        reply[1 + 14 * 2 + 2] = 13;  // third slot: month 13 is no date, the slot reads as cleared
        ArrayList<TimerDetailItem> out = ProtocolCodec.parseTimerList(reply);
        assertEquals(6, out.size());
        TimerDetailItem r = out.get(0);
        assertTrue(r.active && r.enabled);
        assertArrayEquals(new int[]{24, 12, 31, 23, 59, 30}, new int[]{r.year, r.month, r.day, r.hour, r.minute, r.second});
        assertArrayEquals(bytes(0xFE, 0x61, 0x10, 0xFF, 0, 0x80), new byte[]{r.repeatMask, r.effect, r.speed, r.red, r.green, r.blue});
        // Only one item was given, so the builder filled the second slot itself, and it reads back
        // inactive.
        assertFalse(out.get(1).active);
        assertEquals(0, out.get(2).month);
        // The unmodified set frame, with its 0x23 head and 0x32 end, is not accepted as a reply.
        assertNull(ProtocolCodec.parseTimerList(set));
    }
}
