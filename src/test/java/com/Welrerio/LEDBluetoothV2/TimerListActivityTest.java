/*
 * Checks TimerListActivity against lights that hold timers in 14-byte slots built by slot; the
 * screen reads them on opening along with the light's clock. The tests cover showing and deleting
 * timers, which editor the add menu opens for sun-mode and speaker lights, and writing a
 * phone-side backup back to an old type 21 light. They also cover the failure shown when the
 * lights stop answering.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.*;

import com.Welrerio.LEDBluetoothV2.Data.TimerDataStore;
import com.easyinno.meshblelight.R;
import com.easyinno.meshblelight.standin.StandInLights.Light;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerListActivityTest extends TimerLights {
    private TimerListActivity open(Light light) {
        TimerListActivity a = start(TimerListActivity.class, light);
        TextView clock = a.findViewById(R.id.activity_timerlist_tvDeviceTime);
        // Opening counts as done when the clock text is filled in or a non-progress dialog has a
        // title, so the failure test gets past this wait too.
        waitFor(() -> clock.getText().length() > 0 || !title().isEmpty());
        return a;
    }

    private int rows(TimerListActivity a) {
        return ((ListView) a.findViewById(R.id.list)).getAdapter().getCount();
    }

    private String nextScreen(TimerListActivity a) {
        // Takes the started intent off the queue, so each call sees the next launch.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensWithTimersAndClock_clockTapRereads_deleteSendsTheRest() {
        Light light = add("LEDBlue-A", 0x44, 7);
        light.timers[0] = slot(6, 30, 0xFE);
        light.timers[1] = slot(22, 5, 0x02);
        connect();
        TimerListActivity a = open(light);
        TextView clock = a.findViewById(R.id.activity_timerlist_tvDeviceTime);
        assertEquals(2, rows(a));
        // The date shown must be the light's, in the phone's date format.
        String day = DateFormat.getDateFormat(app).format(light.clock().getTime());
        assertTrue(clock.getText().toString().startsWith(day));

        // With the offset cleared, the light's clock matches the phone's, so a tap that rereads
        // the clock shows today.
        light.clockOffsetMs = 0;
        String today = DateFormat.getDateFormat(app).format(light.clock().getTime());
        clock.performClick();
        waitFor(() -> clock.getText().toString().startsWith(today));
        assertTrue(clock.getText().toString().startsWith(today));

        ((ListView) a.findViewById(R.id.list)).performItemClick(null, 0, 0);
        tap(R.id.uc_pop_actionsheet_lstView, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the first of two timers rewrites the rest: the 22:05 slot moves to index 0,
        // slot 1 is marked 0x0F, and the list drops to one row.
        waitFor(() -> light.timers[1][0] == 0x0F && a.timerItems.size() == 1);
        assertArrayEquals(slot(22, 5, 0x02), light.timers[0]);
        assertEquals(0x0F, light.timers[1][0]);
        assertEquals(1, rows(a));
    }

    @Test
    public void add_sunModeLightOffersSunriseSunset() {
        Light sun = add("LEDBlue-S", 52, 7);
        connect();
        TimerListActivity a = open(sun);
        a.findViewById(R.id.activity_timerlist_btnAddTimer).performClick();
        assertEquals(3, ((ListView) popup(R.id.uc_pop_actionsheet_lstView)).getAdapter().getCount());
        tap(R.id.uc_pop_actionsheet_lstView, 2);
        // peek leaves the intent queued for nextScreen below; SunMode 1 goes with the third
        // action.
        assertEquals(1, shadowOf(a).peekNextStartedActivity().getIntExtra("SunMode", -1));
        assertEquals(TimerEditChangeSunModeActivity.class.getName(), nextScreen(a));
    }

    @Test
    public void oldType21_backupSentBackWhenTheLightHasNone() {
        Light light = add("LEDBlue-Old", 21, 6);
        light.timers[0] = slot(7, 15, 0x04);
        connect();
        open(light);
        // The first read of a type 21 light keeps a copy of its one timer on the phone.
        assertEquals(1, new TimerDataStore(app).getTimers(light.mac).size());

        // A 0x0F first byte marks the slot empty, as after a delete. On the next opening the
        // screen writes the kept copy back.
        light.timers[0] = new byte[]{0x0F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        TimerListActivity again = open(light);
        waitFor(() -> light.timers[0][4] == 7);
        assertArrayEquals(slot(7, 15, 0x04), light.timers[0]);
        assertEquals(1, rows(again));
    }

    @Test
    public void readTimeout_showsTheFailure() {
        Light light = add("LEDBlue-A", 0x44, 7);
        connect();
        // Closing the lights after connecting leaves the read unanswered, so the screen shows the
        // load failure title.
        lights.close();
        open(light);
        assertEquals(app.getString(R.string.TIMER_Load_timer_failed), title());
    }

    @Test
    public void speaker_addOffersFmAndRing_ringTimerOpensRingEditor() {
        Light bulb = add("LEDSpeaker-1", 0xF5, 3);
        // A 19-byte speaker slot; action 0 on its row opens the ring editor.
        bulb.timers[0] = new byte[]{1, 0, 0, 0, 8, 0, (byte) 0xFE, 3, 0, 0, 0, 0, 0, 2, 0, 0, 0, 2, 5};
        connect();
        TimerListActivity a = open(bulb);
        a.findViewById(R.id.activity_timerlist_btnAddTimer).performClick();
        tap(R.id.uc_pop_actionsheet_lstView, 1);
        assertEquals(TimerEditActivityFM.class.getName(), nextScreen(a));

        ((ListView) a.findViewById(R.id.list)).performItemClick(null, 0, 0);
        tap(R.id.uc_pop_actionsheet_lstView, 0);
        assertEquals(TimerEditActivityRing.class.getName(), nextScreen(a));
    }
}
