package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.widget.*;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.Data.*;
import com.easyinno.meshblelight.R;
import com.easyinno.meshblelight.standin.StandInLights.Light;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

// timer-client lights: the timers are kept on the phone and written as FE03 events; the clock is FE01
@RunWith(RobolectricTestRunner.class)
public class TimerListActivityRFStarTest extends TimerLights {
    @Test
    public void list_storedTimersAndClock_syncWritesBoth_failedDeleteOffersRetry() {
        Light light = add("Triones-T", 0x44, 3);
        CDTimer timer = new CDTimer();
        timer.setEveryDay(true);
        timer.setTime(21, 10);
        ArrayList<CDTimer> stored = new ArrayList<>();
        stored.add(timer);
        LightDataUtils.saveTimers(stored, light.mac, app);
        connect();
        TimerListActivityRFStar a = start(TimerListActivityRFStar.class, light);
        View sync = a.findViewById(R.id.activity_timerlist_btnSynchTimers);
        // The sync button is waited for because it shows only after the screen's start-up work has
        // run; by then the list holds the one stored timer.
        waitFor(() -> sync.getVisibility() == View.VISIBLE);
        assertEquals(1, ((ListView) a.findViewById(R.id.list)).getAdapter().getCount());

        sync.performClick();
        // After syncing the button hides again. The light then holds the phone's year on its clock
        // and the stored timer in its first event, with minute 10 before hour 21.
        waitFor(() -> sync.getVisibility() == View.GONE);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), light.clock().get(Calendar.YEAR));
        assertArrayEquals(new byte[]{0, 0, 10, 21, -1, -1, -1, -1, 2, 0, 0, 0}, light.events[0]);
        assertEquals(1, light.eventMask);
        assertEquals(9, light.ports);

        // Closing the client makes the delete's write fail, so the failure title appears and the
        // phone's list still holds its one timer.
        BleManager.getInstance().getClient(light.mac).close();
        ((ListView) a.findViewById(R.id.list)).performItemClick(null, 0, 0);
        tap(R.id.uc_pop_actionsheet_lstView, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> title().equals(app.getString(R.string.TIME_Save_failed_Try)));
        assertEquals(app.getString(R.string.TIME_Save_failed_Try), title());
        assertEquals(1, LightDataUtils.loadTimers(light.mac, app).size());
    }

    @Test
    public void edit_everyDayOnTimerWrittenAndStored() {
        Light light = add("Triones-T", 0x44, 3);
        connect();
        TimerEditActivityRFStar a = start(TimerEditActivityRFStar.class, light);
        // Checking the repeat box is what makes the saved timer every day.
        a.findViewById(R.id.activity_timer_edit_chkRepeat).performClick();
        a.findViewById(R.id.activity_timer_edit_btnTime).performClick();
        pickTime(6, 45);
        ((Switch) a.findViewById(R.id.activity_timer_edit_switchPower)).setChecked(true);
        a.findViewById(R.id.activity_timer_edit_btnSave).performClick();
        waitFor(a::isFinishing);

        // The bytes 45 then 6 are the picked time, minute first as in the sync test.
        assertArrayEquals(new byte[]{0, 0, 45, 6, -1, -1, -1, -1, 1, 0, 0, 0}, light.events[0]);
        ArrayList<CDTimer> kept = LightDataUtils.loadTimers(light.mac, app);
        assertTrue(kept.get(0).isEveryDay() && kept.get(0).isTurnNo());
    }
}
