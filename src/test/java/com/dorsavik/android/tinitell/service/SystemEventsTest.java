/*
 * Tests how the service reacts to system broadcasts: Bluetooth turning on or off, Wi-Fi connecting
 * or dropping, and shutdown. Most tests set up a connected tag and the main screen through
 * connectWithTheMainScreen, which stores the service and tag in fields so tearDown can destroy the
 * service; the Bluetooth-on test builds these itself. systemSends sends a broadcast, runs the
 * looper for 10 ms and hands the queued start requests to the running service. Each check after it
 * therefore sees the service's reaction.
 */
package com.dorsavik.android.tinitell.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.dorsavik.android.tinitell.Phone;
import com.dorsavik.android.tinitell.Phone.Session;
import com.dorsavik.android.tinitell.Phone.Tag;
import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.activity.MainActivity;
import com.dorsavik.android.tinitell.database.LostRecordDBManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    private static final String ADDRESS = "C0:11:22:33:44:81";
    /** Flags and the 16-bit services 0xF000 and 0xF002. */
    private static final byte[] ADVERTISEMENT = {2, 0x01, 0x06, 5, 0x03, 0x00, (byte) 0xF0, 0x02, (byte) 0xF0};

    /**
     * Every test must set this, through connectWithTheMainScreen or directly, because tearDown
     * destroys it unconditionally.
     */
    private ServiceController<BleProfileService> service;
    private Tag tag;

    @After
    public void tearDown() {
        service.destroy();
    }

    /** The phone sends a system broadcast; the service gets the commands the app sends it. */
    private void systemSends(Intent broadcast) {
        Phone.app().sendBroadcast(broadcast);
        Phone.idle(10);
        Phone.deliverStartRequests(service.get());
    }

    /** A connected tag with the disconnect notification on and the Wi-Fi network Home as quiet zone. */
    private MainActivity connectWithTheMainScreen() {
        Session session = new Session(ADDRESS, "ORBIT", settings -> {
            settings.setRtrivrNotification(true);
            // The quiet zone is stored with its quotes, while the Wi-Fi test gives the shadow
            // WifiManager the bare bytes of Home.
            settings.setSafezoon_wifi("\"Home\"");
        });
        service = session.service;
        tag = session.tag;
        return session.main.get();
    }

    @Test
    public void bluetoothTurningOnReconnectsTheSavedTag() {
        // The scene is built by hand rather than through a Session: Bluetooth is off before the
        // service starts, so the saved tag gets no GATT connection, as the assertNull confirms.
        Phone.setUp();
        Phone.saveTag(ADDRESS, "ORBIT");
        tag = new Tag(ADDRESS, "ORBIT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        service = Phone.runService();
        assertNull(tag.gatt());

        shadowOf(adapter).setEnabled(true);
        // The scan result, with the advertisement and an RSSI of -60, is queued before the
        // STATE_ON broadcast, so a scan started in reaction to it can find the tag; answer() then
        // completes the connection.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(tag.device, ScanRecord.parseFromBytes(ADVERTISEMENT), -60, 0));
        systemSends(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        tag.answer();
        assertEquals(4, service.get().getConnState(0));
    }

    @Test
    public void bluetoothTurningOffRecordsWhereTheTagWasAndResetsTheScreen() throws InterruptedException {
        MainActivity main = connectWithTheMainScreen();
        tag.signal(-55);
        TextView signal = main.findViewById(R.id.prox_rssivalue_textview);
        // An RSSI of -55 shows as 95, which gives the label a real value that the Bluetooth-off
        // step must reset to --.
        assertEquals("95", signal.getText().toString());

        systemSends(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals("--", signal.getText().toString());
        Thread.sleep(300);
        Phone.simulateLocation(59.9, 10.7);
        LostRecordDBManager records = new LostRecordDBManager(Phone.app());
        // Each poll runs a new findAll on the same open handle until the loss recorded at the
        // simulated fix appears.
        Phone.waitFor(() -> !records.findAll(ADDRESS).isEmpty());
        assertEquals(59.9, records.findAll(ADDRESS).get(0).getLatitude(), 1e-9);
        records.closeDB();
    }

    @Test
    public void wifiConnectingOrDroppingOpensOrClosesTheQuietZone() {
        connectWithTheMainScreen();
        WifiManager wifi = (WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE);
        // The network name exists only here, in the connection info; the NetworkInfo broadcasts
        // below carry no SSID.
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder()
                .setSsid("Home".getBytes(StandardCharsets.UTF_8)).build());

        // The write list is cleared first, so only the writes caused by this broadcast are
        // compared.
        tag.alertWrites.clear();
        systemSends(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED)));
        // 3 s of looper time lets delayed writes run before the list is checked.
        Phone.idle(3000);
        // Joining Home must produce exactly 0x20 then 0x00, in that order; leaving it must produce
        // 0x21 then 0x80.
        assertEquals(Arrays.asList(0x20, 0x00), tag.alertWrites);

        tag.alertWrites.clear();
        systemSends(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, false, NetworkInfo.State.DISCONNECTED)));
        Phone.idle(3000);
        assertEquals(Arrays.asList(0x21, 0x80), tag.alertWrites);
    }

    @Test
    public void shutdownDisconnectsEveryTag() {
        connectWithTheMainScreen();
        systemSends(new Intent(Intent.ACTION_SHUTDOWN));
        // After ACTION_SHUTDOWN the first slot's state is expected to be 2, and the tag's GATT
        // shadow must report closed.
        assertEquals(2, service.get().getConnState(0));
        assertTrue(shadowOf(tag.gatt()).isClosed());
    }
}
