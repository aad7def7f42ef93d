/*
 * Robolectric tests for LEDControlTabFragmentActivityBase, run through Screen, a minimal subclass
 * that has two tabs and no lights. open() initialises BleManager with the emulated Bluetooth
 * adapter before it builds the screen from an intent that carries two ids, so the manager
 * singleton exists while the base starts. The tests check three things: deviceIds is already set
 * when the base calls initTabs; back finishes the screen except while the Record tab is current;
 * and the permission helpers pass each result to the callback and show the given reason in a toast
 * on refusal.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.easyinno.meshblelight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The base's own branches, on a bare screen without lights (BleManager started, with nothing found). */
@RunWith(RobolectricTestRunner.class)
public class LEDControlTabFragmentActivityBaseTest {

    /**
     * Adds two tabs that are both backed by CoolWhiteFragment. Only their tags matter here,
     * because the back test tells them apart by TAB_RGB_RECORD.
     */
    public static class Screen extends LEDControlTabFragmentActivityBase {
        String[] idsAtInitTabs;

        @Override
        protected void initTabs(Bundle savedParam) {
            // Copied at this moment so that the test can prove that deviceIds was already taken
            // from the intent when the base called initTabs.
            idsAtInitTabs = deviceIds;
            Bundle args = new Bundle();
            args.putStringArrayList("DeviceUniIDs", new ArrayList<>(Arrays.asList(deviceIds)));
            addTab("Cool", "TAB_CCT_COOL", R.drawable.sel_img_tab_cw, CoolWhiteFragment.class, args);
            addTab("Record", "TAB_RGB_RECORD", R.drawable.sel_img_tab_record, CoolWhiteFragment.class, args);
        }
    }

    /**
     * BleManager.init must run before the activity is built, so that the singleton exists when the
     * base's setup reaches it.
     */
    private Screen open() {
        BleManager.init(((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(),
                RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Screen.class)
                .putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList("AA", "BB")));
        return Robolectric.buildActivity(Screen.class, intent).setup().get();
    }

    /**
     * Sends both halves of a back press, down then up, so the base sees the key whichever half it
     * handles. It then reports whether the screen began finishing.
     */
    private static boolean back(Screen s) {
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return s.isFinishing();
    }

    @Test
    public void idsAreThereForInitTabs_andBackClosesExceptOnTheRecordTab() {
        Screen s = open();
        assertArrayEquals(new String[]{"AA", "BB"}, s.idsAtInitTabs);
        // The shared helper from DeviceListActivityTest must give the timer list screen's class
        // name for this bare screen as well.
        assertEquals(TimerListActivity.class.getName(), DeviceListActivityTest.clockWithTheLightNotFound(s));

        ((android.widget.TabHost) s.findViewById(android.R.id.tabhost)).setCurrentTabByTag("TAB_RGB_RECORD");
        // While the Record tab is current, back is consumed and the screen stays open; on the Cool
        // tab the same press finishes it.
        assertFalse(back(s));
        ((android.widget.TabHost) s.findViewById(android.R.id.tabhost)).setCurrentTabByTag("TAB_CCT_COOL");
        assertTrue(back(s));
    }

    @Test
    public void permission_answersTheCallback_andToastsTheReasonWhenRefused() {
        Screen s = open();
        assertFalse(s.hasPermission(Manifest.permission.RECORD_AUDIO));
        // A one-element array lets the anonymous callback write its answer back into the test. If
        // no callback arrives, the element stays null, and unboxing it in assertFalse throws.
        final Boolean[] answer = new Boolean[1];
        s.requestPermission(Manifest.permission.RECORD_AUDIO, "Needs the microphone", 112,
                new LEDControlTabFragmentActivityBase.PermissionCallback() {
                    @Override
                    public void onPermissionResult(boolean granted) {
                        answer[0] = granted;
                    }
                });
        // The request carries the caller's code 112. The same code must be passed back to
        // onRequestPermissionsResult to reach this callback.
        assertEquals(112, shadowOf(s).getLastRequestedPermission().requestCode);
        s.onRequestPermissionsResult(112, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(answer[0]);
        assertEquals("Needs the microphone", ShadowToast.getTextOfLatestToast());

        // After the grant, hasPermission turns true. A granted result for code 112 then reaches
        // the same callback object again, this time with true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(s.hasPermission(Manifest.permission.RECORD_AUDIO));
        s.onRequestPermissionsResult(112, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(answer[0]);
    }
}
