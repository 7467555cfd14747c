/*
 * Tests the main screen against one saved and connected tag, built fresh by Session before each
 * test, with the service torn down afterwards. It covers the status texts and the signal font, how
 * battery and signal readings turn into numbers and distance words, and the sliding device menu.
 * It also covers the find button's alert writes and blinking, and removing a tag while Bluetooth
 * is off.
 */
package com.dorsavik.android.tinitell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavik.android.tinitell.Phone;
import com.dorsavik.android.tinitell.Phone.Session;
import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.database.BleSettingsRecordData;
import com.dorsavik.android.tinitell.utility.Constant;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String ADDRESS = "C0:11:22:33:44:01";

    private Session session;

    @Before
    public void connectASavedTag() {
        session = new Session(ADDRESS, "ORBIT", null);
    }

    @After
    public void tearDown() {
        session.service.destroy();
    }

    private String text(int id) {
        return ((TextView) session.main.get().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheConnectedTagsBatteryAndSignal() {
        assertEquals("Connected", text(R.id.prox_connectiondescript_textview));
        assertEquals(Typeface.createFromAsset(Phone.app().getAssets(), "fonts/Knockout-47.otf"),
                ((TextView) session.main.get().findViewById(R.id.prox_rssivalue_textview)).getTypeface());

        // A raw battery byte of 16 is expected to display as 53, checked after a location fix and
        // another idle.
        session.tag.notify(session.tag.battery, 16);
        Phone.simulateLocation(59.91, 10.75);
        Phone.idle(100);
        assertEquals("53", text(R.id.prox_battery_textview));

        // A single -55 reading is expected to show 95 and Near.
        session.tag.signal(-55);
        assertEquals("95", text(R.id.prox_rssivalue_textview));
        assertEquals("Near", text(R.id.prox_distancedescript_textview));
        // The display is checked only after three readings at the new level: 56 and Middle after
        // three at -100, then 24 and Far after three at -110.
        for (int i = 0; i < 3; i++) {
            session.tag.signal(-100);
        }
        assertEquals("56", text(R.id.prox_rssivalue_textview));
        assertEquals("Middle", text(R.id.prox_distancedescript_textview));
        for (int i = 0; i < 3; i++) {
            session.tag.signal(-110);
        }
        assertEquals("24", text(R.id.prox_rssivalue_textview));
        assertEquals("Far", text(R.id.prox_distancedescript_textview));
    }

    @Test
    public void devicesButtonOpensTheMenuAndATapOnTheContentsEdgeClosesIt() {
        SlidingMenu menu = session.main.get().getSlidingMenu();
        session.main.get().findViewById(R.id.prox_backdevicelist_button).performClick();
        Phone.idle(100);
        assertTrue(menu.isMenuShowing());
        assertEquals(View.VISIBLE, session.main.get().findViewById(R.id.features_listview).getVisibility());
        assertEquals(View.GONE, session.main.get().findViewById(R.id.features_nodevice).getVisibility());

        // A tap ten pixels in from the menu's right edge at y 100, with down and up at the same
        // instant; the menu's own touch handling has to close it.
        long now = SystemClock.uptimeMillis();
        float edge = menu.getWidth() - 10;
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, edge, 100, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, edge, 100, 0));
        assertFalse(menu.isMenuShowing());
        // Closing the menu leaves the connection text as it was.
        assertEquals("Connected", text(R.id.prox_connectiondescript_textview));
    }

    @Test
    public void findButtonRingsTheTagAndBlinksUntilPressedAgain() {
        View find = session.main.get().findViewById(R.id.prox_find_button);
        View blinking = session.main.get().findViewById(R.id.prox_find_layout);

        // Each press toggles. The first writes 0x01 and starts an animation on the find layout,
        // and the second writes 0x00 and clears it.
        find.performClick();
        Phone.idle(100);
        assertEquals(0x01, session.tag.alertLevel());
        assertNotNull(blinking.getAnimation());
        find.performClick();
        Phone.idle(100);
        assertEquals(0x00, session.tag.alertLevel());
        assertNull(blinking.getAnimation());

        // with the disconnect notification on, the tag keeps it while it rings
        BleSettingsRecordData settings = Phone.readSettings(ADDRESS);
        settings.setRtrivrNotification(true);
        // Slot 0 holds the only saved tag. The service takes the changed setting directly, without
        // a restart.
        session.service.get().setSettingsValue(0, settings);
        // No idle is needed here, because alertLevel reads the characteristic's current value
        // rather than waiting for the reported write.
        find.performClick();
        assertEquals(0x81, session.tag.alertLevel());
        find.performClick();
        assertEquals(0x80, session.tag.alertLevel());

        // a find-button notice for a slot that holds no tag changes nothing
        LocalBroadcastManager.getInstance(Phone.app()).sendBroadcast(new Intent(Constant.BROADCAST_FINDBUTTON_STATE)
                .putExtra(Constant.EXTRA_DEVICE_OBJECT, 4));
        // The notice went through the LocalBroadcastManager that setUp reset, so only this test's
        // receivers get it.
        Phone.idle(100);
        assertNull(blinking.getAnimation());
    }

    @Test
    public void aTagCanBeRemovedFromTheListWhileBluetoothIsOff() {
        // Bluetooth is switched off between pause and resume, so the screen resumes with it off.
        session.main.pause();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        session.main.resume();
        // Removes the first and only tag. The idle lets the list refresh before its count is read.
        session.main.get().onRemoveItem(0);
        Phone.idle(100);

        assertEquals(0, ((ListView) session.main.get().findViewById(R.id.features_listview)).getCount());
    }
}
