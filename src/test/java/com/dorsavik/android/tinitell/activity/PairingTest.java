/*
 * Drives pairing from the main screen's menu through the ready screen to the connecting screen,
 * with tags advertising through the shadow LE scanner at chosen signal strengths. A near tag is
 * saved at once and shows connected after it answers, while a far one fails after the scan and
 * nothing is kept. A paused screen times out without saving, and a stopped screen stops its dots.
 * Other cases cover no ringtone, and four saved tags blocking the scan. The last test calls the
 * scan-data parser directly. Setup starts the service and main screen with no tag stored.
 */
package com.dorsavik.android.tinitell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.dorsavik.android.tinitell.Phone;
import com.dorsavik.android.tinitell.Phone.Tag;
import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.database.BleConnectedRecordDBManager;
import com.dorsavik.android.tinitell.domain.BleConnStateData;
import com.dorsavik.android.tinitell.domain.RtrivrClass;
import com.dorsavik.android.tinitell.service.BleProfileService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private static final String ADDRESS = "C0:11:22:33:44:21";
    /** Flags, the complete list of 16-bit services (0xF002), and the name ORBIT. */
    private static final byte[] ADVERTISEMENT = {2, 0x01, 0x06, 3, 0x03, 0x02, (byte) 0xF0,
        6, 0x09, 'O', 'R', 'B', 'I', 'T'};

    /**
     * Replaced in the four-tags test, so tearDown destroys whichever service is current.
     */
    private ServiceController<BleProfileService> service;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        Phone.setUp();
        service = Phone.runService();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.idle(100);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private void advertise(Tag tag, int rssi) {
        // Queues a result for the tag's device with ADVERTISEMENT as its record; scans the app
        // starts receive it.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(tag.device, ScanRecord.parseFromBytes(ADVERTISEMENT), rssi, 0));
    }

    private Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** Menu, scan button, the screen that asks for the tag, its Start button. */
    private ActivityController<ConnectingActivity> startPairing() {
        main.get().findViewById(R.id.prox_backdevicelist_button).performClick();
        main.get().findViewById(R.id.features_blescan).performClick();
        // The main screen is paused and stopped, as launching another screen does, before the
        // ready screen is built from the intent it started.
        main.pause().stop();
        ReadyScanActivity ready = Robolectric.buildActivity(ReadyScanActivity.class, nextStarted(main.get()))
                .setup().get();
        ready.findViewById(R.id.readyscan_start).performClick();
        // Start finishes the ready screen and starts the connecting screen, which is built from
        // that intent.
        assertTrue(ready.isFinishing());
        ActivityController<ConnectingActivity> connecting = Robolectric.buildActivity(ConnectingActivity.class,
                nextStarted(ready)).setup();
        Phone.idle(100);
        return connecting;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<BleConnStateData> savedDevices() {
        BleConnectedRecordDBManager devices = new BleConnectedRecordDBManager(Phone.app());
        List<BleConnStateData> saved = devices.getRecordList();
        devices.closeDB();
        return saved;
    }

    @Test
    public void aNearTagIsSavedConnectedAndShownConnected() {
        Tag tag = new Tag(ADDRESS, "ORBIT");
        advertise(tag, -60);
        ConnectingActivity connecting = startPairing().get();
        // The tag is stored as soon as it is found, before it answers; both the device list and
        // the settings table already hold it.
        assertEquals(ADDRESS, savedDevices().get(0).getAddress());
        assertEquals(ADDRESS, Phone.readSettings(ADDRESS).getAddress());

        tag.answer();
        assertEquals(connecting.getString(R.string.bleconnect_connected), text(connecting, R.id.bleconnect_state));
        assertEquals(connecting.getString(R.string.done), text(connecting, R.id.bleconnect_done));
        assertEquals(4, service.get().getConnState(0));
    }

    @Test
    public void aFarTagIsNotTakenAndTheScanEndsInFailure() {
        // At -90 the tag is not taken; the parser test below refuses -80 and takes -60.
        advertise(new Tag(ADDRESS, "ORBIT"), -90);
        ConnectingActivity connecting = startPairing().get();
        assertEquals(connecting.getString(R.string.please_wait), text(connecting, R.id.bleconnect_state));
        // Fifteen seconds of looper time take the scan to its failure state, after which the
        // button offers Back and nothing was saved.
        Phone.idle(15000);
        assertEquals(connecting.getString(R.string.connect_fail), text(connecting, R.id.bleconnect_state));
        assertEquals(connecting.getString(R.string.back), text(connecting, R.id.bleconnect_done));
        assertTrue(savedDevices().isEmpty());
    }

    @Test
    public void aScreenCoveredWhileTheTagConnectsTimesOutAndKeepsNoTag() {
        advertise(new Tag(ADDRESS, "ORBIT"), -60);
        ActivityController<ConnectingActivity> connecting = startPairing();
        connecting.pause();
        // Paused while connecting and never answered; after 60 seconds of looper time the screen
        // shows failure and no tag is kept.
        Phone.idle(60000);
        assertEquals(connecting.get().getString(R.string.connect_fail), text(connecting.get(), R.id.bleconnect_state));
        assertTrue(savedDevices().isEmpty());
    }

    @Test
    public void aScreenLeftWhileItScansStopsItsWaitingDots() throws InterruptedException {
        advertise(new Tag(ADDRESS, "ORBIT"), -90);
        ActivityController<ConnectingActivity> connecting = startPairing();
        connecting.pause().stop();
        String dots = text(connecting.get(), R.id.bleconnect_waite);
        // Real time passes as well, so a timer on another thread could fire; idle(10) runs
        // anything it posted. Unchanged text shows the dots stopped.
        Thread.sleep(2200);
        Phone.idle(10);
        assertEquals(dots, text(connecting.get(), R.id.bleconnect_waite));
    }

    @Test
    public void aPhoneWithNoDefaultRingtoneStillGetsTheTagsSettings() {
        // Removes the system ringtone setting before pairing starts.
        Settings.System.putString(Phone.app().getContentResolver(), Settings.System.RINGTONE, null);
        advertise(new Tag(ADDRESS, "ORBIT"), -60);
        startPairing();
        assertEquals(ADDRESS, Phone.readSettings(ADDRESS).getAddress());
        assertEquals("", Phone.readSettings(ADDRESS).getMobileAlarmSrc());
    }

    @Test
    public void withFourSavedTagsTheScanButtonOnlyTellsSo() {
        // The main screen and service are torn down, the four tags stored, and both rebuilt, the
        // same order Session uses.
        main.pause().stop().destroy();
        service.destroy();
        for (int i = 0; i < 4; i++) {
            Phone.saveTag("C0:11:22:33:44:3" + i, "Tag " + i);
        }
        service = Phone.runService();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.idle(100);
        main.get().findViewById(R.id.features_blescan).performClick();
        assertEquals(main.get().getString(R.string.had_max_device), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main.get()));
    }

    @Test
    public void theUnfilteredScanTakesOnlyNearTagsThatAdvertiseTheService() {
        Tag tag = new Tag(ADDRESS, "ORBIT");
        // The same advertisement at -60 and at -80: the first is taken and the second refused, so
        // the cut-off lies between them.
        assertNotNull(RtrivrClass.fromNameScanData(tag.device, -60, ADVERTISEMENT));
        assertNull(RtrivrClass.fromNameScanData(tag.device, -80, ADVERTISEMENT));
        // clone leaves ADVERTISEMENT itself unchanged. Bytes 5 and 6 carry the service in that
        // layout, so only the advertised service differs.
        byte[] otherService = ADVERTISEMENT.clone();
        otherService[5] = 0x0F;
        otherService[6] = 0x18;
        assertNull(RtrivrClass.fromNameScanData(tag.device, -60, otherService));
    }
}
