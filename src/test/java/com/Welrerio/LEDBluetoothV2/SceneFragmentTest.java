/*
 * Robolectric tests for the scene tab of TabRGBWActivity and for the SceneActivity editor, run
 * against two StandInLights lights that BleManager scans for and connects in setUp. Each test
 * opens the tab the way the device list does. It then drives the grid, its long-press action sheet
 * and the editor through clicks and synthetic touches. Afterwards it checks the lights' colour
 * channels, the rows in SceneDao and SceneLampDao, and the picture files in the app's external
 * Pictures directory. waitFor pumps the main looper and polls, because light updates arrive
 * asynchronously; tearDown closes the lights after every test.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.Common.AppPreferences;
import com.Welrerio.LEDBluetoothV2.Data.SceneBean;
import com.Welrerio.LEDBluetoothV2.Data.SceneDao;
import com.Welrerio.LEDBluetoothV2.Data.SceneLampBean;
import com.Welrerio.LEDBluetoothV2.Data.SceneLampDao;
import com.Welrerio.LEDBluetoothV2.View.SceneLampView;
import com.easyinno.meshblelight.R;
import com.easyinno.meshblelight.standin.StandInLights;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, and no picture where there is no file
public class SceneFragmentTest {
    final Context app = RuntimeEnvironment.getApplication();
    final StandInLights lights = new StandInLights();
    /**
     * Set in setUp. These are the same two lights that lights.all() iterates, in the order they
     * were added.
     */
    StandInLights.Light one, two;
    /**
     * MAC addresses of both connected lights, in connection order. Every screen and editor opened
     * here receives them as DeviceUniIDs.
     */
    ArrayList<String> ids = new ArrayList<>();
    TabRGBWActivity host;
    /**
     * Device type extra used by openSceneTab. A test may change it before opening the tab, as the
     * 0x44 test does.
     */
    int type = 0x14;
    /**
     * The app's external Pictures directory, where each scene's picture is stored as a file named
     * by the scene's unique id.
     */
    File pictures;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        AppPreferences.getInstance().setFirstRunFlag("LEDSceneFragment", true); // the preferences outlive a test
        one = lights.add("LEDBLE-One", 0x14, 10, true);
        two = lights.add("LEDBLE-Two", 0x14, 10, true);
        // Both lights are added before inRange, so one scan finds them. waitFor then blocks until
        // BleManager lists exactly two devices.
        lights.inRange();
        BleManager.init(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(), app);
        BleManager.getInstance().startScan();
        waitFor(() -> BleManager.getInstance().getDevices().size() == 2);
        // Every light must connect before any screen opens, because the screens refer to lights
        // only by these MACs.
        for (StandInLights.Light l : lights.all()) {
            assertTrue(BleManager.getInstance().connectDevice(l.mac));
            ids.add(l.mac);
        }
    }

    @After
    public void tearDown() {
        lights.close();
    }

    /**
     * Polls up to 200 times, 25 ms apart, which gives a condition about 5 seconds. The main looper
     * is idled before each check so that queued callbacks from the Bluetooth side run. On timeout
     * the test fails instead of returning.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /**
     * Each channel must be within 7 of its target, so colours that went through JPEG or scaling
     * still match. For example, red 250 against 255 passes (difference 5), while 247 fails
     * (difference 8).
     */
    private static void waitForColor(StandInLights.Light l, int r, int g, int b) throws Exception {
        waitFor(() -> Math.abs(l.r - r) < 8 && Math.abs(l.g - g) < 8 && Math.abs(l.b - b) < 8);
    }

    // the Scene tab on the lights' RGBW screen, opened as the device list opens it
    private void openSceneTab() throws Exception {
        // Carries the same extras that the device list sends: the ids, a title and the device type
        // held in the type field.
        Intent intent = new Intent(app, TabRGBWActivity.class).putStringArrayListExtra("DeviceUniIDs", ids)
                .putExtra("Title", "Lights").putExtra("DeviceType", type);
        host = Robolectric.buildActivity(TabRGBWActivity.class, intent).setup().get();
        waitFor(() -> host.getDeviceState() != null); // the first light's state is read
        ((TabHost) host.findViewById(android.R.id.tabhost)).setCurrentTabByTag("TAB_RGB_SCENE");
        // Idling after the tab switch lets the scene fragment be created and its grid filled
        // before any test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh cell view from the adapter, not one attached to the grid. Clicks on it
     * therefore reach only the listeners that the adapter sets on the cell itself.
     */
    private View cell(int position) {
        GridView grid = (GridView) host.findViewById(R.id.fragment_scene_gridView1);
        return grid.getAdapter().getView(position, null, grid);
    }

    /**
     * Taps the given row of the most recent popup action sheet, then idles so the chosen action
     * runs. The index depends on the sheet being shown: in these tests 0 is gallery, 1 is Edit or
     * camera, and 2 is Delete.
     */
    private static void pick(int index) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.uc_pop_actionsheet_lstView);
        list.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a 64 by 64 JPEG of a single colour at quality 100. The camera test uses it as the
     * cropped picture that the scene flow reads back.
     */
    private static void writeJpeg(File file, int color) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }

    /**
     * Builds a single-pointer event at the given coordinates and dispatches it straight to the
     * view. It then idles so that work posted by the touch handler runs.
     */
    private static void touch(View v, int action, float rawX, float rawY) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, rawX, rawY, 0);
        v.dispatchTouchEvent(e);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // drags a lamp so that its spot (bottom centre) lands on (x, y) of the picture area
    private static void drag(SceneActivity editor, View lamp, float x, float y) {
        // The target y is shifted by the content area's top on screen, so callers can give y
        // relative to the picture area; x is used as given.
        int[] at = new int[2];
        editor.findViewById(R.id.activity_scene_layout_Content).getLocationOnScreen(at);
        touch(lamp, MotionEvent.ACTION_DOWN, 0, 0);
        touch(lamp, MotionEvent.ACTION_MOVE, x, y + at[1]);
        // Checked between move and up, while the lamp is still held, that the shader view is
        // showing.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.activity_scene_layout_ShaderView1).getVisibility());
        touch(lamp, MotionEvent.ACTION_UP, x, y + at[1]);
    }

    /**
     * Collects only the SceneLampView children of the content area. A merged group counts as one
     * view, and the group steps of the drag test rely on that.
     */
    private static List<SceneLampView> lamps(SceneActivity editor) {
        List<SceneLampView> result = new ArrayList<>();
        ViewGroup content = (ViewGroup) editor.findViewById(R.id.activity_scene_layout_Content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof SceneLampView)
                result.add((SceneLampView) content.getChildAt(i));
        return result;
    }

    /**
     * Checks that the intent targets SceneActivity before building it. It then idles so that work
     * posted during setup finishes before sizes and lamps are read.
     */
    private SceneActivity openEditor(Intent intent) {
        assertEquals(SceneActivity.class.getName(), intent.getComponent().getClassName());
        SceneActivity editor = Robolectric.buildActivity(SceneActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    @Test
    public void tabIsSeededTapAppliesTheSceneColourAndDeleteTakesPictureAndLamps() throws Exception {
        openSceneTab();
        ArrayList<SceneBean> scenes = new SceneDao(app).getAllScenes();
        // Three seeded scenes give four grid cells; the last cell is the add cell, which other
        // tests click as cell 3.
        assertEquals(3, scenes.size());
        assertEquals(4, ((GridView) host.findViewById(R.id.fragment_scene_gridView1)).getAdapter().getCount());
        for (SceneBean s : scenes)
            assertTrue(new File(pictures, s.getUniId()).exists());

        cell(1).performClick(); // Dusk, no lamps stored: the scene's colour
        // Both lights must reach the same yellow, because this scene has no per-lamp rows.
        waitForColor(one, 255, 255, 0);
        waitForColor(two, 255, 255, 0);

        String first = ((SceneBean) ((GridView) host.findViewById(R.id.fragment_scene_gridView1)).getAdapter().getItem(0)).getUniId();
        // A lamp row stored for the first scene lets the delete check show that its SceneLampDao
        // rows are removed along with the scene row and its picture file.
        SceneLampBean lamp = new SceneLampBean();
        lamp.setUniId("L1");
        lamp.setSceneUniId(first);
        lamp.setDeviceUniId(one.mac);
        lamp.setMode(1);
        lamp.setColor(Color.RED);
        new SceneLampDao(app).save(lamp);
        cell(0).performLongClick();
        pick(2); // Delete
        assertEquals(2, new SceneDao(app).getAllScenes().size());
        assertFalse(new File(pictures, first).exists());
        assertNull(new SceneLampDao(app).findLamp(first, one.mac));
    }

    @Test
    public void eachLampOfAType44SceneTakesItsOwnColourOrWhite() throws Exception {
        // Set before openSceneTab, because that method copies the field into the intent.
        type = 0x44;
        openSceneTab();
        String first = ((SceneBean) ((GridView) host.findViewById(R.id.fragment_scene_gridView1)).getAdapter().getItem(0)).getUniId();
        for (StandInLights.Light l : lights.all()) {
            SceneLampBean lamp = new SceneLampBean();
            lamp.setUniId(l.name);
            lamp.setSceneUniId(first);
            lamp.setDeviceUniId(l.mac);
            // Light one gets mode 1, which applies the stored red. Light two gets mode 2, which
            // applies white at the stored brightness 200, as the waitFor below checks.
            lamp.setMode(l == one ? 1 : 2);
            lamp.setColor(Color.RED);
            lamp.setBrightness(200);
            new SceneLampDao(app).save(lamp);
        }
        // The channels that the scene should leave alone are zeroed first. The final asserts then
        // show that the colour lamp received no white and the white lamp received no red.
        one.white = 0;
        two.r = two.g = two.b = 0;
        cell(0).performClick();
        waitFor(() -> one.r == 255 && two.white == 200);
        assertEquals(0, one.white);
        assertEquals(0, two.r);
    }

    @Test
    @Config(qualifiers = "h640dp") // a screen taller than wide, so that the editor has room above the picture
    public void aLampDraggedOntoARedSpotTurnsItsLightRedAndTheSavedSceneReappliesIt() throws Exception {
        openSceneTab();
        cell(0).performLongClick();
        pick(1); // Edit
        ShadowActivity shadowHost = shadowOf(host);
        // Edit starts the editor for a result. The test builds the editor by hand from that
        // intent, which supplies the scene id, and later hands the editor's result back through
        // the same record.
        ShadowActivity.IntentForResult edit = shadowHost.getNextStartedActivityForResult();
        String sceneId = edit.intent.getStringExtra("SceneUniId");
        // A 64 by 64 picture that is red in its left half and blue in its right half. It is saved
        // under the scene id before the editor opens, so the editor loads it.
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 64; y++)
                picture.setPixel(x, y, Color.RED);
        AppPreferences.getInstance().saveBitmap(sceneId, picture, pictures);
        SceneActivity editor = openEditor(edit.intent);

        View content = editor.findViewById(R.id.activity_scene_layout_Content);
        // Targets are computed from the content size, with the picture square at the bottom. For w
        // 360 and h 560 the picture spans y 200 to 560: the point (90, 380) lies in its red left
        // half, and y 100 lies above it.
        int w = content.getWidth(), h = content.getHeight();
        List<SceneLampView> lamps = lamps(editor);
        assertEquals(2, lamps.size());
        drag(editor, lamps.get(0), w / 4f, h - w / 2f); // the red half
        waitForColor(one, 255, 0, 0);
        // Zeroed so that the waitFor below proves this drag sent the white.
        two.white = 0;
        drag(editor, lamps.get(1), w * 3 / 4f, (h - w) / 2f); // above the picture: white
        // A lamp dropped outside the picture switches to mode 2, which turns its light white at
        // 255.
        assertEquals(2, lamps.get(1).getSceneLampBeans().get(0).getMode());
        waitFor(() -> two.white == 255);
        drag(editor, lamps.get(1), w / 4f, h - w / 2f); // onto the first: a group
        // The two lamps merge into one view labelled G. Clicking it and choosing split in its
        // popup brings back two lamp views.
        assertEquals(1, lamps(editor).size());
        assertEquals("G", lamps(editor).get(0).getText().toString());
        lamps(editor).get(0).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.uc_pop_scene_splitgroup_textView1).performClick();
        assertEquals(2, lamps(editor).size());

        // Saving finishes the editor. The test delivers the editor's result code and intent to the
        // host itself, and the host's handling stores the lamp read back below.
        editor.findViewById(R.id.activity_scene_layout_btnSave).performClick();
        assertTrue(editor.isFinishing());
        shadowHost.receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        SceneLampBean saved = new SceneLampDao(app).findLamp(sceneId, one.mac);
        assertEquals(1, saved.getMode());

        // Zeroed so that reapplying the saved scene from the grid must send red to light one
        // again.
        one.r = one.g = one.b = 0;
        cell(0).performClick();
        waitForColor(one, 255, 0, 0);
    }

    @Test
    public void sevenNewLampsTakeTheirColoursFromThePicture() throws Exception {
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        AppPreferences.getInstance().saveBitmap("many", picture, pictures);
        ArrayList<String> many = new ArrayList<>();
        // Seven ids, AA:BB:CC:DD:EE:00 to :06, none of them a connected light. The editor still
        // makes one lamp view for each.
        for (int i = 0; i < 7; i++)
            many.add("AA:BB:CC:DD:EE:0" + i);
        SceneActivity editor = openEditor(new Intent(app, SceneActivity.class).putStringArrayListExtra("DeviceUniIDs", many)
                .putExtra("SceneUniId", "many").putExtra("SceneName", "Many").putExtra("DeviceType", 0x14));
        List<SceneLampView> lamps = lamps(editor);
        assertEquals(7, lamps.size());
        int last = lamps.get(6).getSceneLampBeans().get(0).getColor(); // the picture's blue, through its JPEG
        // Loose bounds that allow for JPEG drift away from pure blue.
        assertTrue(Color.blue(last) > 240 && Color.red(last) < 16);
    }

    @Test
    public void aNewSceneComesFromTheCameraThroughCropAndName() throws Exception {
        // Granted first, so that choosing camera starts the camera directly instead of asking for
        // the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openSceneTab();
        cell(3).performClick(); // +
        pick(1); // camera
        ShadowActivity shadowHost = shadowOf(host);
        Intent camera = shadowHost.getNextStartedActivityForResult().intent;
        // A camera result with no data is enough for the flow to go on and start the crop step.
        shadowHost.receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowHost.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result is read back from temp1.jpg in external storage, so the file must exist
        // before the crop result is delivered.
        writeJpeg(new File(Environment.getExternalStorageDirectory(), "temp1.jpg"), Color.GREEN);
        shadowHost.receiveResult(crop, Activity.RESULT_OK, null);
        // Accepting the name dialog unchanged keeps the default scene_newScene name. The editor
        // then opens with a new scene id whose picture is already saved.
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent editor = shadowHost.getNextStartedActivityForResult().intent;
        assertTrue(new File(pictures, editor.getStringExtra("SceneUniId")).exists());
        assertEquals(app.getString(R.string.scene_newScene), editor.getStringExtra("SceneName"));
    }

    @Test
    public void errorPaths_cancelledPictureDeniedPermissionNoPictureAndBack() throws Exception {
        openSceneTab();
        ShadowActivity shadowHost = shadowOf(host);
        cell(3).performClick();
        pick(1); // camera, not yet allowed: denied
        // Without the grant, choosing camera requests the permission with code 111 instead of
        // starting the camera; Robolectric records that request as a started activity.
        assertEquals(111, shadowHost.getNextStartedActivityForResult().requestCode); // asks for the camera
        host.onRequestPermissionsResult(111, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowHost.getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.permission_camere), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        cell(3).performClick();
        pick(1);
        Intent camera = shadowHost.getNextStartedActivityForResult().intent;
        // A cancelled camera result stops the flow, so no crop step starts.
        shadowHost.receiveResult(camera, Activity.RESULT_CANCELED, null); // cancelled: no crop
        assertNull(shadowHost.getNextStartedActivityForResult());

        // Scene id none has no saved picture. This lets the final save show how the editor behaves
        // without one.
        Intent intent = new Intent(app, SceneActivity.class).putStringArrayListExtra("DeviceUniIDs", ids)
                .putExtra("SceneUniId", "none").putExtra("SceneName", "Empty").putExtra("DeviceType", 0x14);
        SceneActivity editor = openEditor(intent);
        editor.findViewById(R.id.activity_scene_layout_btnSelPic).performClick();
        pick(0); // gallery, storage denied
        // The gallery choice first asks for storage with code 112, and a refusal only shows a
        // toast.
        assertEquals(112, shadowOf(editor).getNextStartedActivityForResult().requestCode);
        editor.onRequestPermissionsResult(112, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.apply_permission_store), ShadowToast.getTextOfLatestToast());
        editor.findViewById(R.id.activity_scene_layout_btnSelPic).performClick();
        pick(1); // camera, cancelled
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(editor).getNextStartedActivityForResult());

        // Back does not close the editor; it shows the scene_notSave dialog first.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(editor.isFinishing());
        assertEquals(app.getString(R.string.scene_notSave), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        editor.findViewById(R.id.activity_scene_layout_btnSave).performClick(); // no picture
        assertEquals("cannot save", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }
}
