/*
 * Plays a tag's bootloader behind a Robolectric Bluetooth device. It takes over the GATT
 * connection the app opens and forwards every stack callback to the app's own callback on the main
 * looper. It also answers the app's control-point and packet writes. Image bytes after the first
 * packet write are collected in received, so tests can compare them with the expected image. The
 * app must connect before answer is called, because the interceptor is what sets gatt and app.
 */
package com.dorsavik.android.tinitell.dfu;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.dorsavik.android.tinitell.Phone;
import com.dorsavik.android.tinitell.Phone.Tag;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * A tag's bootloader, played for the firmware upload: it answers the legacy DFU protocol on its
 * control point and keeps every byte of the image it receives. It answers later on the main
 * thread, as a phone's Bluetooth stack does.
 */
final class Bootloader extends BluetoothGattCallback {
    private static final UUID SERVICE = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");

    final String address;
    /**
     * Holds the image bytes in arrival order; the first packet write, which carries the size, is
     * not included.
     */
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** Drops the link after this many image packets; -1 never. */
    int dropAfterPackets = -1;

    private final BluetoothGattService service = new BluetoothGattService(SERVICE,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic controlPoint = Tag.characteristic(service,
            UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123"),
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic packet = Tag.characteristic(service,
            UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123"),
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    /**
     * Stays -1 until the first packet write arrives, which tells that write apart from the image
     * packets that follow.
     */
    private int imageSize = -1;
    /**
     * Number of packets between progress notifications, set by a control-point write starting with
     * 0x08.
     */
    private int receiptInterval;
    private int packets;

    Bootloader(String address) {
        this.address = address;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The interceptor runs when the app connects: it keeps the connection, remembers the app's
        // callback, puts this object in its place, and offers the service so discovery finds it.
        shadowOf(device).setGattConnectionInterceptor(connection -> {
            gatt = connection;
            app = shadowOf(connection).getGattCallback();
            shadowOf(connection).setGattCallback(this);
            shadowOf(connection).addDiscoverableService(service);
        });
    }

    /** The bootloader answers the app's connection; the upload runs to its end. */
    void answer() {
        // Reports the link as up, then runs the main looper for 1000 ms so the whole chain of
        // posted callbacks completes.
        shadowOf(gatt).notifyConnection(address);
        Phone.idle(1000);
    }

    private void post(Runnable callback) {
        // Callbacks pass through the main looper in posting order and are dropped once the app has
        // closed the connection, so nothing reaches the app after close.
        main.post(() -> {
            if (!shadowOf(gatt).isClosed()) {
                callback.run();
            }
        });
    }

    private void notifyControlPoint(byte... value) {
        post(() -> {
            // The value is set inside the posted task so it is current when the app reads the
            // characteristic.
            controlPoint.setValue(value);
            app.onCharacteristicChanged(gatt, controlPoint);
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        post(() -> app.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        post(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        post(() -> app.onDescriptorWrite(g, descriptor, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
        // The bytes are copied now because the characteristic's value may change before the posted
        // callback runs; the write callback is posted before any notification, so the app always
        // sees its write acknowledged first.
        byte[] value = written.getValue().clone();
        post(() -> app.onCharacteristicWrite(g, written, status));
        if (written == controlPoint) {
            if (value[0] == 0x08) {
                // Two bytes, low byte first: 0x0A, 0x00 gives an interval of 10 packets.
                receiptInterval = (value[1] & 0xFF) | (value[2] & 0xFF) << 8;
            } else if (value[0] == 0x04) {
                notifyControlPoint((byte) 0x10, (byte) 0x04, (byte) 0x01);
            }
        } else if (imageSize < 0) {
            // The size is a little-endian 32-bit value at offset 8; the bytes 0x2C, 0x01, 0x00,
            // 0x00 give 300.
            imageSize = uint32(value, 8);
            notifyControlPoint((byte) 0x10, (byte) 0x01, (byte) 0x01);
        } else {
            received.write(value, 0, value.length);
            packets++;
            // At the drop packet the link goes down and nothing else is answered; -1 never
            // matches, since packets is at least 1 here.
            if (packets == dropAfterPackets) {
                post(() -> shadowOf(g).notifyDisconnection(address));
            } else if (received.size() == imageSize) {
                notifyControlPoint((byte) 0x10, (byte) 0x03, (byte) 0x01);
            } else if (packets % receiptInterval == 0) {
                // The receipt carries the number of bytes received so far, low byte first.
                int n = received.size();
                notifyControlPoint((byte) 0x11, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24));
            }
        }
    }

    private static int uint32(byte[] value, int offset) {
        return (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8 | (value[offset + 2] & 0xFF) << 16
                | (value[offset + 3] & 0xFF) << 24;
    }
}
