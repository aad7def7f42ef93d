/*
 * Runs the home-screen widget end to end under Robolectric with lights from StandInLights. The
 * first test saves two lights, configures a widget for both through WidgetManagerActivity, checks
 * the widget's name, and checks that its off and on buttons reach both lights. It then checks that
 * an update and a rebuild keep the name and that deletion clears it. The second test checks the
 * configuration's Bluetooth request and the widget's power broadcast while Bluetooth is off.
 */
package com.Welrerio.LEDBluetoothV2.AppWidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.AppPreferences;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroupHelper;
import com.easyinno.meshblelight.R;
import com.easyinno.meshblelight.standin.StandInLights;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInLights lights = new StandInLights();

    @After
    public void tearDown() {
        lights.close();
    }

    /**
     * Polls up to 200 rounds, each advancing the main looper's clock by 100 ms and sleeping 50 ms
     * of real time so background work can post back. The final assert fails the test if the
     * condition never held, after roughly 10 s of real time.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist when it
     * returns; the id rides in the standard widget id extra.
     */
    private WidgetManagerActivity configure(int id) {
        return Robolectric.buildActivity(WidgetManagerActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    @Test
    public void widgetConfiguredForTwoLightsTurnsThemOffAndOn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        final StandInLights.Light desk = lights.add("LEDBLE-Desk", 0x44, 10, false);
        final StandInLights.Light hall = lights.add("LEDBLE-Hall", 0x44, 10, false);
        for (StandInLights.Light l : lights.all()) { // lights added in the list earlier
            LedDeviceInfo info = new LedDeviceInfo();
            info.setMac(l.mac);
            info.setName(l.name);
            info.setMeshName(l.name);
            info.setType(l.type);
            info.setVersion(l.version);
            DeviceGroupHelper.saveDevice(info, app);
        }
        // Both lights are saved to the app's device store before inRange is called and before the
        // activity opens.
        lights.inRange();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(ExampleAppWidgetProvider.class, R.layout.widget_layout_main);

        WidgetManagerActivity activity = configure(id);
        final ListView list = activity.findViewById(R.id.activity_widget_update_listView1);
        // The list fills asynchronously; both saved lights must appear before any row is clicked.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Clicks rows 0 and 1, picking both lights for this widget.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        ((EditText) activity.findViewById(R.id.activity_widget_update_tv_Rename)).setText("Living room");
        activity.findViewById(R.id.activity_widget_update_btnConfirm).performClick();
        // A widget configuration activity must return RESULT_OK with the widget id, as the
        // AppWidget framework requires.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("Living room", ((TextView) widget.findViewById(R.id.widget_layout_main_tvName)).getText().toString());
        widget.findViewById(R.id.widget_layout_main_btnOff).performClick();
        // Each wait returns once both lights report the new power state.
        waitFor(() -> !desk.on && !hall.on);
        widget.findViewById(R.id.widget_layout_main_btnOn).performClick();
        waitFor(() -> desk.on && hall.on);
        // onUpdate rebuilds the views, and the rotate call rebuilds them again, so the name must
        // come from saved state each time.
        new ExampleAppWidgetProvider().onUpdate(app, manager, new int[]{id}); // the system's update after a reboot keeps the name
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertEquals("Living room", ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.widget_layout_main_tvName)).getText().toString());

        new ExampleAppWidgetProvider().onDeleted(app, new int[]{id});
        assertEquals("", AppPreferences.getInstance().getWidgetName(id));
    }

    @Test
    public void withBluetoothOffTheConfigurationAsksForItAndTheExplicitButtonBroadcastShowsTheToast() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth is disabled before the activity starts, so the configuration must ask to
        // enable it.
        shadowOf(adapter).setEnabled(false);

        WidgetManagerActivity activity = configure(7);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        // Refusing the request finishes the activity without configuring widget 7.
        shadowOf(activity).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());

        // Android 8+ delivers only explicit broadcasts to a manifest receiver, Android 12+ wants a mutability flag
        PendingIntent on = ExampleAppWidgetProvider.getActionPendingIntent(app, "action.widget.PowerOn", 7);
        assertEquals(WidgetManagerReceiver.class.getName(), shadowOf(on).getSavedIntent().getComponent().getClassName());
        assertNotEquals(0, shadowOf(on).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE));
        // Bluetooth is still off when this is sent, so the receiver must show the open-Bluetooth
        // toast; idling the main looper lets the broadcast run before the check.
        on.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.Widget_openBluetooth), ShadowToast.getTextOfLatestToast());
    }
}
