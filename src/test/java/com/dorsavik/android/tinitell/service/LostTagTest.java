/*
 * Drives the tag-loss path end to end under Robolectric. Before each test a Session is built with
 * the disconnect notification on, and after each test its service is destroyed. The test drops the
 * tag and feeds in a location. It then reads the same loss back from three places: the lost-record
 * database, the marker on the main activity's map, and a freshly created service. The
 * PhoneGeocoder shadow, registered through @Config, resolves every point to one fixed street, so
 * the stored address can be compared as an exact string.
 */
package com.dorsavik.android.tinitell.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.widget.TextView;

import com.dorsavik.android.tinitell.Phone;
import com.dorsavik.android.tinitell.Phone.Session;
import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.database.LostRecordDBManager;
import com.dorsavik.android.tinitell.database.LostRecordData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LostTagTest.PhoneGeocoder.class)
public class LostTagTest {
    private static final String ADDRESS = "C0:11:22:33:44:03";

    /** The phone's geocoder: every point is on the same street. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Makes Geocoder.isPresent() true for every test in this class.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and maxResults and always returns one US address, with feature
         * name 12 and thoroughfare Harbour Street; every expected address string below is built
         * from these two parts.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setFeatureName("12");
            address.setThoroughfare("Harbour Street");
            return Collections.singletonList(address);
        }
    }

    private Session session;

    @Before
    public void connectATagThatWarnsOnDisconnect() {
        session = new Session(ADDRESS, "Keys", settings -> settings.setRtrivrNotification(true));
    }

    @After
    public void tearDown() {
        session.service.destroy();
    }

    @Test
    public void droppedTagRaisesTheAlarmRecordsThePlaceAndIsReconnected() throws InterruptedException {
        session.tag.drop();
        assertTrue(session.service.get().isAlarmFlag(ADDRESS));

        Thread.sleep(300);
        Phone.simulateLocation(59.9, 10.7);
        GoogleMap map = ((SupportMapFragment) session.main.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // Polls until the map holds a marker; getMarkers returns a fresh copy on each call, so
        // every poll sees the current list.
        Phone.waitFor(() -> !map.getMarkers().isEmpty());

        // This opens its own database handle and closes it before any assertion runs, so the
        // handle is not left open when a check fails.
        LostRecordDBManager records = new LostRecordDBManager(Phone.app());
        List<LostRecordData> lost = records.findAll(ADDRESS);
        records.closeDB();
        assertEquals(1, lost.size());
        assertEquals(59.9, lost.get(0).getLatitude(), 1e-9);
        assertEquals(10.7, lost.get(0).getLongitude(), 1e-9);
        // The expected address ends with a space after the thoroughfare, and the comparison is
        // exact, so that trailing space is part of the contract.
        assertEquals("12 Harbour Street ", lost.get(0).getLostAddress());

        MarkerOptions marker = map.getMarkers().get(0);
        assertEquals(59.9, marker.getPosition().latitude, 1e-9);
        // The title is the tag's name, a space, the address with its own trailing space, one more
        // space and the recorded lost time, giving two spaces between Harbour Street and the time.
        assertEquals("Keys 12 Harbour Street  " + lost.get(0).getLostTime(), marker.getTitle());
        // The camera is expected to be moved onto the lost point, so its target latitude matches
        // the recorded 59.9.
        assertEquals(59.9, map.getCameraTarget().latitude, 1e-9);

        // the app seeks the tag again and connects once it answers
        Phone.idle(21000);
        session.tag.answer();
        assertEquals(4, session.service.get().getConnState(0));
        assertEquals("Connected",
                ((TextView) session.main.get().findViewById(R.id.prox_connectiondescript_textview)).getText().toString());

        // a second loss is recorded beside the first, and the service loads the latest when it starts
        session.tag.drop();
        Thread.sleep(300);
        Phone.simulateLocation(59.8, 10.6);
        // A plain non-empty check cannot tell the new marker from one left by the first loss;
        // comparing the first marker's latitude with 59.8 does.
        Phone.waitFor(() -> !map.getMarkers().isEmpty() && map.getMarkers().get(0).getPosition().latitude == 59.8);
        records = new LostRecordDBManager(Phone.app());
        lost = records.findAll(ADDRESS);
        records.closeDB();
        // findAll lists losses oldest first: index 0 is the first drop at 59.9 and index 1 the
        // second at 59.8.
        assertEquals(2, lost.size());
        assertEquals(59.9, lost.get(0).getLatitude(), 1e-9);
        assertEquals(59.8, lost.get(1).getLatitude(), 1e-9);
        // A second service built from scratch must load the saved records on create and expose the
        // latest loss, 59.8, not the first; it is destroyed right after so it does not outlive the
        // test.
        ServiceController<BleProfileService> restarted = Robolectric.buildService(BleProfileService.class).create();
        assertEquals(59.8, restarted.get().getLostAddr(0).getLatitude(), 1e-9);
        restarted.destroy();
    }
}
