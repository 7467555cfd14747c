/*
 * Drives a connected tag's quiet-time screen through the real activities and checks three results:
 * the alert writes the tag receives, the settings stored for its address, and whether dropping the
 * link raises the service's alarm flag. Each test connects a session with preset quiet-time
 * fields, walks from the main screen to settings to the time screen, and changes the switch or the
 * times. It then waits on the alert writes. The session field must be set by connect in every
 * test, because tearDown destroys its service.
 */
package com.dorsavik.android.tinitell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;

import com.dorsavik.android.tinitell.Phone;
import com.dorsavik.android.tinitell.Phone.Session;
import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.database.BleSettingsRecordData;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuietTimeTest {
    private static final String ADDRESS = "C0:11:22:33:44:71";

    private Session session;

    /**
     * Turns the wall-clock time plus an offset into a minute of the day in 0..1439; adding 1440
     * before the modulo keeps negative offsets positive, so at 00:30 an offset of -60 gives (30 -
     * 60 + 1440) % 1440 = 1410, which is 23:30.
     */
    private static int minuteOfDay(int offset) {
        Calendar now = Calendar.getInstance();
        return (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + offset + 1440) % 1440;
    }

    /** A tag with the disconnect notification on and this quiet time stored, connected. */
    private void connect(int start, int stop, int enable) {
        // The lambda fills the stored settings before the session connects, so the service starts
        // with this window and with the disconnect notification on.
        session = new Session(ADDRESS, "ORBIT", settings -> {
            settings.setRtrivrNotification(true);
            settings.setSafetime_start(start);
            settings.setSafetime_stop(stop);
            settings.setSafetime_enable(enable);
        });
    }

    @After
    public void tearDown() {
        session.service.destroy();
    }

    /** Main screen, settings, quiet time. */
    private ActivityController<TimeActivity> openQuietTime() {
        session.main.get().findViewById(R.id.prox_settings_button).performClick();
        // The main screen is paused and stopped as it would be under the settings screen; each
        // next screen is built from the intent the previous one started, since nothing launches it
        // on its own.
        session.main.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(session.main.get()).getNextStartedActivity()).setup().get();
        Phone.idle(100);
        settings.findViewById(R.id.mobile_safetime_button).performClick();
        ActivityController<TimeActivity> time = Robolectric.buildActivity(TimeActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        Phone.idle(100);
        return time;
    }

    private void pick(TimeActivity time, int label, int minuteOfDay) {
        time.findViewById(label).performClick();
        Phone.idle(10);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker takes hours and minutes, so the minute of day is split; 1410, for example,
        // becomes 23 and 30.
        picker.updateTime(minuteOfDay / 60, minuteOfDay % 60);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the two writes that tell the tag whether it is in a quiet zone. */
    private void assertTagTold(Integer... levels) {
        // Old writes are cleared first so only writes made during the three-second wait count; the
        // comparison is exact, so both order and count matter.
        session.tag.alertWrites.clear();
        Phone.idle(3000);
        assertEquals(Arrays.asList(levels), session.tag.alertWrites);
    }

    @Test
    public void insideTheSwitchedOnWindowTheTagIsToldAndNoDisconnectAlarmSounds() {
        // The stored window 22:00 to 08:00 is switched off; the test switches it on and moves both
        // ends to one hour either side of now.
        connect(22 * 60, 8 * 60, 0);
        ActivityController<TimeActivity> time = openQuietTime();
        time.get().findViewById(R.id.safetime_switcher).performClick();
        pick(time.get(), R.id.safetime_starttime, minuteOfDay(-60));
        pick(time.get(), R.id.safetime_stoptime, minuteOfDay(60));
        assertTagTold(0x20, 0x00);
        time.pause();

        BleSettingsRecordData stored = Phone.readSettings(ADDRESS);
        // The delta of 1 lets the stored minute differ by one if the clock entered the next minute
        // between picking and reading.
        assertEquals(minuteOfDay(-60), stored.getSafetime_start(), 1);
        assertEquals(minuteOfDay(60), stored.getSafetime_stop(), 1);
        assertEquals(1, stored.getSafetime_enable());
        // With the link dropped inside an enabled window, the service must not raise its alarm
        // flag.
        session.tag.drop();
        assertFalse(session.service.get().isAlarmFlag(ADDRESS));
    }

    @Test
    public void aWindowThatIsSwitchedOffIsNoQuietZone() {
        // Here the stored window already contains now but is switched off, so the first click
        // switches it on and yields the same pair as the test above.
        connect(minuteOfDay(-60), minuteOfDay(60), 0);
        ActivityController<TimeActivity> time = openQuietTime();
        time.get().findViewById(R.id.safetime_switcher).performClick();
        assertTagTold(0x20, 0x00);
        // the screen left and come back to still tells the tag
        time.pause().resume();
        Phone.idle(100);
        // The second click switches the window off again, so the tag gets the other pair and a
        // dropped link raises the alarm flag.
        time.get().findViewById(R.id.safetime_switcher).performClick();
        assertTagTold(0x21, 0x80);
        session.tag.drop();
        assertTrue(session.service.get().isAlarmFlag(ADDRESS));
    }

    @Test
    public void theTagIsToldWhenTheWindowBegins() throws InterruptedException {
        // Waiting until the clock is at most 45 seconds into a minute leaves room for the sleep
        // and the idle below to finish before the minute, and with it minuteOfDay(0), moves on.
        while (Calendar.getInstance().get(Calendar.SECOND) > 45) {
            Thread.sleep(1000);
        }
        // The window is stored already enabled and starting this minute, and no screen is opened,
        // so the tag can only be told by the service's own check.
        connect(minuteOfDay(0), minuteOfDay(60), 1);
        // the service checks the window's start and end three seconds after it starts
        Thread.sleep(3500);
        assertTagTold(0x20, 0x00);
    }
}
