package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.Data.FmFrequencyHelper;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.easyinno.meshblelight.R;
import com.easyinno.meshblelight.standin.StandInLights;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FMRadioActivityTest {
    static StandInLights lights;
    static StandInLights.Light bulb;
    FMRadioActivity activity;
    ListView list;

    // a speaker bulb in range, found and connected as the device list does
    static void connectBulb(int eqMode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        lights = new StandInLights();
        bulb = lights.add("LEDSpeaker-FM", 0xF5, 3, false);
        bulb.eqMode = eqMode;
        bulb.fmChannel = 97300;
        bulb.stations.addAll(Arrays.asList(88100, 97300));
        lights.inRange();
        BleManager.init(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(), app);
        BleManager.getInstance().startScan();
        waitFor(() -> BleManager.getInstance().getDeviceInfo(bulb.mac) != null);
        Thread connect = new Thread(() -> BleManager.getInstance().connectDevice(bulb.mac));
        connect.start();
        waitFor(() -> !connect.isAlive());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    static boolean sent(int... frame) {
        byte[] b = new byte[frame.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) frame[i];
        for (byte[] f : bulb.frames)
            if (Arrays.equals(f, b))
                return true;
        return false;
    }

    private void open(int eqMode) throws Exception {
        connectBulb(eqMode);
        RGBCWSpeakerBulbStateInfo state = new RGBCWSpeakerBulbStateInfo();
        state.setEqMode(eqMode);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FMRadioActivity.class)
                .putExtra("DeviceUniIDs", new String[]{bulb.mac}).putExtra("DevStateInfo", state);
        activity = Robolectric.buildActivity(FMRadioActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.fm_listView);
    }

    @After
    public void tearDown() {
        lights.close();
    }

    @Test
    public void powerOnReadsTheStationsAndPowerOffStopsTheRadio() throws Exception {
        open(0);
        activity.findViewById(R.id.fm_btnPlay).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(bulb.fmOn);
        assertEquals("97.3", ((TextView) activity.findViewById(R.id.fm_tvCurrentFM)).getText().toString());
        assertEquals(2, ((RGBCWSpeakerBulbStateInfo) shadowOf(activity).getResultIntent().getSerializableExtra("DevStateInfo")).getEqMode());

        activity.findViewById(R.id.fm_btnPlay).performClick();
        waitFor(() -> !bulb.fmOn);
        assertEquals(1, ((RGBCWSpeakerBulbStateInfo) shadowOf(activity).getResultIntent().getSerializableExtra("DevStateInfo")).getEqMode());
    }

    @Test
    public void tapTunesTheBulbAndLongPressRenamesTheStation() throws Exception {
        open(2);
        waitFor(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 0, 0);
        waitFor(() -> bulb.fmChannel == 88100);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ListView sheet = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.uc_pop_actionsheet_lstView);
        sheet.performItemClick(null, 0, 0);
        ShadowAlertDialog input = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) input.getView()).setText("Jazz");
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jazz", FmFrequencyHelper.findFrequencies(new int[]{97300}, activity).get(0).label);
    }

    @Test
    public void scanListsTheStationsOnAir() throws Exception {
        open(2);
        activity.findViewById(R.id.fm_btnScan).performClick();
        waitFor(() -> list.getAdapter().getCount() == bulb.onAir.size() && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(bulb.onAir, bulb.stations);
    }

    @Test
    public void aScanCancelledMidwayStopsTheBulbsScan() throws Exception {
        open(2);
        activity.findViewById(R.id.fm_btnScan).performClick();
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> bulb.scanning && bulb.stations.size() >= 2);
        progress.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !bulb.scanning);
        Thread.sleep(400);
        assertTrue(sent(0x83, 0x00, 0x38));
        assertTrue(bulb.stations.size() < bulb.onAir.size());
        assertFalse(progress.isShowing());
    }
}
