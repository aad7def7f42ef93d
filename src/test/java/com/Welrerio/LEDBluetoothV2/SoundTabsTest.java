/*
 * Robolectric tests for the music and microphone tabs of TabRGBWActivity, each driving one
 * StandInLights light that setUp scans for and connects. Audio comes from Robolectric sources that
 * read the volatile amplitude field. A test therefore sets a level, waits until the light's newest
 * frame starts with 0x78, and takes the largest colour channel as the brightness. The music test
 * feeds the fragment's visualizer through reflection and also checks pause, resume and release.
 * The microphone tests bind RecordService by hand and check the kept sensitivity and the
 * refused-permission path.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.audiofx.Visualizer;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.Data.MusicItem;
import com.Welrerio.LEDBluetoothV2.Record.RecordService;
import com.easyinno.meshblelight.R;
import com.easyinno.meshblelight.standin.StandInLights;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;

import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The music and microphone tabs, on the RGBW screen, drive a stand-in light. */
@RunWith(RobolectricTestRunner.class)
public class SoundTabsTest {
    Context app = RuntimeEnvironment.getApplication();
    StandInLights lights = new StandInLights();
    StandInLights.Light light;
    TabRGBWActivity screen;
    ServiceController<RecordService> mic;
    /**
     * The audio source callbacks read this field, and they may run on another thread; volatile
     * makes each new level visible to them.
     */
    volatile int amplitude;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        light = lights.add("LEDBLE-Sound", 0x44, 10, true);
        lights.inRange();
        BleManager.init(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(), app);
        BleManager.getInstance().startScan();
        // Waits until the scan has found the light, and fails otherwise, before asking BleManager
        // to connect it.
        assertTrue(waitFor(() -> BleManager.getInstance().getDeviceInfo(light.mac) != null));
        assertTrue(BleManager.getInstance().connectDevice(light.mac));
    }

    @After
    public void tearDown() {
        // Only the microphone test builds the service, so it is unbound only when it exists.
        if (mic != null)
            mic.get().onUnbind(null);
        lights.close();
    }

    /** Robolectric's Visualizer with the capture sizes that a phone reports. */
    @Implements(Visualizer.class)
    public static class PhoneVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Replaces the default shadow's range, so the fragment picks its capture size from
            // between 128 and 1024.
            return new int[]{128, 1024};
        }
    }

    @Test
    @Config(shadows = PhoneVisualizer.class)
    public void theLightFollowsTheMusicLouderIsBrighterAndTheGenreBendsTheCurve() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A media provider with a single track, Beat.mp3. The player reports a length of 600000
        // ms, so playback can run past 5 seconds.
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        ContentValues track = new ContentValues();
        track.put(MediaStore.Audio.Media.DISPLAY_NAME, "Beat.mp3");
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        MusicFragment music = (MusicFragment) openTab("TAB_RGB_MUSIC");

        music.getView().findViewById(R.id.fragment_music_btnSelectMusic).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = picker.findViewById(R.id.activity_music_list_lstView);
        // The picker fills its rows asynchronously, so the test waits for the single row before
        // ticking it.
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 1));
        picker.findViewById(R.id.activity_music_checkBox1).performClick();
        assertTrue(waitFor(() -> ((MusicItem) rows.getAdapter().getItem(0)).isSelected()));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The chosen track's name is shown without its extension.
        assertEquals("Beat", ((TextView) music.getView().findViewById(R.id.fragment_music_tvmusicName)).getText().toString());

        // The visualizer field is private; reflection reaches it, and Shadow.extract gives the
        // shadow whose data source the test replaces.
        Field field = MusicFragment.class.getDeclaredField("visualizer");
        field.setAccessible(true);
        ShadowVisualizer visualizer = Shadow.extract(field.get(music));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // Every waveform byte holds the same amplitude, so the computed level depends on
                // that value alone.
                Arrays.fill(waveform, (byte) amplitude);
                return 0;
            }
        });
        // Rock: the level is the first two samples' energy; soft music below 100 stays dark
        assertEquals(242, brightnessFor(visualizer, 11));
        // As in the line above, 11 in both samples gives 121 + 121 = 242. Here 9 gives 81 + 81 =
        // 162; 4 gives 32, below 100, so the light stays dark; and 12 gives 288, past 255, so the
        // light is full.
        assertEquals(162, brightnessFor(visualizer, 9));
        assertEquals(0, brightnessFor(visualizer, 4));
        assertEquals(255, brightnessFor(visualizer, 12)); // louder than a byte holds: full
        // Jazz uses a different curve, so 6 gives 83 rather than the 72 that Rock's sum would
        // give.
        music.genreGroup.check(R.id.fragment_music_rdbtnJazz);
        assertEquals(83, brightnessFor(visualizer, 6));

        // pause and play again: on from where it stopped; leaving the tab releases the player
        Field playerField = MusicFragment.class.getDeclaredField("mediaPlayer");
        playerField.setAccessible(true);
        MediaPlayer player = (MediaPlayer) playerField.get(music);
        // Advances the player by 5 seconds, so the paused position is at least 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        music.getView().findViewById(R.id.fragment_music_btnStop).performClick();
        int at = player.getCurrentPosition();
        assertTrue(at >= 5000);
        music.getView().findViewById(R.id.fragment_music_btnPlay).performClick();
        assertEquals(at, player.getCurrentPosition());
        // Switching to another tab must release the player, which leaves it in the END state.
        tabs().setCurrentTabByTag("TAB_RGB_COLORS");
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void theLightFollowsTheMicrophoneLouderIsBrighterAndTheSensitivityIsKept() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++)
                    samples[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                return size;
            }
        });
        // The service is created by hand and its binder is registered, so the fragment's
        // bindService call receives this instance.
        mic = Robolectric.buildService(RecordService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app, RecordService.class), mic.get().onBind(null));
        amplitude = 100;
        RecordFragment record = (RecordFragment) openTab("TAB_RGB_RECORD");
        // At amplitude 100 the first 0x78 frame must leave the light dark; 20000 must give full
        // brightness and 2000 something in between.
        assertTrue(waitFor(() -> !light.frames.isEmpty() && frame()[0] == 0x78 && brightness() == 0));
        amplitude = 20000;
        assertTrue(waitFor(() -> brightness() == 255));
        amplitude = 2000;
        assertTrue(waitFor(() -> brightness() > 0 && brightness() < 255));

        SeekBar sensitivity = record.getView().findViewById(R.id.fragment_record_seekBarCorrection);
        sensitivity.setProgress(70);
        // setProgress does not call the stop-tracking callback, so the test calls it to make the
        // fragment keep the new value.
        shadowOf(sensitivity).getOnSeekBarChangeListener().onStopTrackingTouch(sensitivity);
        tabs().setCurrentTabByTag("TAB_RGB_COLORS");
        idle();
        // Leaving the tab unbinds the service exactly once. On return, the new fragment view shows
        // the kept sensitivity of 70.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        tabs().setCurrentTabByTag("TAB_RGB_RECORD");
        idle();
        assertEquals(70, ((SeekBar) screen.getSupportFragmentManager().findFragmentByTag("TAB_RGB_RECORD").getView()
                .findViewById(R.id.fragment_record_seekBarCorrection)).getProgress());
    }

    @Test
    public void aDeniedMicrophoneSaysWhyAndBindsNothing() throws Exception {
        RecordFragment record = (RecordFragment) openTab("TAB_RGB_RECORD");
        // Nothing is granted, so opening the tab asks for RECORD_AUDIO; the refusal below answers
        // it with code 112.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(112, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(app.getString(R.string.permission_record),
                ((TextView) record.getView().findViewById(R.id.fragment_record_tvNote)).getText().toString());
        // After the refusal the note shows the permission_record text and no service was ever
        // bound.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    /**
     * Builds a fresh RGBW screen for the one light with type 0x44 and selects the tab. It idles so
     * the fragment is created, then returns it by its tag.
     */
    Fragment openTab(String tag) {
        ArrayList<String> ids = new ArrayList<>(Arrays.asList(light.mac));
        Intent intent = new Intent(app, TabRGBWActivity.class).putStringArrayListExtra("DeviceUniIDs", ids)
                .putExtra("Title", "Sound").putExtra("DeviceType", 0x44);
        screen = Robolectric.buildActivity(TabRGBWActivity.class, intent).setup().get();
        tabs().setCurrentTabByTag(tag);
        idle();
        return screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    FragmentTabHost tabs() {
        return (FragmentTabHost) screen.findViewById(android.R.id.tabhost);
    }

    /**
     * Notes the frame count and triggers one capture. It then waits for a newer frame that starts
     * with 0x78 and reads the brightness under the light's lock, so that all three channels come
     * from the same frame.
     */
    int brightnessFor(ShadowVisualizer visualizer, int sample) throws Exception {
        amplitude = sample;
        int sent = light.frames.size();
        visualizer.triggerDataCapture();
        assertTrue(waitFor(() -> light.frames.size() > sent && frame()[0] == 0x78));
        synchronized (light) { // the light takes the frame under its lock
            return brightness();
        }
    }

    byte[] frame() {
        return light.frames.get(light.frames.size() - 1);
    }

    /**
     * The largest of the three channels, so any colour counts by its strongest part.
     */
    int brightness() {
        return Math.max(light.r, Math.max(light.g, light.b));
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tries up to 500 times, 20 ms apart (about 10 seconds), idling the looper before each check.
     * Unlike the scene test's helper it returns false instead of failing, so callers wrap it in
     * assertTrue.
     */
    boolean waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.call())
                return true;
            Thread.sleep(20);
        }
        return false;
    }
}
