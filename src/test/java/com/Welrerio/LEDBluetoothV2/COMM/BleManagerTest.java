/*
 * Checks BleManager and its clients with lights from StandInLights. It covers lookup of unknown or
 * unconnected lights, the client class picked from the advertised name, how a BLECommandRequest
 * wakes, long frames arriving whole, state-query timeouts, and the timer client's power and clock.
 * setUp adds two lit lights, initialises the BleManager singleton with the Robolectric adapter,
 * and scans until both are found or about 5 s pass. Each test then connects what it needs.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.easyinno.meshblelight.standin.StandInLights;
import com.oblevik.core.BLECommandRequest;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    StandInLights lights = new StandInLights();
    StandInLights.Light plain, timer;
    BleManager manager;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        plain = lights.add("LEDBLE-One", 0x44, 10, true);
        timer = lights.add("Triones-T", 0x44, 3, true);
        lights.inRange();
        BleManager.init(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(), app);
        manager = BleManager.getInstance();
        manager.startScan();
        // Up to 200 rounds of idling the main looper and sleeping 25 ms; there is no assert here,
        // so a missed light shows up as a failure in a later test.
        for (int i = 0; i < 200 && manager.getDevices().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @After
    public void tearDown() {
        lights.close();
    }

    @Test
    public void anUnknownLightHasNoClientAndTakesNoCommand() {
        assertNull(manager.getClient("11:22:33:44:55:66"));
        assertFalse(manager.connectDevice("11:22:33:44:55:66"));
        assertFalse(manager.sendCommand("11:22:33:44:55:66", ProtocolCodec.buildPowerCommand(true)));
        // A light found by the scan but not yet connected also refuses commands.
        assertFalse(manager.sendCommand(plain.mac, ProtocolCodec.buildPowerCommand(true)));
        manager.getClient(timer.mac).sendData(ProtocolCodec.buildPowerCommand(true)); // not connected: nothing to write to, no crash
    }

    @Test
    public void theClientFollowsTheAdvertisedName() {
        assertEquals(BLEPeripheralClient.class, manager.getClient(plain.mac).getClass());
        assertEquals(BLEPeripheralClientTimer.class, manager.getClient(timer.mac).getClass());
        // Repeated lookups return the same client object.
        assertSame(manager.getClient(plain.mac), manager.getClient(plain.mac));
    }

    @Test
    public void aRequestWakesOnItsOwnAnswerAndOnClose() throws Exception {
        assertTrue(manager.connectDevice(plain.mac));
        BLEPeripheralClient client = manager.getClient(plain.mac);
        byte[] query = ProtocolCodec.buildStatusQuery();
        BLECommandRequest request = new BLECommandRequest(client);
        long[] took = new long[2];
        Thread first = new Thread(() -> {
            long start = System.currentTimeMillis();
            // took[1] gets the reply length, asked as 24 bytes, and took[0] the time waited; an
            // exception leaves took[1] at 0, which fails the assert below.
            try { took[1] = request.startRequest(query, 5000, 24).length; } catch (Exception e) { }
            took[0] = System.currentTimeMillis() - start;
        });
        first.start();
        Thread.sleep(300);
        // A second request on the same BLECommandRequest starts while the first still waits.
        new Thread(() -> { try { request.startRequest(query, 5000); } catch (Exception e) { } }).start();
        Thread.sleep(100);
        client.sendData(query);  // the second answer completes the first request
        first.join();
        assertEquals(24, took[1]);
        // This is well under the 5000 ms timeout, so the first request woke on the reply rather
        // than timing out.
        assertTrue(took[0] < 2500);

        BLECommandRequest waiting = new BLECommandRequest(client);
        first = new Thread(() -> {
            long start = System.currentTimeMillis();
            try { waiting.startRequest(query, 5000, 100); } catch (Exception e) { }
            took[0] = System.currentTimeMillis() - start;
        });
        first.start();
        Thread.sleep(300);
        // Close must wake a request still waiting for 100 bytes that never come, again well before
        // its 5000 ms timeout.
        waiting.Close();
        first.join();
        assertTrue(took[0] < 2500);
    }

    @Test
    public void aFrameLongerThanTwentyBytesArrivesWhole() throws Exception {
        assertTrue(manager.connectDevice(plain.mac));
        int[] pixels = new int[16];
        // Sixteen equal pixels make a frame longer than 20 bytes, which must still reach the
        // light's customFrame identical, byte for byte, within about 2 s.
        Arrays.fill(pixels, 0xFF102030);
        byte[] frame = ProtocolCodec.buildPixelCommand(pixels, 10, 0x3A);
        assertTrue(manager.sendCommand(new String[]{plain.mac}, frame));
        for (int i = 0; i < 100 && plain.customFrame == null; i++)
            Thread.sleep(20);
        assertArrayEquals(frame, plain.customFrame);
    }

    @Test
    public void aStateQueryThatGetsNoAnswerTimesOut() throws Exception {
        assertTrue(manager.connectDevice(plain.mac));
        assertEquals(200, BleCommands.queryState(manager.getClient(plain.mac), 3000).getCode());
        // With the lights closed the query gets no answer, so the 300 ms call returns a non-200
        // result whose message says time out.
        lights.close();
        OperationResult<?> result = BleCommands.queryState(manager.getClient(plain.mac), 300);
        assertNotEquals(200, result.getCode());
        assertTrue(result.getMessage().contains("time out"));
    }

    @Test
    public void aTimerClientLightIsPoweredThroughIo2AndReadsItsClock() throws Exception {
        assertTrue(manager.connectDevice(timer.mac));
        BLEPeripheralClientTimer client = (BLEPeripheralClientTimer) manager.getClient(timer.mac);
        // The light's clock reports the year 2000.
        assertEquals(2000, BleCommands.queryTimerTime(client).getData().get(Calendar.YEAR));
        BleCommands.setTimerPower(client, false);
        for (int i = 0; i < 100 && timer.on; i++)
            Thread.sleep(20);
        // Switching off goes through the io2 output: the light must show io2 open and power off.
        assertTrue(timer.io2Open);
        assertFalse(timer.on);
    }
}
