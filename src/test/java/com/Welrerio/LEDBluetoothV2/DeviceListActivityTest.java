/*
 * Runs DeviceListActivity under Robolectric against the lights held by StandInLights. A test adds
 * lights, some with a saved record made through added. Then start clears the BleManager singleton,
 * brings the lights in range, builds the activity and waits until the manager has found every
 * light. The helpers act as a user would: they find a light's or group's row in the activity's
 * adapter by name, click a button in it, type into the latest alert dialog or pick a line of the
 * latest action-sheet popup, and idle the main looper after each step so work posted there runs.
 * Results are read from saved records, from the lights' own fields, from the activity's groups, or
 * from the intents of the screens it starts, which openScreen builds in turn.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroupHelper;
import com.Welrerio.LEDBluetoothV2.Data.GroupDetail;
import com.easyinno.meshblelight.R;
import com.easyinno.meshblelight.standin.StandInLights;
import com.oblevik.core.BLEPeripheralClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    /**
     * A new set of lights per test instance. tearDown closes it, and the restart test also closes
     * it before its second start.
     */
    StandInLights lights = new StandInLights();
    ActivityController<DeviceListActivity> controller;
    DeviceListActivity activity;

    @Before
    public void setUp() {
        // Both Bluetooth permissions are granted before any activity is built, so scanning and
        // connecting in every test run with them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    @After
    public void tearDown() {
        lights.close();
    }

    /**
     * Sets BleManager's private static instance field to null by reflection. The next activity
     * then finds no manager, as in a fresh process.
     */
    private static void noManager() throws Exception {
        Field instance = BleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void start() throws Exception {
        noManager();
        lights.inRange();
        // setup takes the activity through create, start and resume. The 200 ms idle then lets
        // main-looper work delayed up to that long run before the wait.
        controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The scan counts as done when the manager knows as many devices as lights were added.
        waitFor(() -> BleManager.getInstance().getDevices().size() == lights.all().size());
    }

    /**
     * Polls up to 400 times with 25 ms sleeps, about ten seconds in all, then fails with "timed
     * out". Each pass idles the main looper so that work other threads post to it runs between
     * checks.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    // a light that was added before: its record is saved
    private StandInLights.Light added(String name, int type, int version) {
        // A light made with false gets the re-power dialog if its add button is pressed, as
        // aLightNotJustPoweredOnOrNotMatchedIsNotAdded shows. The lights made here are saved
        // directly below instead.
        StandInLights.Light light = lights.add(name, type, version, false);
        LedDeviceInfo info = new LedDeviceInfo();
        info.setMac(light.mac);
        info.setName(name);
        info.setMeshName(name);
        info.setType(type);
        info.setVersion(version);
        // The record carries the light's mac, type and version, so tests can later read or change
        // it by mac.
        DeviceGroupHelper.saveDevice(info, RuntimeEnvironment.getApplication());
        return light;
    }

    /**
     * Searches every group for the entry whose mac is the named light's. It returns null until the
     * list shows that light, which the waits after a rescan rely on.
     */
    private LedDeviceInfo device(String name) {
        for (GroupDetail g : activity.groups)
            for (LedDeviceInfo d : g.getDevices())
                if (d.getMac().equals(lights.get(name).mac))
                    return d;
        return null;
    }

    private View row(String name) {
        LedDeviceInfo d = device(name);
        for (int g = 0; g < activity.groups.size(); g++) {
            // indexOf finds the entry in its group. The child view is built fresh from the adapter
            // with no view to reuse, so it shows current data, and clicks on it reach the
            // listeners the adapter sets.
            int c = activity.groups.get(g).getDevices().indexOf(d);
            if (c >= 0)
                return activity.adapter.getChildView(g, c, false, null, null);
        }
        return null;
    }

    private View groupRow(String name) {
        for (int g = 0; g < activity.groups.size(); g++)
            if (name.equals(activity.groups.get(g).getName()))
                return activity.adapter.getGroupView(g, true, null, null);
        return null;
    }

    private void click(View row, int id) {
        // Idling after the click runs what the click posted, such as a popup or a dialog, before
        // the next helper looks for it.
        row.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void input(String text) {
        // Takes the latest alert dialog's view as an EditText, types into it and presses the
        // positive button. Where an empty text is refused with a toast, the tests call input again
        // on the then-latest dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(String item) {
        // Looks in the latest popup for the action-sheet list and compares each line's text with
        // item. It clicks the first match and fails, naming the item, when no line matches.
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.uc_pop_actionsheet_lstView);
        for (int i = 0; i < list.getCount(); i++)
            if (((TextView) list.getAdapter().getView(i, null, list)).getText().toString().equals(item)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        fail("no item " + item);
    }

    /**
     * Reads a string resource, so the checks compare against the app's own texts.
     */
    private String text(int id) {
        return activity.getString(id);
    }

    @Test
    public void startListsEveryLightUnderItsName() throws Exception {
        // Both lights are made with the flag true and have no saved record, so each row shows its
        // add button.
        lights.add("LEDBLE-One", 0x44, 10, true);
        lights.add("LEDBlue-Two", 0x12, 3, true);
        start();
        assertEquals("LEDBLE-One", ((TextView) row("LEDBLE-One").findViewById(R.id.uc_cell_devicelist_device_tvName)).getText().toString());
        assertEquals("LEDBlue-Two", ((TextView) row("LEDBlue-Two").findViewById(R.id.uc_cell_devicelist_device_tvName)).getText().toString());
        assertEquals(View.VISIBLE, row("LEDBLE-One").findViewById(R.id.uc_cell_devicelist_device_btnAdd).getVisibility());
    }

    @Test
    public void scanButtonScansAgainAndBackStopsTheScan() throws Exception {
        lights.add("LEDBLE-One", 0x44, 10, true);
        start();
        activity.findViewById(R.id.activity_devicelist_btn_Scan).performClick();
        // Pressing scan empties the groups at once; the lights are listed again only as the new
        // scan finds them.
        assertEquals(0, activity.groups.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> device("LEDBLE-One") != null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        // Back both finishes the activity and stops the scan: no LE scan callback stays registered
        // on the adapter.
        assertTrue(shadowOf(BleManager.getInstance().getAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void addingANewLightSavesItWithItsTypeAndVersion() throws Exception {
        lights.add("LEDBLE-New", 0x44, 10, true);
        start();
        click(row("LEDBLE-New"), R.id.uc_cell_devicelist_device_btnAdd);
        // The condition holds once a dialog exists that is not the progress dialog, so input
        // reaches the name dialog.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog() != null);
        // An empty name is refused with a toast and saves nothing. The next name saves the record
        // with the light's type 0x44 and version 10.
        input("");
        assertEquals(text(R.string.LIST_Type_Device_rename_mustInput), ShadowToast.getTextOfLatestToast());
        input("Kitchen");
        assertEquals("Kitchen", DeviceGroupHelper.findRecord(lights.get("LEDBLE-New").mac, activity).getDeviceName());
        assertEquals(0x44, DeviceGroupHelper.findRecord(lights.get("LEDBLE-New").mac, activity).getDeviceType());
        assertEquals(10, DeviceGroupHelper.findRecord(lights.get("LEDBLE-New").mac, activity).getLedVersionNum());
    }

    @Test
    public void aLightNotJustPoweredOnOrNotMatchedIsNotAdded() throws Exception {
        // One light is made with the flag false and the other has type 0, which leads to the two
        // different refusals checked below.
        lights.add("LEDBLE-Running", 0x44, 10, false);
        lights.add("Triones-Unknown", 0, 3, true);
        start();
        click(row("LEDBLE-Running"), R.id.uc_cell_devicelist_device_btnAdd);
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(text(R.string.LIST_repower_ON_1minutes_Title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Reset so the next wait cannot match the re-power dialog that is still recorded as the
        // latest.
        ShadowAlertDialog.reset();
        click(row("Triones-Unknown"), R.id.uc_cell_devicelist_device_btnAdd);
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(text(R.string.LIST_not_match_Note), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused light gets no record.
        assertNull(DeviceGroupHelper.findRecord(lights.get("Triones-Unknown").mac, activity));
    }

    @Test
    public void tappingALightPowersItOn() throws Exception {
        StandInLights.Light plain = added("LEDBLE-One", 0x44, 10);
        StandInLights.Light timer = added("Triones-T", 0x44, 3);
        // Both lights start off, so each tap must turn its light on.
        plain.on = false;
        timer.on = false;
        start();
        row("LEDBLE-One").findViewById(R.id.uc_cell_devicelist_device_tvName).performClick();
        waitFor(() -> plain.on);
        // Scan closes the old connection; the light is tapped again on the new one
        BLEPeripheralClient old = BleManager.getInstance().getClient(plain.mac);
        activity.findViewById(R.id.activity_devicelist_btn_Scan).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The old client's gatt is null after the rescan, so the next tap has to reach the light
        // over a fresh connection.
        assertNull(old.getBluetoothGatt());
        plain.on = false;
        waitFor(() -> device("LEDBLE-One") != null && device("Triones-T") != null);
        row("LEDBLE-One").findViewById(R.id.uc_cell_devicelist_device_tvName).performClick();
        waitFor(() -> plain.on);
        row("Triones-T").findViewById(R.id.uc_cell_devicelist_device_tvName).performClick();
        // For the version 3 light, the tap sets io2Open as well as power.
        waitFor(() -> timer.on && timer.io2Open);
    }

    @Test
    public void allOnAndAllOffPowerEveryLight() throws Exception {
        StandInLights.Light plain = added("LEDBLE-One", 0x44, 10);
        StandInLights.Light timer = added("Triones-T", 0x44, 3);
        start();
        activity.findViewById(R.id.activity_devicelist_btnAllOFF).performClick();
        // The all-off button reaches both lights, and all-on below turns both back on.
        waitFor(() -> !plain.on && !timer.on);
        activity.findViewById(R.id.activity_devicelist_btnAllON).performClick();
        waitFor(() -> plain.on && timer.on);
    }

    @Test
    public void groupsAreMadeRenamedPoweredAndDeleted() throws Exception {
        StandInLights.Light one = added("LEDBLE-One", 0x44, 10);
        start();
        activity.findViewById(R.id.activity_devicelist_btnAddGroup).performClick();
        // Creates the group by name; its row then has the menu button used for renaming.
        input("Garden");
        click(groupRow("Garden"), R.id.uc_cell_devicelist_group_btnMenu);
        choose(text(R.string.txt_Rename));
        // An empty group name is refused with its own toast before Patio is accepted.
        input("");
        assertEquals(text(R.string.LIST_groupName_mustInput), ShadowToast.getTextOfLatestToast());
        input("Patio");
        assertNotNull(groupRow("Patio"));

        click(row("LEDBLE-One"), R.id.uc_cell_devicelist_device_btnMenu);
        choose(text(R.string.LIST_Add_To_Group));
        // The action sheet lists groups by name, so choosing Patio moves the light into it. Index
        // 0 is that group, ahead of the hidden default.
        choose("Patio");
        assertEquals(1, activity.groups.get(0).getDevices().size());
        // The group's off button powers off its member.
        click(groupRow("Patio"), R.id.uc_cell_devicelist_group_btnOff);
        waitFor(() -> !one.on);

        click(row("LEDBLE-One"), R.id.uc_cell_devicelist_device_btnMenu);
        choose(text(R.string.txt_Rename));
        input("Lamp");
        // Renaming the light writes the new name into its saved record.
        assertEquals("Lamp", DeviceGroupHelper.findRecord(one.mac, activity).getDeviceName());

        click(groupRow("Patio"), R.id.uc_cell_devicelist_group_btnMenu);
        choose(text(R.string.LIST_Delete_Group));
        assertNull(groupRow("Patio"));
        // With the group deleted, the last group is still the hidden default, which now holds the
        // released light.
        assertFalse(activity.groups.get(activity.groups.size() - 1).isVisible());
    }

    @Test
    public void aGroupTakesAtMostFourLightsOfOneType() throws Exception {
        for (int i = 1; i <= 4; i++)
            added("LEDBLE-" + i, 0x44, 10);
        // Five saved lights of type 0x44 and one of type 0x12, so both the count and the type
        // rules can be reached.
        added("LEDBLE-Five", 0x44, 10);
        added("LEDBlue-CCT", 0x12, 3);
        start();
        activity.findViewById(R.id.activity_devicelist_btnAddGroup).performClick();
        input("Full");
        for (int i = 1; i <= 4; i++) {
            click(row("LEDBLE-" + i), R.id.uc_cell_devicelist_device_btnMenu);
            choose(text(R.string.LIST_Add_To_Group));
            choose("Full");
        }
        click(row("LEDBLE-Five"), R.id.uc_cell_devicelist_device_btnMenu);
        choose(text(R.string.LIST_Add_To_Group));
        choose("Full");
        // The fifth light of the same type is refused with the failure dialog, and the group keeps
        // four.
        assertEquals(text(R.string.LIST_Operation_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(4, activity.groups.get(0).getDevices().size());

        click(row("LEDBLE-1"), R.id.uc_cell_devicelist_device_btnMenu);
        choose(text(R.string.LIST_DeleteFrom_Group));
        click(row("LEDBlue-CCT"), R.id.uc_cell_devicelist_device_btnMenu);
        choose(text(R.string.LIST_Add_To_Group));
        choose("Full");
        // After LEDBLE-1 is removed the group has room, yet the 0x12 light is refused with its own
        // title. The type must match as well as the count, and three lights remain.
        assertEquals(text(R.string.LIST_Cannot_add_to_group), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(3, activity.groups.get(0).getDevices().size());
    }

    @Test
    public void aGroupedLightKeepsItsGroupAfterARestart() throws Exception {
        added("LEDBLE-One", 0x44, 10);
        start();
        click(row("LEDBLE-One"), R.id.uc_cell_devicelist_device_btnMenu);
        choose(text(R.string.LIST_Add_To_Group));
        // With no group yet, choosing Add To Group leads straight to a name dialog, and the light
        // goes into the new group Hall.
        input("Hall");
        // The activity is destroyed and the lights closed before start runs again, so Hall must
        // come from what was saved.
        controller.pause().stop().destroy();
        lights.close();
        start();
        assertNotNull(groupRow("Hall"));
        click(row("LEDBLE-One"), R.id.uc_cell_devicelist_device_btnMenu);
        choose(text(R.string.LIST_DeleteFrom_Group));
        // Removing a light from its group leaves its record with a null group id.
        assertNull(DeviceGroupHelper.findRecord(lights.get("LEDBLE-One").mac, activity).getGroupUniID());
    }

    @Test
    public void openingALightStartsTheScreenForItsType() throws Exception {
        StandInLights.Light cct = added("LEDBlue-CCT", 0x12, 3);
        start();
        click(row("LEDBlue-CCT"), R.id.uc_cell_devicelist_device_btnOpen);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabCCT_ALLActivity.class.getName(), intent.getComponent().getClassName());
        // The intent names the screen class for type 0x12 and carries the mac list and the type as
        // extras.
        assertEquals(cct.mac, intent.getStringArrayListExtra("DeviceUniIDs").get(0));
        assertEquals(0x12, intent.getIntExtra("DeviceType", 0));
    }

    // opens the light from the list as the app does; the screen shows the light's power read from it
    private LEDControlTabFragmentActivityBase openScreen(String name) throws Exception {
        click(row(name), R.id.uc_cell_devicelist_device_btnOpen);
        // past the permission requests that the last screen's tabs made
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                && (shadowOf(activity).peekNextStartedActivity().getComponent() != null || shadowOf(activity).getNextStartedActivity() == null));
        // The wait above takes away any started intent with no component, so this intent names a
        // screen class. That class is built with the same intent and must extend
        // LEDControlTabFragmentActivityBase.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        LEDControlTabFragmentActivityBase screen = (LEDControlTabFragmentActivityBase) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(LEDControlTabFragmentActivityBase.class), intent).setup().get();
        assertEquals(name, ((TextView) screen.findViewById(R.id.view_led_head_tvTitle)).getText().toString());
        waitFor(() -> screen.findViewById(R.id.view_led_head_btnPowerOff).getVisibility() == View.VISIBLE);
        return screen;
    }

    // Android re-creates the screen from its intent where the list never ran: there is no BleManager
    private static LEDControlTabFragmentActivityBase recreatedInANewProcess(LEDControlTabFragmentActivityBase screen) throws Exception {
        noManager();
        // Uses the same class and intent as the given screen, built after noManager; the tests
        // expect the result to be finishing already.
        return Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup().get();
    }

    // a new scan that has not found the light yet: there is no client for it
    static String clockWithTheLightNotFound(LEDControlTabFragmentActivityBase screen) {
        // A new manager on the same adapter knows no devices yet. Pressing the clock then starts a
        // screen whose class name is returned, which the tests expect to be TimerListActivity.
        BleManager.init(BleManager.getInstance().getAdapter(), screen);
        screen.findViewById(R.id.view_led_head_btnClock).performClick();
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    private void switchThrough(LEDControlTabFragmentActivityBase screen, String... tags) {
        // For each tag: select the tab, idle so its fragment is created, then check that the tab
        // is current and its fragment has a view.
        FragmentTabHost host = (FragmentTabHost) screen.findViewById(android.R.id.tabhost);
        for (String tag : tags) {
            host.setCurrentTabByTag(tag);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tag, screen.getCurrentTabTag());
            assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(tag).getView());
        }
    }

    @Test
    public void anRgbwLightOpensWithItsStateAndEveryTab() throws Exception {
        StandInLights.Light rgbw = added("LEDBLE-RGBW", 0x44, 10);
        StandInLights.Light old = added("LEDBLE-Old", 0x44, 8);
        // Both lights start off. With the light off, pressing the head's power-off button turns it
        // on, as the wait below shows.
        rgbw.on = old.on = false;
        start();
        LEDControlTabFragmentActivityBase screen = openScreen("LEDBLE-RGBW");
        switchThrough(screen, "TAB_RGB_COLORS", "TAB_RGB_SCENE", "TAB_RGB_MUSIC", "TAB_RGB_FUNCTIONS", "TAB_RGB_CUSTOMS", "TAB_RGB_CAMERA", "TAB_RGB_RECORD");
        screen.findViewById(R.id.view_led_head_btnPowerOff).performClick();
        waitFor(() -> rgbw.on);
        // Back opens an action sheet, and choosing the go-to-list line finishes the screen.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        choose(text(R.string.MicRecord_goList));
        assertTrue(screen.isFinishing());

        // a screen with an LEDBLE light of version 8 or less has no custom modes
        screen = openScreen("LEDBLE-Old");
        switchThrough(screen, "TAB_RGB_COLORS");
        ((FragmentTabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag("TAB_RGB_CUSTOMS");
        // Asking for the custom tab leaves the colors tab current.
        assertEquals("TAB_RGB_COLORS", screen.getCurrentTabTag());
        assertEquals(TimerListActivity.class.getName(), clockWithTheLightNotFound(screen));
        assertTrue(recreatedInANewProcess(screen).isFinishing());
    }

    @Test
    public void anRgbLightOpensWithEveryTab() throws Exception {
        StandInLights.Light rgb = added("LEDBLE-RGB", 0x13, 10);
        rgb.on = false;
        start();
        LEDControlTabFragmentActivityBase screen = openScreen("LEDBLE-RGB");
        // Every tab of the 0x13 light is visited: six tags, against seven with the scene tab for
        // the 0x44 light.
        switchThrough(screen, "TAB_RGB_COLORS", "TAB_RGB_FUNCTIONS", "TAB_RGB_MUSIC", "TAB_RGB_CUSTOMS", "TAB_RGB_RECORD", "TAB_RGB_CAMERA");
        screen.findViewById(R.id.view_led_head_btnPowerOff).performClick();
        waitFor(() -> rgb.on);
        assertEquals(TimerListActivity.class.getName(), clockWithTheLightNotFound(screen));
        assertTrue(recreatedInANewProcess(screen).isFinishing());
    }

    @Test
    public void anXmasLightShowsItsEffectOnTheWheelOfItsType() throws Exception {
        StandInLights.Light xmas = added("LEDBLE-Xmas", 225, 10);
        StandInLights.Light plus = added("LEDBLE-XmasPlus", 226, 10);
        xmas.on = plus.on = false;
        // Both lights report the same mode. Types 225 and 226 show it on different function
        // fragments, and each wheel is expected at item 2.
        xmas.mode = plus.mode = 0x27;
        start();
        LEDControlTabFragmentActivityBase screen = openScreen("LEDBLE-Xmas");
        waitFor(() -> ((XmasFunctionsFragment) screen.getSupportFragmentManager().findFragmentByTag("TAB_RGB_FUNCTIONS")).wheelView.getCurrentItem() == 2);
        switchThrough(screen, "TAB_RGB_MUSIC", "TAB_XMAS_RECORD", "TAB_RGB_FUNCTIONS");
        screen.findViewById(R.id.view_led_head_btnPowerOff).performClick();
        waitFor(() -> xmas.on);
        // A timer entry is put in the light's first slot before the clock is pressed. The timer
        // list built from the started intent must then show one item.
        xmas.timers[0] = new byte[]{(byte) 0xF0, 0, 0, 0, 6, 30, 0, (byte) 0xFE, 0x27, 1, 2, 3, 4, (byte) 0xF0};
        screen.findViewById(R.id.view_led_head_btnClock).performClick();
        TimerListActivity timers = Robolectric.buildActivity(TimerListActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        waitFor(() -> timers.timerItems.size() == 1);

        LEDControlTabFragmentActivityBase plusScreen = openScreen("LEDBLE-XmasPlus");
        // The 226 light uses XmasFunctionsLiteFragment under the same tag.
        waitFor(() -> ((XmasFunctionsLiteFragment) plusScreen.getSupportFragmentManager().findFragmentByTag("TAB_RGB_FUNCTIONS")).wheelView.getCurrentItem() == 2);
    }
}
