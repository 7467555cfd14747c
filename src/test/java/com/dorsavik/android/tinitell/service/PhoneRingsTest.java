/*
 * Tests how the phone rings when the tag asks for it. Each test starts a Session whose tag
 * settings name a content URI as the alarm sound, and a MediaPlayer create listener collects every
 * player's shadow. The helpers check three states. Ringing means the alarm flag is set, the newest
 * player has started on that URI, the phone vibrates and notification 0 exists. Quiet means the
 * flag is off, the newest player has ended and there is no vibration. Silent is quiet with the
 * notification gone as well. The tests check which events move the phone from ringing into those
 * states.
 */
package com.dorsavik.android.tinitell.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dorsavik.android.tinitell.Phone;
import com.dorsavik.android.tinitell.Phone.Session;
import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.database.BleSettingsRecordData;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PhoneRingsTest {
    private static final String ADDRESS = "C0:11:22:33:44:02";
    private static final String PICKED = "content://media/internal/audio/media/9";

    /**
     * Filled in creation order by the create listener. The helpers read only the last entry, so at
     * least one player must exist before they are called, or get() throws.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private Session session;

    @Before
    public void connectATagWithItsOwnRingtone() {
        session = new Session(ADDRESS, "ORBIT", settings -> settings.setMobileAlarmSrc(PICKED));
        Phone.playable(PICKED);
        // Registered after the Session is built, so only players created from here on are
        // collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        session.service.destroy();
    }

    private Vibrator vibrator() {
        return (Vibrator) Phone.app().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The tag's button: 0x80 on its battery characteristic. */
    private void pressTagButton() {
        session.tag.notify(session.tag.battery, 0x80);
    }

    private void assertRinging() {
        assertTrue(session.service.get().isAlarmFlag(ADDRESS));
        // Earlier players stay in the list, so the newest one is the one the latest ring started.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // The source must be this tag's own alarm URI, not the phone's default ringtone.
        assertEquals(DataSource.toDataSource(Phone.app(), Uri.parse(PICKED)), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertNotNull(shadowOf(notifications()).getNotification(0));
    }

    private void assertSilent() {
        assertQuiet();
        assertNull(shadowOf(notifications()).getNotification(0));
    }

    /** No sound and no vibration; the notification may stay to tell that the tag called. */
    private void assertQuiet() {
        assertFalse(session.service.get().isAlarmFlag(ADDRESS));
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void tagButtonRingsThePhoneUntilPressedAgain() {
        pressTagButton();
        assertRinging();
        pressTagButton();
        // A second press ends the ring and also removes notification 0, which the timeout test
        // does not require.
        assertSilent();
    }

    @Test
    public void findButtonCallScreenUnlockOrShakeSilencesTheRinging() {
        TelephonyManager telephony = (TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE);
        SensorManager sensors = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
        // Each silencer is tried against a fresh ring started inside the loop, so all six must
        // leave the phone silent with the notification gone. The call silencer passes from RINGING
        // back to IDLE, both screen-on and screen-off are covered, and the shake sends
        // accelerometer values of 20 on x and y.
        Runnable[] silencers = {
            () -> session.main.get().findViewById(R.id.prox_find_button).performClick(),
            () -> {
                shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
                shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
            },
            () -> Phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)),
            () -> Phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)),
            () -> {
                // The unlock path goes through the service's start requests, so the looper runs 10
                // ms and the queued requests are delivered before the loop idles and checks.
                Phone.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
                Phone.idle(10);
                Phone.deliverStartRequests(session.service.get());
            },
            () -> shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {20, 20, 0}).build()),
        };
        for (Runnable silencer : silencers) {
            pressTagButton();
            assertRinging();
            silencer.run();
            // 100 ms of looper time lets posted work finish before the state is checked.
            Phone.idle(100);
            assertSilent();
        }
    }

    @Test
    public void withNoSoundToPlayAndNoDefaultRingtoneThePhoneStillVibrates() {
        // Clearing the system ringtone and then emptying this tag's alarm source leaves no sound
        // to play, so only the flag and the vibration are asserted, not the player or the
        // notification.
        Settings.System.putString(Phone.app().getContentResolver(), Settings.System.RINGTONE, null);
        BleSettingsRecordData settings = Phone.readSettings(ADDRESS);
        settings.setMobileAlarmSrc("");
        // Editing the settings read back from storage is not enough on its own; the edited object
        // is handed to the running service, which rings with it on the next press.
        session.service.get().setSettingsValue(0, settings);
        pressTagButton();
        assertTrue(session.service.get().isAlarmFlag(ADDRESS));
        assertTrue(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void ringingStopsByItselfAfterThirtySeconds() throws InterruptedException {
        pressTagButton();
        // After 25000 ms plus 10 ms of looper time it still rings; a further 5500 ms brings the
        // total past 30 s, and by then it must be quiet.
        Thread.sleep(25000);
        Phone.idle(10);
        assertRinging();
        Thread.sleep(5500);
        Phone.idle(10);
        assertQuiet();
    }
}
