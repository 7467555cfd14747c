/*
 * Runs a firmware upload end to end. Setup pairs a simulated tag that reports an old firmware
 * version, takes the update offer on the pairing screen, and starts the upload service from the
 * intent the app requested, while a receiver collects error broadcasts. Each test then lets the
 * Bootloader answer, or drives the reconnect timer or the notification screen. It checks the bytes
 * received, the progress dialog title, the errors or the started components.
 */
package com.dorsavik.android.tinitell.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.dorsavik.android.tinitell.Phone;
import com.dorsavik.android.tinitell.Phone.Tag;
import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.activity.ConnectingActivity;
import com.dorsavik.android.tinitell.activity.MainActivity;
import com.dorsavik.android.tinitell.application.MyApplication;
import com.dorsavik.android.tinitell.dfuactivity.DfuService;
import com.dorsavik.android.tinitell.dfuactivity.NotificationActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final String ADDRESS = "C0:11:22:33:44:51";
    /** Flags and the complete list of 16-bit services (0xF002). */
    private static final byte[] ADVERTISEMENT = {2, 0x01, 0x06, 3, 0x03, 0x02, (byte) 0xF0};

    /**
     * Every error broadcast of the upload service, in arrival order.
     */
    private final List<Intent> errors = new ArrayList<Intent>();
    private ConnectingActivity connecting;
    private ProgressDialog progress;
    private Tag tag;
    private Bootloader bootloader;

    /**
     * A tag with firmware version 1 is paired; the test assets hold ORBIT_v2.hex. The offer is
     * taken, and the upload service started as the app asks.
     */
    @Before
    public void pairATagWithOlderFirmwareAndTakeTheOffer() throws Exception {
        Phone.setUp();
        Phone.runService();
        tag = new Tag(ADDRESS, "ORBIT");
        // The bootloader sits at its own address, distinct from the tag's, and the upload connects
        // there.
        bootloader = new Bootloader("C0:11:22:33:44:52");
        // The scan result carries the tag's advertisement, so the pairing screen finds the tag
        // when it scans.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(tag.device, ScanRecord.parseFromBytes(ADVERTISEMENT), -60, 0));
        LocalBroadcastManager.getInstance(Phone.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ERROR));
        connecting = Robolectric.buildActivity(ConnectingActivity.class).setup().get();
        Phone.idle(100);
        // The tag accepts the pairing screen's connection, after which its version can be
        // reported.
        tag.answer();

        tag.notify(tag.version, 1);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(connecting.getString(R.string.dfu_service_title), shadowOf(offer).getTitle());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog calls only the one-argument onCreateDialog; a phone calls the
        // two-argument one, which the pairing screen overrides for its progress dialog (id 1).
        Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
        create.setAccessible(true);
        progress = (ProgressDialog) create.invoke(connecting, 1, null);
        progress.show();
        Phone.idle(100);
        // After the offer is taken the tag's product characteristic must hold 0xAA, written by the
        // app before the upload starts.
        assertEquals(0xAA, (int) tag.product.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));

        Intent upload = null;
        // Polls for up to 100 × 20 ms = 2 s, skipping services of other classes, until the upload
        // service's intent appears.
        for (int i = 0; i < 100 && upload == null; i++) {
            Thread.sleep(20);
            Intent started = shadowOf(Phone.app()).getNextStartedService();
            if (started != null && DfuService.class.getName().equals(started.getComponent().getClassName())) {
                upload = started;
            }
        }
        // Robolectric does not run a started service on its own, so it is created here and given
        // the start command with start id 1.
        Robolectric.buildService(DfuService.class, upload).create().startCommand(0, 1);
    }

    private String progressTitle() {
        return shadowOf(progress).getTitle().toString();
    }

    @Test
    public void theBootloaderReceivesTheWholeImageAndTheProgressEndsCompleted() {
        bootloader.answer();
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            // The expected image: byte i is i * 7 + 3 truncated to a byte, so bytes 0, 1 and 2 are
            // 3, 10 and 17, and byte 40 is 283 & 0xFF = 27.
            image[i] = (byte) (i * 7 + 3);
        }
        assertArrayEquals(image, bootloader.received.toByteArray());
        assertEquals(connecting.getString(R.string.dfu_status_completed), progressTitle());
        assertTrue(errors.isEmpty());

        NotificationManager notifications = (NotificationManager) Phone.app()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification must open NotificationActivity when touched.
        Notification progress = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(progress.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aBootloaderThatDropsTheLinkEndsTheUploadAborted() {
        // The link drops at the fifth image packet, so fewer than 300 bytes arrive and exactly one
        // error broadcast, of type 1, is expected.
        bootloader.dropAfterPackets = 5;
        bootloader.answer();
        assertTrue(bootloader.received.size() < 300);
        assertEquals(1, errors.size());
        assertEquals(1, errors.get(0).getIntExtra(DfuBaseService.EXTRA_ERROR_TYPE, 0));
        assertEquals(connecting.getString(R.string.dfu_status_aborted), progressTitle());
    }

    @Test
    public void theBootloadersReconnectTimerStartsTheUploadServiceAgain() {
        // Drains the queue of started services so the check below sees only what the timer starts.
        while (shadowOf(Phone.app()).getNextStartedService() != null) {
            // what the app started so far
        }
        MyApplication.getInstance().startDFUReconnectHandler();
        // Running the looper for 14 s lets the timer fire; it is stopped afterwards so it does not
        // keep posting.
        Phone.idle(14000);
        MyApplication.getInstance().stopDFUReconnectHandler();
        assertEquals(DfuService.class.getName(),
                shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theNotificationOpensTheMainScreenWhenTheAppHasNoneOpen() {
        // With no screen of the app open, the notification screen starts the main screen and
        // finishes itself.
        NotificationActivity opened = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        assertTrue(opened.isFinishing());
    }
}
