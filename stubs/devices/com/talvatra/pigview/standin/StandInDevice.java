// Stand-in for a field device (not real hardware): a Bluetooth LE peripheral played through
// Robolectric's Bluetooth shadows, with the MLDP service that BluetoothService expects.
package com.talvatra.pigview.standin;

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
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Advertises a name, accepts the app's two GATT connections (incoming first, then outgoing),
 * collects the slices the app writes into frames (sync word, U16BE total length) and sends
 * notifications back on the incoming connection, in 20-byte slices, from the main looper.
 */
public abstract class StandInDevice {
    static final UUID SERVICE = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    static final UUID CHAR = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final BluetoothDevice device;
    /** Every frame the app sent, whole, in order. */
    public final List<byte[]> received = new ArrayList<>();
    protected final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private final int sync;
    private BluetoothGatt in;

    protected StandInDevice(String name, String address, int sync) {
        this.name = name;
        this.sync = sync;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** Reports this device to every scan the app is running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
            cb.onLeScan(device, -50, new byte[0]);
    }

    public boolean connected() {
        return in != null && !shadowOf(in).isClosed();
    }

    /** Connected, and the app has discovered the service on the incoming connection. */
    public boolean discovered() {
        return connected() && in.getService(SERVICE) != null;
    }

    private void onNewGatt(BluetoothGatt gatt) {
        BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CHAR,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(c);
        ShadowBluetoothGatt sg = shadowOf(gatt);
        sg.addDiscoverableService(s);
        final BluetoothGattCallback app = sg.getGattCallback();
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) { app.onCharacteristicChanged(g, ch); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                final byte[] slice = ch.getValue().clone();
                // the app writes from its send timer; the device answers later, on the main looper
                main.post(() -> onSlice(slice));
                app.onCharacteristicWrite(g, ch, status);
            }
        });
        if (in == null) {
            in = gatt;
        } else {
            // both connections exist once Connect has returned: let them come up
            main.post(() -> shadowOf(device).simulateGattConnectionChange(0, 2));
        }
    }

    private void onSlice(byte[] slice) {
        rx.write(slice, 0, slice.length);
        byte[] b = rx.toByteArray();
        int p = 0;
        while (b.length - p >= 4) {
            if (((b[p] & 0xFF) << 8 | (b[p + 1] & 0xFF)) != sync) { p++; continue; }
            int len = (b[p + 2] & 0xFF) << 8 | (b[p + 3] & 0xFF);
            if (len < 6) { p++; continue; }
            if (b.length - p < len) break;
            byte[] frame = new byte[len];
            System.arraycopy(b, p, frame, 0, len);
            p += len;
            received.add(frame);
            onFrame((frame[4] & 0xFF) << 8 | (frame[5] & 0xFF), frame);
        }
        rx.reset();
        rx.write(b, p, b.length - p);
    }

    /** Called on the main looper for each whole frame the app sent. */
    protected abstract void onFrame(int id, byte[] frame);

    /** Sends bytes to the app as notifications on the incoming connection. */
    public void notifyApp(byte[] data) {
        if (!connected()) return;
        BluetoothGattCharacteristic c = in.getService(SERVICE).getCharacteristic(CHAR);
        for (int p = 0; p < data.length; p += 20) {
            byte[] part = new byte[Math.min(20, data.length - p)];
            System.arraycopy(data, p, part, 0, part.length);
            c.setValue(part);
            shadowOf(in).getGattCallback().onCharacteristicChanged(in, c);
        }
    }

    /** Sends a reply later, never from inside the app's own call. */
    protected void reply(byte[] data) {
        main.post(() -> notifyApp(data));
    }

    /** The ids of the frames received so far. */
    public List<Integer> receivedIds() {
        List<Integer> ids = new ArrayList<>();
        for (byte[] f : received) ids.add((f[4] & 0xFF) << 8 | (f[5] & 0xFF));
        return ids;
    }
}
