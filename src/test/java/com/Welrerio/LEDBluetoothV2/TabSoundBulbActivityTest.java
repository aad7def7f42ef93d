package com.Welrerio.LEDBluetoothV2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import com.Welrerio.LEDBluetoothV2.Data.LightDataUtils;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.easyinno.meshblelight.R;
import com.easyinno.meshblelight.standin.StandInLights;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static com.Welrerio.LEDBluetoothV2.FMRadioActivityTest.sent;
import static com.Welrerio.LEDBluetoothV2.FMRadioActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabSoundBulbActivityTest {
    StandInLights.Light bulb;
    TabSoundBulbActivity activity;

    // the bulb's screen as the device list opens it, once the state (status, brightness) is read
    private void open(int eqMode) throws Exception {
        // The eq mode the bulb reports decides which question the screen asks on opening: in the
        // tests below, 3 leads to the ring question and 2 to the FM question.
        FMRadioActivityTest.connectBulb(eqMode);
        bulb = FMRadioActivityTest.bulb;
        // DeviceType 0xF5 is 245, the value timerOpensTheSpeakerTimerList expects the screen to
        // pass on to the timer list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabSoundBulbActivity.class)
                .putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(bulb.mac)))
                .putExtra("Title", bulb.name).putExtra("DeviceType", 0xF5);
        activity = Robolectric.buildActivity(TabSoundBulbActivity.class, intent).setup().get();
        // Opening counts as done only once the 0x77 0x00 0x77 command has reached the bulb and the
        // screen holds a device state; a test that reads or changes state before both would race
        // the bulb's reply.
        waitFor(() -> sent(0x77, 0x00, 0x77) && activity.getDeviceState() != null);
    }

    private View menu(int item) {
        activity.getTopBar().getMoreView().performClick();
        // The first popup is the top bar menu, and the item's click may open a second popup. That
        // is why the latest popup is fetched again after idling and returned: for the sound
        // setting item it is the settings popup, not the menu.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void answerYes(int message) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // This fails when the screen asked a different question than the test expects, for example
        // FM instead of ring.
        assertEquals(activity.getString(message), shadowOf(ask).getMessage().toString());
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        FMRadioActivityTest.lights.close();
    }

    @Test
    public void aBulbPlayingARingAsksAndPlaysItAgain() throws Exception {
        open(3);
        answerYes(R.string.sound_play_ring);
        waitFor(() -> sent(0x75, 0x03, 0x57));
    }

    @Test
    public void fmOpensWithTheBulbsStateAndItsResultComesBack() throws Exception {
        open(2);
        answerYes(R.string.sound_play_fm);
        waitFor(() -> bulb.fmOn && sent(0x89, 0x01, 0x98));
        menu(R.id.head_more_tvStartFM);
        Intent fm = shadowOf(activity).getNextStartedActivity();
        assertEquals(bulb.mac, fm.getStringArrayExtra("DeviceUniIDs")[0]);
        FMRadioActivity radio = Robolectric.buildActivity(FMRadioActivity.class, fm).setup().get();
        radio.findViewById(R.id.fm_btnPlay).performClick();
        waitFor(() -> !bulb.fmOn);
        // The radio screen's result is handed back by hand with result code 1. The next FM launch
        // then carries eq mode 1 in DevStateInfo, which shows the screen took its state from that
        // result rather than keeping the eq mode 2 it opened with.
        shadowOf(activity).receiveResult(fm, 1, shadowOf(radio).getResultIntent());

        menu(R.id.head_more_tvStartFM);
        assertEquals(1, ((RGBCWSpeakerBulbStateInfo) shadowOf(activity).getNextStartedActivity().getSerializableExtra("DevStateInfo")).getEqMode());
    }

    @Test
    public void soundSettingReadsAndWritesTheBulbsSettings() throws Exception {
        open(0);
        // The switch is set to 0 and the volume to 30 on the bulb before the popup opens, so the
        // values the popup shows can only come from a fresh read.
        bulb.settings[0] = 0;
        bulb.settings[4] = 30;
        View popup = menu(R.id.head_more_tvStartSoundSetting);
        SeekBar volume = (SeekBar) popup.findViewById(R.id.uc_pop_sound_setting_seekVolume);
        waitFor(() -> volume.getProgress() == 30);
        // Toggling the switch writes to the bulb at once, before any Confirm, which the wait on
        // settings[0] checks.
        popup.findViewById(R.id.uc_pop_sound_setting_swSound).performClick();
        waitFor(() -> bulb.settings[0] == 1);
        popup.findViewById(R.id.uc_pop_sound_setting_btnCancel).performClick();
        popup = menu(R.id.head_more_tvStartSoundSetting);
        SeekBar again = (SeekBar) popup.findViewById(R.id.uc_pop_sound_setting_seekVolume);
        waitFor(() -> again.getProgress() == 30);
        assertTrue(((Switch) popup.findViewById(R.id.uc_pop_sound_setting_swSound)).isChecked());
        // The bulb's switch is cleared again so that the 1 Confirm writes must come from the
        // popup's own switch, not from the bulb keeping the earlier value.
        bulb.settings[0] = 0;
        ((LinearLayout) popup.findViewById(R.id.uc_pop_sound_setting_layoutColors)).getChildAt(1).performClick();
        popup.findViewById(R.id.uc_pop_sound_setting_btnConfirm).performClick();
        // The second color child ends up as 0xFF in settings[8], and the volume assertion below
        // shows Confirm writes back the 30 it read rather than a zero.
        waitFor(() -> bulb.settings[0] == 1 && bulb.settings[8] == (byte) 0xFF);
        assertEquals(30, bulb.settings[4]);
        FMRadioActivityTest.lights.close(); // settings that cannot be read are not written back blank
        View unread = menu(R.id.head_more_tvStartSoundSetting);
        // With the lights closed the read fails. The wait lasts until the progress dialog is gone,
        // after which Confirm stays disabled.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(unread.findViewById(R.id.uc_pop_sound_setting_btnConfirm).isEnabled());
    }

    @Test
    public void callReminderSendsTheChosenRing() throws Exception {
        open(0);
        menu(R.id.head_more_tvStartCallsReminded);
        CallsRemindedActivity reminder = Robolectric.buildActivity(CallsRemindedActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((ListView) reminder.findViewById(R.id.activity_calls_reminded_lstRings)).performItemClick(null, 1, 1);
        // Row 1 of the ring list must reach the bulb as the value of the second ringtone in
        // LightDataUtils' list.
        waitFor(() -> bulb.ring == LightDataUtils.getRingtones(reminder).get(1).value);
        // The shared helper must report TimerListActivity as the screen it reaches from this
        // activity.
        assertEquals(TimerListActivity.class.getName(), DeviceListActivityTest.clockWithTheLightNotFound(activity));
    }

    @Test
    public void timerOpensTheSpeakerTimerList() throws Exception {
        open(0);
        menu(R.id.head_more_tvTimer);
        Intent timers = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimerListActivity.class.getName(), timers.getComponent().getClassName());
        assertEquals(245, timers.getIntExtra("DeviceType", 0));
    }
}
