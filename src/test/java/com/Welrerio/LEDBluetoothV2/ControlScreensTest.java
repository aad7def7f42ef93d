/*
 * Opens the white, colour-temperature and brightness screens on fake lights. It then drives the
 * wheels, sliders, tab buttons and header, and checks the levels, power and flags each fake light
 * recorded. open() scans until every light is known, copies each light's type and version onto its
 * device info, and connects them. It then starts the screen with the lights' ids and waits until
 * the first light has received a frame. The screens send to every light in the group, so several
 * tests use two lights and assert that both change.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.View.HSVBrightnessWheel;
import com.Welrerio.LEDBluetoothV2.View.ImagePreviewView;
import com.easyinno.meshblelight.R;
import com.easyinno.meshblelight.standin.StandInLights;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The white and brightness screens, opened as DeviceListActivity.openDeviceScreen opens them, on stand-in lights. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreensTest {
    /**
     * Fake lights, closed after each test.
     */
    private final StandInLights lights = new StandInLights();

    @After
    public void tearDown() {
        lights.close();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Runs up to 300 rounds of 20 ms and checks before each idle, so a condition that is
        // already true costs nothing. The final assertTrue reports a timeout as a failed
        // assertion.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** Scans and connects the lights as the device list does, then opens the screen with the list's extras. */
    <T extends LEDControlTabFragmentActivityBase> T open(Class<T> screen, StandInLights.Light... ls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        lights.inRange();
        BleManager.init(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(), app);
        final BleManager manager = BleManager.getInstance();
        manager.startScan();
        final ArrayList<String> ids = new ArrayList<>();
        for (StandInLights.Light l : ls)
            ids.add(l.mac);
        // Waits until the scan has found every light before connecting any of them.
        waitFor(() -> manager.getDeviceAddresses().containsAll(ids));
        for (StandInLights.Light l : ls) {
            LedDeviceInfo info = manager.getDeviceInfo(l.mac);
            // Type and version are copied from the fake light onto the device info before
            // connecting.
            info.setType(l.type);
            info.setVersion(l.version);
            assertTrue(manager.connectDevice(l.mac));
        }
        Intent intent = new Intent(app, screen).putStringArrayListExtra("DeviceUniIDs", ids)
                .putExtra("Title", "Desk").putExtra("DeviceType", ls[0].type);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        waitFor(() -> !ls[0].frames.isEmpty());
        // Runs a second of main-looper time so that delayed posts finish before the test acts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return activity;
    }

    static void tab(LEDControlTabFragmentActivityBase a, String tag) {
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Idling after the switch lets the new tab's fragment be created before its views are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(LEDControlTabFragmentActivityBase a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(LEDControlTabFragmentActivityBase a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Touches the wheel at the given angle (0..360, 180 = right of the centre). */
    static void touch(View wheel, double angle) {
        // c is half the width and is used for both axes; r is half of c. Touches therefore land
        // midway between the centre and the edge of a square wheel, with 0.5 px added to y.
        float c = wheel.getWidth() / 2f, r = c / 2;
        // Subtracting 180 turns 180 into 0 rad, right of the centre. With width 200, angle 90
        // gives (100, 50.5), above the centre.
        double rad = Math.toRadians(angle - 180);
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                (float) (c + r * Math.cos(rad)), (float) (c + r * Math.sin(rad)) + 0.5f, 0));
    }

    @Test
    public void cctScreen_showsStateAndSendsEveryTabToTheWholeGroup() throws Exception {
        StandInLights.Light a = lights.add("LEDBlue-CCT1", 0x12, 3, false), b = lights.add("LEDBlue-CCT2", 0x12, 3, false);
        // Only the first light is off, and the header shows this once the state has been read.
        a.on = false;
        TabCCT_ALLActivity s = open(TabCCT_ALLActivity.class, a, b);
        assertEquals("Desk", text(s, R.id.view_led_head_tvTitle));
        waitFor(() -> s.findViewById(R.id.view_led_head_btnPowerOff).getVisibility() == View.VISIBLE);

        touch(s.findViewById(R.id.fragment_cct_all_hSVCoolColor), 90);
        // Angle 90, straight above the centre, gives equal warm and cool, 128 each, on both
        // lights.
        waitFor(() -> a.warm == 128 && a.cool == 128 && b.warm == 128 && b.cool == 128);
        SeekBar bar = (SeekBar) s.findViewById(R.id.fragment_cct_all_seekBar);
        bar.setProgress(50);
        // setProgress does not fire the stop-tracking callback, so the test calls the listener
        // itself, as lifting a finger would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // At progress 50 the 128 levels halve to 64.
        waitFor(() -> a.warm == 64 && b.cool == 64);
        // 64 of 255 shows as 25%.
        assertEquals("25%", text(s, R.id.fragment_cct_all_tvWarmValue));

        tab(s, "TAB_RGB_WARM");
        click(s, R.id.fragment_warmwhite_imgbtnWarm);
        // The warm tab's button sets full warm and no cool on both lights.
        waitFor(() -> a.warm == 255 && a.cool == 0 && b.warm == 255 && b.cool == 0);
        tab(s, "TAB_CCT_COOL");
        // On the cool tab, the button with this id sets full cool.
        click(s, R.id.fragment_coolwhite_imgbtnWarm);
        waitFor(() -> a.warm == 0 && a.cool == 255 && b.warm == 0 && b.cool == 255);
    }

    @Test
    public void cctBulbScreen_showsTheReadLevelsEvenBothOff_andSends() throws Exception {
        StandInLights.Light bulb = lights.add("LEDBlue-Bulb", 0x22, 3, false);
        bulb.warm = 0;
        bulb.cool = 0;
        TabCCT_BulbActivity s = open(TabCCT_BulbActivity.class, bulb);
        SeekBar bar = (SeekBar) s.findViewById(R.id.fragment_cct_bulb_seekBar);
        // With both channels read as 0, the slider shows 0.
        waitFor(() -> bar.getProgress() == 0);
        bar.setProgress(50); // the levels survive a reading of both off: half of full warm
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor(() -> bulb.warm == 128 && bulb.cool == 0);

        // This button on the bulb tab gives full cool and no warm.
        click(s, R.id.fragment_cct_bulb_imgbtnWarm);
        waitFor(() -> bulb.warm == 0 && bulb.cool == 255);
        tab(s, "TAB_RGB_WARM");
        click(s, R.id.fragment_warmwhite_imgbtnWarm);
        waitFor(() -> bulb.warm == 255 && bulb.cool == 0);
        // The helper shared with DeviceListActivityTest must return TimerListActivity for this
        // bulb screen.
        assertEquals(TimerListActivity.class.getName(), DeviceListActivityTest.clockWithTheLightNotFound(s));
    }

    @Test
    public void theWheelAndTheCameraFrameMadeInCodeDraw() {
        // Both views are built in code with no layout attributes, measured and laid out at 200 ×
        // 200, and drawn to a bitmap. The test passes if nothing throws.
        for (View v : new View[]{new HSVBrightnessWheel(RuntimeEnvironment.getApplication()), new ImagePreviewView(RuntimeEnvironment.getApplication())}) {
            v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 200, 200);
            v.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void brightnessScreen_hasTheCoolTabOnly_andSetsTheLevel() throws Exception {
        StandInLights.Light dim = lights.add("LEDBlue-Dim", 0x11, 3, false);
        TabBrightnessActivity s = open(TabBrightnessActivity.class, dim);
        // The brightness screen opens on the cool tab and has no warm tab at all.
        assertEquals("TAB_CCT_COOL", s.getCurrentTabTag());
        assertNull(shadowOf((TabHost) s.findViewById(android.R.id.tabhost)).getSpecByTag("TAB_RGB_WARM"));
        click(s, R.id.fragment_coolwhite_imgbtnBlack);
        waitFor(() -> dim.brightness == 0);
        touch(s.findViewById(R.id.fragment_coolwhite_hSVCoolColor), 180);
        // A touch right of the centre, at angle 180, sets full brightness, 255.
        waitFor(() -> dim.brightness == 255);
    }

    @Test
    public void header_powersEveryLight_opensTimers_andMenuGoesBack() throws Exception {
        // Two lights with different name prefixes. Only the Triones one is checked for io2Open
        // after power-off.
        StandInLights.Light plain = lights.add("LEDBlue-CCT", 0x12, 3, false), timer = lights.add("Triones-CCT", 0x12, 3, false);
        TabCCT_ALLActivity s = open(TabCCT_ALLActivity.class, plain, timer);
        waitFor(() -> s.findViewById(R.id.view_led_head_btnPowerOn).getVisibility() == View.VISIBLE);
        click(s, R.id.view_led_head_btnPowerOn);
        // The button shown while the lights are on turns both of them off. The Triones light also
        // records io2Open, and the header then shows the power-off button.
        waitFor(() -> !plain.on && !timer.on && timer.io2Open && s.findViewById(R.id.view_led_head_btnPowerOff).getVisibility() == View.VISIBLE);
        click(s, R.id.view_led_head_btnPowerOff);
        waitFor(() -> plain.on && timer.on);

        click(s, R.id.view_led_head_btnClock);
        Intent timers = shadowOf(s).getNextStartedActivity();
        // The clock button starts the RFStar timer list with both lights' ids.
        assertEquals(TimerListActivityRFStar.class.getName(), timers.getComponent().getClassName());
        assertEquals(2, timers.getStringArrayListExtra("DeviceUniIDs").size());
        click(s, R.id.view_led_head_btnMenu);
        // The menu button finishes the screen.
        assertTrue(s.isFinishing());
    }

    @Test
    public void oldFirmware_hidesThePowerButtons() throws Exception {
        // This light is added with 2 where the other tests pass 3, and for it the header's power
        // layout is hidden.
        StandInLights.Light old = lights.add("LEDBlue-Old", 0x12, 2, false);
        TabCCT_ALLActivity s = open(TabCCT_ALLActivity.class, old);
        assertEquals(View.GONE, s.findViewById(R.id.view_led_head_layoutPower).getVisibility());
    }
}
