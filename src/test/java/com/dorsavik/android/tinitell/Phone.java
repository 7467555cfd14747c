/*
 * Drives the app through whole-app tests. Session fixes the order: setUp resets process state, the
 * tag is stored in the databases, and the Tag is created so its interceptor wraps the app's next
 * GATT connection. Then the service is created and bound, MainActivity is set up, and Tag.answer
 * completes the connection. Tests push tag events through notify, signal and drop, and each of
 * these advances the main looper so the app's reaction has run by the time the call returns. Stack
 * moves every GATT callback onto the main looper, and Tag's Stack subclass records alert writes.
 */
package com.dorsavik.android.tinitell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.dorsavik.android.tinitell.activity.MainActivity;
import com.dorsavik.android.tinitell.database.BleConnectedRecordDBManager;
import com.dorsavik.android.tinitell.database.BleSettingsRecordDBManager;
import com.dorsavik.android.tinitell.database.BleSettingsRecordData;
import com.dorsavik.android.tinitell.domain.BleConnStateData;
import com.dorsavik.android.tinitell.service.BleProfileService;
import com.dorsavik.android.tinitell.utility.Constant;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the phone and the tags around the app under Robolectric: Bluetooth, location, the
 * ringtone, the services the app starts, and tags that answer the app's connections.
 */
public final class Phone {
    /**
     * Stored as the system ringtone by setUp and registered with ShadowMediaPlayer, so a player
     * given this URI can be prepared.
     */
    public static final String RINGTONE = "content://media/internal/audio/media/7";
    /**
     * This is the client characteristic configuration descriptor. Every characteristic built here
     * carries it, so the app can write it to enable notifications.
     */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh start of the app, with Bluetooth and location on and a default ringtone that plays. */
    public static void setUp() {
        // The support library keeps its broadcast manager, with the receivers of earlier tests, in
        // a static field; a phone starts each run in a new process.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Setting the static field to null makes the next getInstance build a new manager with
            // no receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Sets the system ringtone, then registers both it and the default notification sound as
        // playable.
        Settings.System.putString(app().getContentResolver(), Settings.System.RINGTONE, RINGTONE);
        playable(RINGTONE);
        playable(Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        // Adds an accelerometer, so a sensor lookup for that type finds one.
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** The phone has this sound, ten minutes long, and can play it. */
    public static void playable(String uri) {
        // MediaInfo takes a duration of 600000 ms (ten minutes) and a preparation delay of 0 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(uri)),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /** Runs BleProfileService as the phone does, answering the app's binds with it. */
    public static ServiceController<BleProfileService> runService() {
        // The service is only created here; start commands reach it later through
        // deliverStartRequests.
        ServiceController<BleProfileService> controller = Robolectric.buildService(BleProfileService.class).create();
        // Every bindService for this component receives this same service's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BleProfileService.class),
                controller.get().onBind(null));
        return controller;
    }

    /** Hands the service the commands that the app sent it with startService. */
    public static void deliverStartRequests(BleProfileService service) {
        Intent intent;
        // Drains every recorded startService intent in order. Intents for other components are
        // taken off the queue but not delivered.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (BleProfileService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        // Lets the work that onStartCommand posted to the main looper run.
        idle(100);
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due in that
        // span, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for work on the app's other threads, letting the main thread run meanwhile. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times with 50 ms apart, about five seconds in all, and then returns
        // without failing. The caller must check the condition again itself.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs the tasks already due on the main looper, so background threads that post back
            // to it can finish.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stores a tag as a finished pairing does: its device record and default settings. */
    public static BleSettingsRecordData saveTag(String address, String name) {
        BleConnectedRecordDBManager devices = new BleConnectedRecordDBManager(app());
        devices.saveNewRtrivr(new BleConnStateData(address, name), name);
        devices.closeDB();
        BleSettingsRecordDBManager settings = new BleSettingsRecordDBManager(app());
        // Writes the default settings row for the address, then reads it back so the caller gets
        // the values as stored.
        settings.saveNewSettings(address);
        BleSettingsRecordData data = settings.readSettingsData(address);
        settings.closeDB();
        return data;
    }

    /**
     * Overwrites the stored settings row. Session uses it to apply changes before the app starts.
     */
    public static void writeSettings(BleSettingsRecordData data) {
        BleSettingsRecordDBManager settings = new BleSettingsRecordDBManager(app());
        settings.writeSettingsData(data);
        settings.closeDB();
    }

    public static BleSettingsRecordData readSettings(String address) {
        BleSettingsRecordDBManager settings = new BleSettingsRecordDBManager(app());
        BleSettingsRecordData data = settings.readSettingsData(address);
        settings.closeDB();
        return data;
    }

    public static void simulateLocation(double latitude, double longitude) {
        // Builds a network-provider fix stamped with the current time and delivers it to the
        // listeners registered with the shadow location manager.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * The phone's Bluetooth stack: it answers the app's GATT calls later on the main thread, not
     * inside the call as Robolectric's shadow does, and not at all once the app closed the
     * connection.
     */
    public static class Stack extends BluetoothGattCallback {
        /**
         * The callback the app passed when connecting; every event is forwarded to it.
         */
        private final BluetoothGattCallback app;
        /**
         * Posted callbacks run only when a test idles or advances the main looper.
         */
        private final Handler main = new Handler(Looper.getMainLooper());

        public Stack(BluetoothGattCallback app) {
            this.app = app;
        }

        /**
         * The closed check happens when the task runs, not when it is posted, so an event queued
         * before close is also dropped.
         */
        private void deliver(BluetoothGatt gatt, Runnable callback) {
            main.post(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    callback.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            deliver(gatt, () -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            deliver(gatt, () -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // written runs at once, before the app's callback is queued, so writes are recorded in
            // order even when the connection closes before delivery.
            written(c);
            deliver(gatt, () -> app.onCharacteristicWrite(gatt, c, status));
        }

        /** A write reached the remote device. */
        protected void written(BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            deliver(gatt, () -> app.onCharacteristicChanged(gatt, c));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            deliver(gatt, () -> app.onDescriptorWrite(gatt, d, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            deliver(gatt, () -> app.onReadRemoteRssi(gatt, rssi, status));
        }
    }

    /** A saved tag, the service running, the main screen showing, and the tag connected. */
    public static final class Session {
        public final Tag tag;
        public final ServiceController<BleProfileService> service;
        public final ActivityController<MainActivity> main;

        /** settings: changes to the tag's stored settings before the app starts, or null. */
        public Session(String address, String name, Consumer<BleSettingsRecordData> settings) {
            // The tag is saved and the Tag created before the service and screen start, so the
            // interceptor is in place for the connection the app opens. answer needs that
            // connection to exist.
            setUp();
            BleSettingsRecordData stored = saveTag(address, name);
            if (settings != null) {
                settings.accept(stored);
                writeSettings(stored);
            }
            tag = new Tag(address, name);
            service = runService();
            main = Robolectric.buildActivity(MainActivity.class).setup();
            // Lets the start-up work posted by the service and the main screen run before the tag
            // answers.
            idle(100);
            tag.answer();
        }
    }

    /** A tag: its GATT services, and the app's connections to it. */
    public static final class Tag {
        public final String address;
        public final BluetoothDevice device;
        public final BluetoothGattCharacteristic product;
        public final BluetoothGattCharacteristic battery;
        public final BluetoothGattCharacteristic alert;
        public final BluetoothGattCharacteristic settings;
        public final BluetoothGattCharacteristic version;
        /** Every alert level the app wrote to the tag, in order. */
        public final List<Integer> alertWrites = new ArrayList<Integer>();
        /**
         * Holds one primary service per characteristic; answer makes each one discoverable on the
         * latest connection.
         */
        private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();

        public Tag(String address, String name) {
            this.address = address;
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            shadowOf(device).setName(name);
            // Every connection the app opens to this device gets its callback wrapped in a Stack.
            // The override records the alert level whenever the alert characteristic's write is
            // reported.
            shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).setGattCallback(
                    new Stack(shadowOf(gatt).getGattCallback()) {
                        @Override
                        protected void written(BluetoothGattCharacteristic characteristic) {
                            // This is an identity comparison, so only the exact object this Tag
                            // built counts.
                            if (characteristic == alert) {
                                // Reads the alert characteristic's current value at the moment the
                                // write is reported.
                                alertWrites.add(alertLevel());
                            }
                        }
                    }));
            // Builds the five characteristics, each with its own primary service, added to
            // services in this order.
            product = characteristic(Constant.PRODUCT_TYPE_SERVICE_UUID, Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE);
            battery = characteristic(Constant.BATTERY_SERVICE_UUID, Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            alert = characteristic(Constant.IMMEDIATE_ALERT_SERVICE_UUID, Constant.ALERT_LEVEL_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
            settings = characteristic(Constant.RTRIVR_SETTINGS_SERVICE_UUID,
                    Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            version = characteristic(Constant.VERSION_SERVICE_UUID, Constant.VERSION_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        }

        /**
         * Creates a write-permission characteristic with a client config descriptor, attaches it
         * to service and returns that same object. Later setValue calls on it are therefore what
         * the service holds.
         */
        public static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid,
                int properties) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            return characteristic;
        }

        private BluetoothGattCharacteristic characteristic(UUID service, UUID uuid, int properties) {
            BluetoothGattService gattService = new BluetoothGattService(service,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.add(gattService);
            return characteristic(gattService, uuid, properties);
        }

        /** The app's latest connection to this tag. */
        public BluetoothGatt gatt() {
            // The latest connection is the last one in the shadow's list. The result is null when
            // the app has opened none.
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
        }

        /**
         * The tag answers the app's latest connection and the app finishes setting it up,
         * including the connection notice that it gives on a thread of its own.
         */
        public void answer() {
            // Takes a snapshot of the live threads first, so threads the app starts while
            // connecting can be told apart afterwards.
            Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
            ShadowBluetoothGatt gatt = shadowOf(gatt());
            for (BluetoothGattService service : services) {
                // Services become discoverable before the connection is reported, so a discovery
                // started from the connection callback finds them.
                gatt.addDiscoverableService(service);
            }
            // notifyConnection calls the Stack, which posts to the main looper. idle(3000) runs
            // that event and the app's follow-up GATT steps, which Stack also posts.
            gatt.notifyConnection(address);
            idle(3000);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only new threads with the default Thread-N name are awaited. Each join waits at
                // most two seconds, so a stuck thread delays the test but cannot hang it.
                if (!before.contains(thread) && thread.getName().matches("Thread-\\d+")) {
                    try {
                        thread.join(2000);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            // Runs whatever those threads posted back to the main looper.
            idle(10);
        }

        public void notify(BluetoothGattCharacteristic characteristic, int value) {
            // The value is stored as one unsigned byte at offset 0. The event goes through the
            // Stack, so the app sees it only during the idle below.
            characteristic.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), characteristic);
            idle(100);
        }

        /** The phone's Bluetooth reports the signal strength the app asked for. */
        public void signal(int rssi) {
            // This also passes through the Stack, so idle(10) is what delivers it to the app.
            shadowOf(gatt()).getGattCallback().onReadRemoteRssi(gatt(), rssi, BluetoothGatt.GATT_SUCCESS);
            idle(10);
        }

        /** The tag goes out of reach. */
        public void drop() {
            // The shadow reports the disconnection to the wrapped callback, and the app's handling
            // runs during idle(100).
            shadowOf(gatt()).notifyDisconnection(address);
            idle(100);
        }

        /** The last byte the app wrote to the tag's immediate alert level. */
        public int alertLevel() {
            // Returns the value the characteristic holds now. alertWrites holds the value captured
            // at each reported write.
            return alert.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        }
    }
}
