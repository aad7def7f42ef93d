/*
 * Gives the timer tests a shared base: a fresh StandInLights for each test, closed after it, plus
 * helpers that register lights, connect them, open a screen and work its popups and dialogs. A
 * test must call add, then connect, then start. connect scans until it has found every added
 * light, and start hands the screen that light's MAC, type and version. waitFor and the popup
 * helpers run the Robolectric main looper, so queued UI work and the lights' replies reach the
 * screen.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.bluetooth.BluetoothManager;
import android.content.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroupHelper;
import com.easyinno.meshblelight.R;
import com.easyinno.meshblelight.standin.StandInLights;
import com.easyinno.meshblelight.standin.StandInLights.Light;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

// stand-in lights, added and connected through BleManager as the device list leaves them before a timer screen opens
public abstract class TimerLights {
    final StandInLights lights = new StandInLights();
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeLights() {
        lights.close();
    }

    Light add(String name, int type, int version) {
        // The light is also saved as a device with its MAC, type and version through
        // DeviceGroupHelper.
        Light light = lights.add(name, type, version, true);
        LedDeviceInfo info = new LedDeviceInfo();
        info.setMac(light.mac);
        info.setType(type);
        info.setVersion(version);
        DeviceGroupHelper.saveDevice(info, app);
        return light;
    }

    void connect() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        lights.inRange();
        BleManager.init(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(), app);
        BleManager m = BleManager.getInstance();
        m.startScan();
        waitFor(() -> m.getDevices().size() == lights.all().size());
        m.stopScan();
        // connectDevices runs on its own thread while waitFor keeps idling the main looper, and
        // connect returns only once that thread has ended.
        Thread t = new Thread(() -> m.connectDevices(m.getDeviceAddresses()));
        t.start();
        waitFor(() -> !t.isAlive());
    }

    // the screen with the extras the header's openTimerList sends (and an empty table for the editors)
    <A extends Activity> A start(Class<A> screen, Light light) {
        Intent intent = new Intent(app, screen).putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(light.mac))).putExtra("DeviceType", light.type)
                .putExtra("MinDeviceVersion", light.version).putParcelableArrayListExtra("TimerItems", new ArrayList<>());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void waitFor(BooleanSupplier done) {
        // Runs at most 120 rounds, each 100 ms of looper time plus 100 ms of real sleep, so about
        // 12 seconds. It returns without failing when the condition never holds, so callers assert
        // afterwards.
        for (int i = 0; i < 120 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LockSupport.parkNanos(100_000_000); // real time: the lights answer from their own thread
        }
        // A last idle runs whatever the final round posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    View popup(int id) {
        // Searches only the most recent popup, so each call must come after the click that opened
        // that popup.
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /**
     * Passes a null view and the position as both position and id to the list's item click, then
     * idles so the click's effects run.
     */
    void tap(int listId, int position) {
        ((ListView) popup(listId)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void pickTime(int hour, int minute) {
        TimePicker picker = (TimePicker) popup(R.id.uc_pop_time_picker_timePicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        popup(R.id.uc_pop_time_picker_btnConfirm).performClick();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title() { // of the latest dialog that is not the progress dialog
        // Returns an empty string when there is no dialog or the latest is a progress dialog, so
        // tests can compare titles without handling null.
        return dialog() == null || dialog() instanceof ProgressDialog ? "" : shadowOf(dialog()).getTitle().toString();
    }

    // a 14-byte slot as ProtocolCodec.buildTimerCommand writes it: active, date, time, repeat days, mode, enabled
    static byte[] slot(int hour, int minute, int repeatMask) {
        // For example, slot(22, 5, 0x02) puts 22 at index 4, 5 at index 5 and 0x02 at index 7,
        // with 0xF0 first and last.
        return new byte[]{(byte) 0xF0, 0, 0, 0, (byte) hour, (byte) minute, 0, (byte) repeatMask, 0x41, 1, 2, 3, 4, (byte) 0xF0};
    }
}
