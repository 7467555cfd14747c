/*
 * Checks the main screen's sliding device menu with two saved, connected tags. Rows are dragged
 * and tapped by synthetic touch events sent to the list. Results are read from each row's two
 * layers, the adapter, the device database and the running service. setUp saves both tags, creates
 * their simulated counterparts, starts the service and opens the menu; tearDown shuts the screen
 * down before the service. The helpers address rows by child position, so they assume both rows
 * are laid out.
 */
package com.dorsavik.android.tinitell.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dorsavik.android.tinitell.Phone;
import com.dorsavik.android.tinitell.Phone.Tag;
import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.activity.MainActivity;
import com.dorsavik.android.tinitell.database.BleConnectedRecordDBManager;
import com.dorsavik.android.tinitell.domain.BleConnStateData;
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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private static final String FIRST = "C0:11:22:33:44:11";
    private static final String SECOND = "C0:11:22:33:44:12";

    private ServiceController<BleProfileService> service;
    private ActivityController<MainActivity> main;
    private ListView list;

    @Before
    public void openTheMenuWithTwoSavedTags() {
        Phone.setUp();
        Phone.saveTag(FIRST, "Keys");
        Phone.saveTag(SECOND, "Wallet");
        // Each Tag object stands for a tag within reach, so the service can connect to the
        // addresses saved above.
        new Tag(FIRST, "Keys");
        new Tag(SECOND, "Wallet");
        service = Phone.runService();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.idle(100);
        // This button slides the device menu open, which gives the list its rows.
        main.get().findViewById(R.id.prox_backdevicelist_button).performClick();
        Phone.idle(100);
        list = main.get().findViewById(R.id.features_listview);
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        service.destroy();
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both now; after each event the looper runs 10 ms so
        // animations and posted work settle.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        Phone.idle(10);
    }

    /** A finger put down on a row, moved sideways by dx in small steps, and lifted. */
    private void drag(int position, int dx) {
        // Drags start 10 pixels inside the list's right edge, at the row's vertical center.
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Ten moves of a tenth each: drag(1, -200) passes x-20, x-40 and so on to x-200 before
        // lifting there, so the list sees a steady swipe rather than a jump.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x + dx * i / 10f, y);
        }
        touch(MotionEvent.ACTION_UP, x + dx, y);
    }

    private void tap(int position) {
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        // Taps land at x = 40, away from the right edge where drags start.
        touch(MotionEvent.ACTION_DOWN, 40, y);
        touch(MotionEvent.ACTION_UP, 40, y);
    }

    private int surfaceLeft(int position) {
        // Child 1 of a row is the sliding layer; its left edge is 0 when the row is closed and
        // negative when it is open.
        return ((ViewGroup) list.getChildAt(position)).getChildAt(1).getLeft();
    }

    private List<BleConnStateData> savedDevices() {
        // A fresh manager per read, closed at once, so each call sees what is stored at that
        // moment.
        BleConnectedRecordDBManager devices = new BleConnectedRecordDBManager(Phone.app());
        List<BleConnStateData> saved = devices.getRecordList();
        devices.closeDB();
        return saved;
    }

    private void rename(String name) {
        // Fills the latest dialog's name field and confirms; the rename happens only through the
        // positive button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.devname_edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(10);
    }

    @Test
    public void swipingARowLeftShowsDeleteWhichRemovesTheTagAndATapSelectsTheOther() {
        assertEquals(2, list.getChildCount());
        drag(1, -200);
        // Child 0 is the layer under the sliding one; a full swipe moves the surface left by
        // exactly that layer's width, exposing it.
        View bottom = ((ViewGroup) list.getChildAt(1)).getChildAt(0);
        assertEquals(-bottom.getWidth(), surfaceLeft(1));

        list.getChildAt(1).findViewById(R.id.delete_button).performClick();
        Phone.idle(100);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, savedDevices().size());
        assertEquals(FIRST, savedDevices().get(0).getAddress());
        assertEquals(1, service.get().getConnStateList().size());
        assertEquals(FIRST, service.get().getConnStateList().get(0).getAddress());
        // An index at or past bleMangerLength means the service no longer finds the removed
        // address.
        assertTrue(service.get().getBleDeviceIndex(SECOND) >= service.get().bleMangerLength());

        // A tap on the remaining row selects position 0 and must close the menu.
        tap(0);
        assertEquals(0, ((DeviceListAdapter) list.getAdapter()).getClickPosition());
        assertFalse(main.get().getSlidingMenu().isMenuShowing());
    }

    @Test
    public void aShortDragSpringsBackClosed() {
        // A 40-pixel drag is too short to stay open and springs back to 0, while 120 pixels leaves
        // the row open.
        drag(0, -40);
        assertEquals(0, surfaceLeft(0));
        drag(0, -120);
        assertTrue(surfaceLeft(0) < 0);
    }

    @Test
    public void renamesThroughEditModeAndTheRowsEditButNotToAnEmptyName() {
        // In edit mode a tap on a row opens the rename dialog instead of selecting the tag.
        main.get().findViewById(R.id.features_editedevice).performClick();
        tap(1);
        rename("Bag");
        // The new name must reach both the service's manager and the saved record at index 1, so
        // both lists keep the same order.
        assertEquals("Bag", service.get().getDeviceManager(1).getName());
        assertEquals("Bag", savedDevices().get(1).getName());

        drag(0, -200);
        list.getChildAt(0).findViewById(R.id.edit_textbutton).performClick();
        // An empty name is refused: the saved name stays Keys, and confirming still closes the
        // open row.
        rename("");
        assertEquals("Keys", savedDevices().get(0).getName());
        assertEquals(0, surfaceLeft(0));
    }
}
