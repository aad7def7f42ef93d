package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.*;

import com.Welrerio.LEDBluetoothV2.Data.*;
import com.easyinno.meshblelight.R;
import com.easyinno.meshblelight.standin.StandInLights.Light;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimerEditActivityTest extends TimerLights {
    /**
     * Connecting comes first because start only builds the screen; the light must already be
     * connected through BleManager for a save to reach it.
     */
    private <A extends Activity> A open(Class<A> screen, Light light) {
        connect();
        return start(screen, light);
    }

    private void save(Activity a, int saveId) {
        a.findViewById(saveId).performClick();
        // The assertions after save read the light straight away, so they rely on the screen
        // having finished, which happens once the save is done.
        waitFor(a::isFinishing);
    }

    @Test
    public void timeDaysPowerWhite_savedThenClockSet() {
        Light light = add("LEDBlue-W", 34, 7);
        TimerEditActivity a = open(TimerEditActivity.class, light);
        a.findViewById(R.id.activity_timer_edit_btnTime).performClick();
        // pickTime works on the time popup that the click above opened, since the popup helpers
        // only look at the latest popup.
        pickTime(7, 30);
        a.findViewById(R.id.activity_timer_edit_btnWeekInfo).performClick();
        tap(R.id.uc_pop_valueitem_multi_picker_lstView, 0);
        // Rows 0 and 4 of the day picker are toggled before Confirm.
        tap(R.id.uc_pop_valueitem_multi_picker_lstView, 4);
        popup(R.id.uc_pop_valueitem_multi_picker_btnConfirm).performClick();
        ((Switch) a.findViewById(R.id.activity_timer_edit_switchPower)).setChecked(true);
        // In the expected bytes, 102 and 153 are 40 and 60 percent of 255, matching the warm and
        // cool bars set here.
        a.findViewById(R.id.activity_timer_edit_btnModeChange).performClick();
        ((SeekBar) popup(R.id.uc_pop_timermode_picker_cct_seekBarWarm)).setProgress(40);
        ((SeekBar) popup(R.id.uc_pop_timermode_picker_cct_seekBarCool)).setProgress(60);
        popup(R.id.uc_pop_timermode_picker_cct_btnConfirm).performClick();
        save(a, R.id.activity_timer_edit_btnSave);

        // Bytes 4 and 5 of the slot are the picked hour and minute, 7 and 30.
        assertArrayEquals(new byte[]{7, 30, 0, 0x22, 0x41, 102, (byte) 153}, Arrays.copyOfRange(light.timers[0], 4, 11));
        assertEquals((byte) 0xF0, light.timers[0][13]);
        // Saving also sets the light's clock, which is checked by its year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), light.clock().get(Calendar.YEAR));
        // The phone also keeps its own copy of the saved timer under the light's MAC.
        assertEquals(1, new TimerDataStore(app).getTimers(light.mac).size());
    }

    @Test
    public void sunrise_pushedBarSavedWithNewValue() {
        Light light = add("LEDBlue-S", 52, 7);
        // The end bar is set to 100 first, then the start bar to 150. The saved slot carries 150,
        // the start bar's new value, at offset 10.
        TimerEditChangeSunModeActivity a = open(TimerEditChangeSunModeActivity.class, light);
        ((SeekBar) a.findViewById(R.id.activity_timer_edit_sunmode_seekBarEndLight)).setProgress(100);
        ((SeekBar) a.findViewById(R.id.activity_timer_edit_sunmode_seekBarStartLight)).setProgress(150);
        save(a, R.id.activity_timer_edit_sunmode_btnSave);

        assertArrayEquals(new byte[]{(byte) 0xA1, 30, (byte) 150, (byte) 163}, Arrays.copyOfRange(light.timers[0], 8, 12));
    }

    @Test
    public void sunMode_longestIntervalStillFitsItsByte() {
        Light light = add("LEDBlue-S", 52, 7);
        TimerEditSunModeActivity a = open(TimerEditSunModeActivity.class, light);
        for (int id : new int[]{R.id.activity_timer_edit_sunmode_seekBarDuration, R.id.activity_timer_edit_sunmode_seekBarIntervalProgress}) {
            SeekBar bar = (SeekBar) a.findViewById(id);
            bar.setProgress(bar.getMax());
            // setProgress does not end a drag, so the stop-tracking callback is called by hand to
            // run what the screen does when a drag ends.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        // In the expected bytes, 0xC4 0x3B read low byte first give 15300, the 60 x 255 seconds of
        // the comment below.
        save(a, R.id.activity_timer_edit_sunmode_btnSave);

        // 60 x 255 s in steps of 4 brightness levels: 64 steps of 240 s
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xC4, 0x3B, (byte) 240, 4}, Arrays.copyOfRange(light.timers[0], 8, 13));
    }

    @Test
    public void fmTimer_withoutStationNoticeThenClose_stationAndMinutesSaved() {
        Light bulb = add("LEDSpeaker-1", 0xF5, 3);
        TimerEditActivityFM none = open(TimerEditActivityFM.class, bulb);
        // With no station saved, opening the FM editor shows a notice titled sound_timer_no_fm,
        // and its negative button closes the screen.
        assertEquals(app.getString(R.string.sound_timer_no_fm), title());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(none::isFinishing);
        assertTrue(none.isFinishing());

        // One station gets a name and two are enabled. The picker lists them in ascending
        // frequency, with two spaces before the named one's name.
        FmFrequencyHelper.saveFrequency(101700, "News", app);
        FmFrequencyHelper.enableFrequencies(new int[]{101700, 88100}, app);
        // This uses start, not open, because the light is still connected from the first screen.
        TimerEditActivityFM a = start(TimerEditActivityFM.class, bulb);
        a.findViewById(R.id.activity_timer_fm_btnSelectRadioChannels).performClick();
        ListAdapter rows = ((ListView) popup(R.id.uc_pop_frequency_picker_lstView)).getAdapter();
        assertEquals(Arrays.asList("88.1MHz", "101.7MHz  News"), Arrays.asList(rows.getItem(0), rows.getItem(1)));
        tap(R.id.uc_pop_frequency_picker_lstView, 1);
        ((SeekBar) a.findViewById(R.id.activity_timer_fm_seekBarPlayTime)).setProgress(15);
        save(a, R.id.activity_timer_fm_btnSave);

        // The last byte is the 15 set on the play time bar.
        assertArrayEquals(new byte[]{3, 0, 0, 0, 0, 0, 1, 0, 1, (byte) 0x8D, 0x44, 15}, Arrays.copyOfRange(bulb.timers[0], 7, 19));
    }

    @Test
    public void ringTimer_chosenRingSaved() {
        Light bulb = add("LEDSpeaker-1", 0xF5, 3);
        TimerEditActivityRing a = open(TimerEditActivityRing.class, bulb);
        a.findViewById(R.id.activity_timer_ring_btnSelectRing).performClick();
        tap(R.id.uc_pop_ring_picker_lstView, 2);
        popup(R.id.uc_pop_ring_picker_btnConfirm).performClick();
        // Row 2 of the ring picker shows as Ring 3, and 3 is also the last byte saved.
        assertEquals("Ring 3", ((TextView) a.findViewById(R.id.activity_timer_ring_tvSelectRing)).getText().toString());
        save(a, R.id.activity_timer_ring_btnSave);

        assertArrayEquals(new byte[]{2, 0, 0, 0, 3}, Arrays.copyOfRange(bulb.timers[0], 13, 18));
    }
}
