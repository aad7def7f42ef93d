/*
 * Exercises SpeakerProtocol, the speaker bulb's variant of the codec. One test reads state over a
 * fake BLE client that answers each write at once through its observers. The other builds and
 * parses timer frames of 117 bytes, whose end marker sits at index 116 rather than 86. The asserts
 * cover the decoded colour, white, power, mute and EQ fields, and the rejection of a frame whose
 * marker sits at the shorter frame's position.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import static com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodecTest.bytes;
import static org.junit.Assert.*;

import android.graphics.Color;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.ObserversMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeakerProtocolTest {

    @Test
    public void readStateInfo_asksForStatusAndReadsThe15ByteReply() {
        final List<byte[]> sent = new ArrayList<>();
        // Each write is recorded and answered synchronously by notifying observers. A write
        // starting with 0x77 gets a three-byte reply; any other write gets the 15-byte status.
        // Either way, the reply is delivered before sendData returns.
        BLEPeripheralClient bulb = new BLEPeripheralClient(null, false) {
            @Override
            public void sendData(byte[] data, int writeType) {
                sent.add(data);
                setChanged();
                notifyObservers(new ObserversMessage(0, data[0] == 0x77 ? bytes(0x77, 0xC8, 0x77)
                        : bytes(0x66, 0xF5, 0x23, 0x26, 0x21, 0x01, 0xC8, 0x10, 0x80, 0xF0, 0x90, 0x0A, 1, 2, 0x99)));
            }
        };
        OperationResult<RGBCWSpeakerBulbStateInfo> res = SpeakerProtocol.readStateInfo(bulb, 50);
        assertEquals(200, res.getCode());
        // The first write is the status query EF 01 77, and code 200 shows that it was answered.
        assertArrayEquals(bytes(0xEF, 0x01, 0x77), sent.get(0));
        RGBCWSpeakerBulbStateInfo s = res.getData();
        assertEquals(0xF5, s.getDeviceType());
        assertEquals(0x90, s.getVersion());
        assertEquals(240, s.getWarmWhite());
        // The colour comes from bytes 6 to 8 (200, 16, 128) and warm white from byte 9 (0xF0 =
        // 240), the same positions as the 12-byte RGBW reply.
        assertEquals(Color.rgb(200, 16, 128), s.getColor());
        assertTrue(s.getPowerOn() && s.getMuted());
        assertEquals(2, s.getEqMode());
    }

    @Test
    public void timerList_117ByteFrames_endMarkerAt116() {
        TimerDetailItem t = new TimerDetailItem();
        t.year = 24; t.month = 6; t.day = 15; t.hour = 7; t.minute = 30;
        t.repeatMask = 0x3E; t.effect = 0x25; t.speed = 0x10; t.red = (byte) 0xFF; t.reserved7 = 9;
        ArrayList<TimerDetailItem> in = new ArrayList<>(Arrays.asList(t, new TimerDetailItem(), new TimerDetailItem(), new TimerDetailItem()));
        byte[] set = SpeakerProtocol.buildTimerCommand(in);
        assertEquals(117, set.length);
        assertEquals(0x32, set[116]);

        byte[] reply = set.clone();
        reply[0] = 0x25;
        reply[116] = 0x52;
        // Index 86, the end marker of the 87-byte frame, holds slot data here and not 0x52.
        assertNotEquals(0x52, reply[86]);
        ArrayList<TimerDetailItem> out = SpeakerProtocol.parseTimerList(reply);
        assertEquals(6, out.size());
        TimerDetailItem r = out.get(0);
        assertTrue(r.active && r.enabled);
        assertArrayEquals(new int[]{24, 6, 15, 7, 30}, new int[]{r.year, r.month, r.day, r.hour, r.minute});
        assertArrayEquals(bytes(0x3E, 0x25, 0x10, 0xFF, 9), new byte[]{r.repeatMask, r.effect, r.speed, r.red, r.reserved7});
        // Only four items were given, so the fifth of the six slots reads back neither active nor
        // enabled.
        assertFalse(out.get(4).active || out.get(4).enabled);

        // With the marker moved from 116 to 86 the parser rejects the reply, so only the longer
        // frame's end position counts.
        reply[116] = 0;
        reply[86] = 0x52;
        assertNull(SpeakerProtocol.parseTimerList(reply));
    }
}
