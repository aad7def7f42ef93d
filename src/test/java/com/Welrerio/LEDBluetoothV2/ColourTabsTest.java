/*
 * Drives each colour tab of the light screens end to end on Robolectric. open() scans for and
 * connects a StandInLights light through BleManager, builds the activity that the device type maps
 * to, waits for the first state read and selects a tab. The tests then touch views and poll the
 * fake light's recorded channels, modes and frames. Two shadows make the camera tab runnable: one
 * refuses to open the camera without the CAMERA permission, and one encodes NV21 previews to JPEG.
 * The sharing tests point the app at a ShareStandIn server through the share.baseUrl system
 * property.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.Common.AppPreferences;
import com.Welrerio.LEDBluetoothV2.Data.ColorListStore;
import com.Welrerio.LEDBluetoothV2.Data.CustomMode;
import com.Welrerio.LEDBluetoothV2.Data.CustomModeTable;
import com.Welrerio.LEDBluetoothV2.Data.LightDataUtils;
import com.Welrerio.LEDBluetoothV2.View.RGBView;
import com.easyinno.meshblelight.R;
import com.easyinno.meshblelight.standin.ShareStandIn;
import com.easyinno.meshblelight.standin.StandInLights;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The colour tabs on the stand-in lights, each on the screen the app opens for the light. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ColourTabsTest.PermittedCamera.class, ColourTabsTest.JpegYuvImage.class})
public class ColourTabsTest {
    // Fake lights for this test, closed in tearDown.
    StandInLights lights = new StandInLights();
    // Set lazily by open(), or beforehand by a test whose light state must be preset before the
    // screen reads it.
    StandInLights.Light light;
    // Kept so tests can cycle the activity's lifecycle and read the activities it starts.
    ActivityController<? extends LEDControlTabFragmentActivityBase> screen;
    Context app = RuntimeEnvironment.getApplication();

    /** A camera that opens only with the CAMERA permission, as on a device. */
    @Implements(Camera.class)
    public static class PermittedCamera extends ShadowCamera {
        /**
         * Last camera this shadow opened. It is reset before each test, so a non-null value means
         * the tab opened a camera during that test.
         */
        static Camera opened;

        @Implementation
        protected static Camera open() {
            // Throws unless CAMERA is granted. The permission test relies on this to see the
            // no-camera view first.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                throw new RuntimeException("Fail to connect to camera service");
            return opened = ShadowCamera.open();
        }
    }

    /** The camera's NV21 to JPEG encoder, which Robolectric does not have. */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @RealObject
        YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect r, int quality, OutputStream out) throws IOException {
            // Converts the requested rectangle pixel by pixel from NV21 data. That data is a full
            // Y plane of width × height bytes, followed by interleaved V and U bytes at half
            // resolution in each direction.
            byte[] yuv = image.getYuvData();
            int w = image.getWidth();
            BufferedImage jpeg = new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_INT_RGB);
            for (int y = r.top; y < r.bottom; y++)
                for (int x = r.left; x < r.right; x++) {
                    // Index of the pixel's V byte. Each chroma row serves two Y rows and is w
                    // bytes wide, and x & ~1 rounds x down to the even start of its V,U pair. For
                    // w = 4, height 2, x = 3, y = 1 the index is 8 + 0 + 2 = 10, with U at 11.
                    int vu = w * image.getHeight() + y / 2 * w + (x & ~1);
                    float l = yuv[y * w + x] & 0xFF, v = (yuv[vu] & 0xFF) - 128, u = (yuv[vu + 1] & 0xFF) - 128;
                    // Full-range YCbCr to RGB, written at coordinates relative to the rectangle's
                    // corner. For the camera test's Y 76, V 255, U 85 this gives R = 76 + 1.402 ×
                    // 127 ≈ 254, G ≈ 0.1 and B ≈ -0.2, which clamp to 254, 0, 0.
                    jpeg.setRGB(x - r.left, y - r.top, Color.rgb(clamp(l + 1.402f * v), clamp(l - 0.344f * u - 0.714f * v), clamp(l + 1.772f * u)));
                }
            return ImageIO.write(jpeg, "jpg", out);
        }

        static int clamp(float c) {
            // Rounds a channel and limits it to 0..255, so -0.2 becomes 0 and 300 becomes 255.
            return Math.max(0, Math.min(255, Math.round(c)));
        }
    }

    @Before
    public void setUp() {
        // Bluetooth permissions are granted in every test because open() scans and connects.
        // CAMERA is left for the camera tests to grant or withhold.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        PermittedCamera.opened = null;
    }

    @After
    public void tearDown() {
        lights.close();
        // Cleared so that a later test does not reach a share server that has already been closed.
        System.clearProperty("share.baseUrl");
    }

    /** Opens the light's screen as the device list does, and the tab. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T open(String tag, int type) throws Exception {
        // A light that the test added first is kept, so its preset state is what the screen reads.
        if (light == null)
            light = lights.add("LEDBLE-Tab", type, 10, false);
        lights.inRange();
        // BleManager is initialised with the shadow adapter and scans until the light's device
        // info appears. connectDevice must then succeed before the screen opens.
        BleManager.init(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(), app);
        BleManager.getInstance().startScan();
        waitFor(() -> BleManager.getInstance().getDeviceInfo(light.mac) != null);
        assertTrue(BleManager.getInstance().connectDevice(light.mac));
        BleManager.getInstance().getDeviceInfo(light.mac).setVersion(light.version); // as the device list records it
        // The type decides the activity: 225 and above opens the Xmas screen, 0x23 the RGB screen,
        // and anything else, such as 0x44, the RGBW screen.
        Class<? extends LEDControlTabFragmentActivityBase> kind = type >= 225 ? TabBrightnessXmasActivity.class : type == 0x23 ? TabRGBActivity.class : TabRGBWActivity.class;
        screen = Robolectric.buildActivity(kind, new Intent(app, kind).putExtra("Title", "Tab").putExtra("DeviceType", type)
                .putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(light.mac)))).setup();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the first light's state is read
        ((FragmentTabHost) screen.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Idling runs the tab switch's pending fragment work, so the lookup by tag below finds the
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast is unchecked: the caller's fragment class must match the tab's fragment, or the
        // call site throws ClassCastException.
        return (T) screen.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    // Runs up to 200 rounds, about 5 seconds. Each round runs queued main-looper work before
    // testing the condition, then sleeps so that work off the main thread can progress. A timeout
    // fails the test.
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    static void touch(View view, int action, float x, float y) {
        // Down and event times are both 0 and the event is not recycled, so views see only the
        // action and position.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void drag(View view, float x, float y, float toX, float toY) {
        // A single move jumps straight to the target, and equal ends make the drag a press at one
        // point.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    static void slide(SeekBar bar, float fraction) {
        // Maps the fraction onto the track between the paddings. With 10 px padding on each side
        // and width 210, 0.4 gives 10 + 0.4 × 190 = 86.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        drag(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
    }

    /** Drags on the ColorPicker's colour ring at its red end, then OK. */
    void pickRed() {
        // The picker is the latest popup window the application showed, so it must already be
        // open.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        float d = app.getResources().getDisplayMetrics().density;
        // The grid size is computed from density rather than read from the view, so the touch hits
        // red only if the popup lays out at that size.
        int w = (int) (250 * d * 0.767), h = (int) (320 * d * 0.8);
        drag(popup.findViewById(R.id.uc_pop_color_picker_gridColor), w / 2 + 56.25f * d, h / 2 - 50, w / 2 + 56.25f * d, h / 2 - 50);
        popup.findViewById(R.id.uc_pop_color_picker_btnOK).performClick();
    }

    @Test
    public void theColourWheelSliderPickerAndMemorySlotsDriveTheLight() throws Exception {
        // Type 0x44 opens the RGBW screen, whose colours tab is the wheel fragment.
        RgbWheelFragment tab = open("TAB_RGB_COLORS", 0x44);
        float i = 5 * app.getResources().getDisplayMetrics().density, r = tab.colorWheel.getHeight() / 2f - i; // inset, radius
        touch(tab.colorWheel, MotionEvent.ACTION_DOWN, i, r + i); // the rim, left: red
        waitFor(() -> light.r == 255 && light.g == 0 && light.b == 0);
        slide(tab.lightSeekBar, 0.4f);
        // The slider at 0.4 scales full red to 255 × 0.4 = 102.
        waitFor(() -> light.r == 102 && light.g == 0);
        tab.channelLayout1.performLongClick();
        // The long press stored pure red rather than the dimmed 102 the light shows, so a slot
        // keeps the colour apart from the brightness.
        assertEquals(Color.RED, AppPreferences.getInstance().getDiyColor(1, 0));
        touch(tab.colorWheel, MotionEvent.ACTION_DOWN, r * 0.7f + i, r + i); // pale, left: brightness only
        // Brightness stays at the slider's 40 %, so the white channel gets 102.
        waitFor(() -> light.white == 102);
        touch(tab.colorWheel, MotionEvent.ACTION_DOWN, r * 1.3f + i, r + i); // pale, right: white
        waitFor(() -> light.r == 102 && light.g == 102 && light.b == 102);
        tab.channelLayout1.performClick();
        // Recalling slot 1 gives red again at the current 40 %: 102, 0, 0.
        waitFor(() -> light.r == 102 && light.g == 0 && light.b == 0);

        tab.rgbView.performClick();
        pickRed();
        waitFor(() -> light.r == 255 && light.g == 0);
        // A colour picked in the dialog resets brightness to full, so the slider reads 100 and the
        // light gets 255.
        assertEquals(100, tab.lightSeekBar.getProgress());
        assertEquals("R 255  G 0  B 0", tab.rgbView.getText().toString());
    }

    @Test
    public void anRgbLightOfType23TakesTheWheelsBrightnessOnly() throws Exception {
        // Type 0x23 opens TabRGBActivity rather than the RGBW screen.
        RgbWheelFragment tab = open("TAB_RGB_COLORS", 0x23);
        float i = 5 * app.getResources().getDisplayMetrics().density, r = tab.colorWheel.getHeight() / 2f - i; // inset, radius
        slide(tab.lightSeekBar, 0.4f);
        touch(tab.colorWheel, MotionEvent.ACTION_DOWN, r * 0.7f + i, r + i); // pale, left: brightness only
        // The pale side still drives the white channel, at the slider's 40 %.
        waitFor(() -> light.white == 102);
    }

    @Test
    public void theEffectWheelButtonsAndSpeedSendBBModeSpeed44() throws Exception {
        FunctionsFragment tab = open("TAB_RGB_FUNCTIONS", 0x44);
        tab.nextButton.performClick();
        // The next button moves to mode 0x26 and sends speed 16 with it.
        waitFor(() -> light.mode == 0x26 && light.speed == 16);
        // The wheel's height is split into seven rows. Dragging from the middle of row 3 to the
        // middle of row 1 scrolls two rows, from 0x26 to 0x28.
        int row = tab.modelWheel.getHeight() / 7;
        drag(tab.modelWheel, 10, 3.5f * row, 10, 1.5f * row);
        waitFor(() -> light.mode == 0x28);
        slide(tab.speedBar, 1f);
        // A full speed slider sends the smallest speed value, 1.
        waitFor(() -> light.speed == 1);
        // The last recorded frame holds the new mode and speed between the 0xBB head and the 0x44
        // tail.
        assertArrayEquals(new byte[]{(byte) 0xBB, 0x28, 1, 0x44}, light.frames.get(light.frames.size() - 1));
        assertEquals(app.getString(R.string.java_Mode_04), tab.modelName.getText().toString());
    }

    @Test
    public void theXmasStateReadShowsOnTheWheel() throws Exception {
        // Added before open(), so the preset mode and speed are what the screen's first state read
        // returns.
        light = lights.add("LEDBLE-Tab", 225, 10, false);
        light.mode = 0x2A;
        light.speed = 0x40;
        XmasFunctionsFragment tab = open("TAB_RGB_FUNCTIONS", 225);
        assertEquals(5, tab.wheelView.getCurrentItem());
        assertEquals(app.getString(R.string.Xmas_light_mode6), tab.modelNameView.getText().toString());
        tab.nextButton.performClick();
        // Next moves one mode on, to 0x2B, and keeps the speed read from the light.
        waitFor(() -> light.mode == 0x2B && light.speed == 0x40);
    }

    @Test
    public void aCustomModeIsEditedSavedRunAndDeleted() throws Exception {
        CustomModeListFragment tab = open("TAB_RGB_CUSTOMS", 0x44);
        tab.addButton.performClick();
        // The add button only records the editor intent, because Robolectric does not launch
        // started activities, so the test builds the editor from that intent.
        CustomEditModeActivity editor = Robolectric.buildActivity(CustomEditModeActivity.class,
                shadowOf(screen.get()).getNextStartedActivity()).setup().get();
        editor.nameText.setText("Party");
        // slots[4] is the fifth colour slot, which is saved as item id 5.
        editor.slots[4].performClick();
        pickRed();
        // Picking a colour in the editor already sends a custom frame, and byte 13 reaching 255
        // shows that the red got through.
        waitFor(() -> light.customFrame != null && (light.customFrame[13] & 0xFF) == 255);
        editor.findViewById(R.id.activity_custom_edit_mode_btnSave).performClick();
        assertTrue(editor.isFinishing());
        CustomMode saved = LightDataUtils.loadAllGroups(app).get(0);
        assertEquals("Party", saved.getItemName());
        assertEquals(5, saved.getItems().size());
        assertEquals(Color.RED, saved.getItemById(5).getColor());

        screen.pause().stop().restart().start().resume();
        // getView builds a fresh row for position 0 rather than reusing one on screen.
        View row = tab.modeAdapter.getView(0, null, tab.modeList);
        // Cleared so the wait below sees the frame that Run sends, not the one left over from
        // editing.
        light.customFrame = null;
        row.findViewById(R.id.uc_cell_custom_mode_btnRun).performClick();
        waitFor(() -> light.customFrame != null);
        assertArrayEquals(new byte[]{-1, 0, 0, 1, 2, 3}, Arrays.copyOfRange(light.customFrame, 13, 19)); // slot 5 red, 6 empty
        assertArrayEquals(new byte[]{16, 0x3A}, Arrays.copyOfRange(light.customFrame, 49, 51)); // speed 50 %, gradual
        row.findViewById(R.id.uc_cell_custom_mode_btnEdit).performClick();
        // Edit starts the editor with the saved mode's id under modeUniID.
        assertEquals(saved.getUniID(), shadowOf(screen.get()).getNextStartedActivity().getStringExtra("modeUniID"));
        row.findViewById(R.id.uc_cell_custom_mode_btnDelete).performClick();
        assertTrue(LightDataUtils.loadAllGroups(app).isEmpty());
        // Deleting removes the mode's colour items as well as the group, and the adapter is left
        // with no rows.
        assertTrue(new ColorListStore(app).loadItems(saved.getUniID()).isEmpty());
        assertEquals(0, tab.modeAdapter.getCount());
    }

    // Seeds storage with one default group and its colour items before the tab opens, so the list
    // shows a single Party mode.
    private CustomModeListFragment listWithOneMode() throws Exception {
        CustomMode mode = LightDataUtils.createDefaultGroup("Party");
        new CustomModeTable(app).save(mode);
        new ColorListStore(app).saveAll(mode.getItems());
        return open("TAB_RGB_CUSTOMS", 0x44);
    }

    static void share(CustomModeListFragment tab) {
        tab.modeAdapter.getView(0, null, tab.modeList).findViewById(R.id.uc_cell_custom_mode_btnShare).performClick();
    }

    @Test
    public void sharingPostsTheModeAndSharesTheIdTheServerReturned() throws Exception {
        // A local share server. Its URL reaches the app through the share.baseUrl system property,
        // which tearDown clears.
        ShareStandIn share = new ShareStandIn();
        System.setProperty("share.baseUrl", share.url());
        try {
            CustomModeListFragment tab = listWithOneMode();
            share(tab);
            // The send intent comes only after the server answers, so the test waits for it.
            waitFor(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);
            Intent sent = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            // The shared text holds the id the server returned, CM1, in an /a/ path.
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("/a/CM1 "));
            assertEquals("Party", share.posted.get(0).get("CustomName"));
            assertEquals("99ff000000ff000000ffffffff" + "010203".repeat(12) + "323aff66", share.posted.get(0).get("DataHex"));
        } finally {
            // Closed even when an assertion fails, so the server always stops.
            share.close();
        }
    }

    @Test
    public void theCameraSendsThePreviewCentreAlwaysInAutoAndWhileHeldInManual() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraFragment tab = open("TAB_RGB_CAMERA", 0x44);
        Camera.Size size = PermittedCamera.opened.getParameters().getPreviewSize();
        // A frame of width × height × 1.5 bytes: the Y plane at 76 and every V,U pair at 255,85.
        // JpegYuvImage turns this into about 254, 0, 0.
        byte[] red = new byte[size.width * size.height * 3 / 2]; // NV21: Y, then V U pairs
        Arrays.fill(red, 0, size.width * size.height, (byte) 76);
        for (int i = size.width * size.height; i < red.length; i += 2) {
            red[i] = (byte) 255;
            red[i + 1] = (byte) 85;
        }
        ShadowCamera camera = shadowOf(PermittedCamera.opened);
        Thread.sleep(300); // the preview's sampling timer hands the camera its callback
        camera.invokePreviewCallback(red); // manual, not held
        View hold = tab.getView().findViewById(R.id.fragment_camera_btnColorPix);
        touch(hold, MotionEvent.ACTION_DOWN, 1, 1);
        // Pressing the hold button alone sends nothing, and the earlier frame arrived while
        // nothing was held.
        assertEquals(0, light.r);
        camera.invokePreviewCallback(red);
        // A frame that arrives while held sends the preview centre's colour, close to pure red.
        waitFor(() -> light.r > 200 && light.g < 80 && light.b < 80);
        // The RGB label shows exactly the values sent to the light.
        assertEquals("R " + light.r + "  G " + light.g + "  B " + light.b,
                ((RGBView) tab.getView().findViewById(R.id.fragment_camera_rbgView1)).getText().toString());
        touch(hold, MotionEvent.ACTION_UP, 1, 1);
        tab.getView().findViewById(R.id.fragment_camera_radioAuto).performClick();
        // Reset so the wait sees a colour sent in auto mode with nothing held.
        light.r = 0;
        camera.invokePreviewCallback(red);
        waitFor(() -> light.r > 200);
    }

    // error paths

    @Test
    public void aShareTheServerDoesNotAnswerShowsTheNoNetworkAlert() throws Exception {
        ShareStandIn share = new ShareStandIn();
        System.setProperty("share.baseUrl", share.url());
        // Closed before use, so the share request cannot reach a server.
        share.close();
        CustomModeListFragment tab = listWithOneMode();
        share(tab);
        waitFor(() -> app.getString(R.string.str_share_notNetWork) // after the progress dialog
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // No send intent is started when the post fails.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void theCameraTabStartsThePreviewOnceItsPermissionIsGranted() throws Exception {
        // CAMERA is not granted here, so the PermittedCamera shadow throws when the tab opens the
        // camera.
        CameraFragment tab = open("TAB_RGB_CAMERA", 0x44);
        View noCamera = tab.getView().findViewById(R.id.fragment_camera_tvNotCamera);
        assertEquals(View.VISIBLE, noCamera.getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.get().onRequestPermissionsResult(111, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, noCamera.getVisibility());
        // A camera is opened only after the grant reaches the activity.
        assertNotNull(PermittedCamera.opened);
    }
}
