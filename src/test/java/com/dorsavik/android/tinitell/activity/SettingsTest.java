/*
 * Exercises one connected tag's settings screen: each test opens it from the main screen, flips
 * toggles or answers dialogs, and then checks the stored settings record, the widgets, the alert
 * writes seen by the simulated tag, or the app's device lists. The session built before each test
 * owns the service that tearDown destroys. The Wi-Fi quiet zone is driven through Robolectric's
 * WifiManager shadow, whose connection info decides which network name the screen stores.
 */
package com.dorsavik.android.tinitell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorsavik.android.tinitell.Phone;
import com.dorsavik.android.tinitell.Phone.Session;
import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.database.BleConnectedRecordDBManager;
import com.dorsavik.android.tinitell.database.BleSettingsRecordData;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String ADDRESS = "C0:11:22:33:44:61";
    /**
     * A ringtone URI that Phone.playable registers before each test, so the picker result below
     * can be stored and read back.
     */
    private static final String PICKED = "content://media/internal/audio/media/9";

    private Session session;

    @Before
    public void connectAndSelectATag() {
        session = new Session(ADDRESS, "ORBIT", null);
        Phone.playable(PICKED);
    }

    @After
    public void tearDown() {
        session.service.destroy();
    }

    /** The main screen's settings button opens the settings of the selected session.tag. */
    private ActivityController<SettingsActivity> openSettings() {
        // The main screen is resumed first because an earlier call of this method left it paused
        // and stopped; without this the second opening in the first test would click on a screen
        // that is not running.
        session.main.resume();
        Phone.idle(100);
        session.main.get().findViewById(R.id.prox_settings_button).performClick();
        session.main.pause().stop();
        // The settings activity is built from the intent the main screen recorded, so whatever the
        // main screen put in that intent reaches it.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(session.main.get()).getNextStartedActivity()).setup();
        Phone.idle(100);
        return settings;
    }

    private ToggleButton toggle(Activity activity, int id) {
        // The generic findViewById infers ToggleButton from the return type; a view of another
        // class under that id would fail with a ClassCastException at the caller.
        return activity.findViewById(id);
    }

    private void connectWifi(String ssid) {
        WifiManager wifi = (WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The SSID is given as raw bytes; WifiInfo reports a UTF-8 name wrapped in double quotes,
        // which is why the tests expect "\"Home\"".
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder()
                .setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build());
    }

    /** Waits for the two writes that tell the tag whether it is in a quiet zone. */
    private void assertTagTold(Integer... levels) {
        // Only writes made during the wait are kept, and the list must match in both count and
        // order.
        session.tag.alertWrites.clear();
        Phone.idle(3000);
        assertEquals(Arrays.asList(levels), session.tag.alertWrites);
    }

    @Test
    public void settingsAreStoredWrittenToTheTagAndReadBackOnReturn() {
        ActivityController<SettingsActivity> settings = openSettings();
        // Turning on the disconnect notification yields the same pair of writes the quiet-time
        // tests see when no quiet window applies.
        toggle(settings.get(), R.id.gendis_switcher).performClick();
        assertTagTold(0x21, 0x80);
        // Sound and vibration start checked, as the reset test shows, so these clicks turn both
        // off.
        toggle(settings.get(), R.id.sound_switcher).performClick();
        toggle(settings.get(), R.id.vibrator_switcher).performClick();

        ((View) settings.get().findViewById(R.id.mobileringtone_name).getParent()).performClick();
        Intent picker = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The screen is paused while the picker would be on top, then the result is delivered and
        // the screen resumed, in the order a phone uses.
        settings.pause();
        shadowOf(settings.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(PICKED)));
        settings.resume();
        // Leaving through the back button and destroying the screen must leave every change
        // stored, which the reads below check.
        settings.get().findViewById(R.id.settings_backprox_button).performClick();
        settings.pause().stop().destroy();

        BleSettingsRecordData stored = Phone.readSettings(ADDRESS);
        assertTrue(stored.isRtrivrNotification());
        assertFalse(stored.isMobileNotification());
        assertFalse(stored.isMobileVibrator());
        assertEquals(PICKED, stored.getMobileAlarmSrc());

        // A fresh settings screen must show the stored state on its toggles, not the defaults.
        SettingsActivity again = openSettings().get();
        assertTrue(toggle(again, R.id.gendis_switcher).isChecked());
        assertFalse(toggle(again, R.id.sound_switcher).isChecked());
        assertFalse(toggle(again, R.id.vibrator_switcher).isChecked());
    }

    @Test
    public void theQuietZoneIsTheCurrentWifiNetworkAndNeedsOne() {
        connectWifi("Home");
        ActivityController<SettingsActivity> settings = openSettings();
        // Switching the zone on while joined to Home stores the quoted name, shows it on the
        // screen and in a dialog, and tells the tag it is in a quiet zone.
        toggle(settings.get(), R.id.safezoon_switcher).performClick();
        assertEquals("\"Home\"", Phone.readSettings(ADDRESS).getSafezoon_wifi());
        assertEquals("\"Home\"", ((TextView) settings.get().findViewById(R.id.mobile_safezoon_name)).getText().toString());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("\"Home\""));
        assertTagTold(0x20, 0x00);

        toggle(settings.get(), R.id.safezoon_switcher).performClick();
        // Switching the zone off stores an empty string.
        assertEquals("", Phone.readSettings(ADDRESS).getSafezoon_wifi());
        ((WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // With Wi-Fi off the switch has no network to take, and the screen answers with the
        // no-quiet-zone dialog instead.
        toggle(settings.get(), R.id.safezoon_switcher).performClick();
        assertEquals(settings.get().getString(R.string.no_quiet_zone_notification),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Wi-Fi on but joined to no network is no quiet zone either
        toggle(settings.get(), R.id.safezoon_switcher).performClick();
        // Wi-Fi is on but the connection info has no SSID; switching on then stores a single space
        // rather than a name and shows the same dialog.
        WifiManager wifi = (WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().build());
        toggle(settings.get(), R.id.safezoon_switcher).performClick();
        assertEquals(" ", Phone.readSettings(ADDRESS).getSafezoon_wifi());
        assertEquals(settings.get().getString(R.string.no_quiet_zone_notification),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void resetRestoresTheDefaultsAndRemovesEveryTag() {
        ActivityController<SettingsActivity> settings = openSettings();
        toggle(settings.get(), R.id.gendis_switcher).performClick();
        toggle(settings.get(), R.id.sound_switcher).performClick();
        // The reset button first asks for confirmation; only the positive button performs the
        // reset.
        settings.get().findViewById(R.id.resettings_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(100);

        // After reset the toggles show the defaults: disconnect notification off, sound and
        // vibration on.
        assertFalse(toggle(settings.get(), R.id.gendis_switcher).isChecked());
        assertTrue(toggle(settings.get(), R.id.sound_switcher).isChecked());
        assertTrue(toggle(settings.get(), R.id.vibrator_switcher).isChecked());
        // Reset must also empty the saved device records and the service's connection list, not
        // only the settings.
        BleConnectedRecordDBManager devices = new BleConnectedRecordDBManager(Phone.app());
        assertTrue(devices.getRecordList().isEmpty());
        devices.closeDB();
        assertTrue(session.service.get().getConnStateList().isEmpty());
    }
}
