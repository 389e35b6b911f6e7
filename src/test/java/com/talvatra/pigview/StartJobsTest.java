package com.talvatra.pigview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.app.Notification;
import com.talvatra.pigview.device_ui.ApexAgmActivityMain;
import com.talvatra.pigview.device_ui.EmrxActivityMain;
import com.talvatra.pigview.device_ui.EmtxActivityMain;
import com.talvatra.pigview.device_ui.S3000ActivityMain;
import com.talvatra.pigview.standin.AgmDevice;
import com.talvatra.pigview.standin.EmrxDevice;
import com.talvatra.pigview.standin.EmtxDevice;
import com.talvatra.pigview.standin.S3000Device;
import com.talvatra.pigview.standin.StandInDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /** A device that connects and never speaks. */
    static class Quiet extends StandInDevice {
        Quiet(String name, String addr) { super(name, addr, 0xBD33); }
        /**
         * Ignores every frame, so the app never gets a reply; disconnectFromTheMenuClosesTheScreen
         * relies on this to see the screen stay on Synchronizing.
         */
        @Override protected void onFrame(int id, byte[] frame) { }
    }

    private StateService service(Host h) {
        return h.service();
    }

    @Test public void launchOpensTheDeviceListAndScans() {
        Host h = new Host();
        h.start();
        assertTrue(h.top() instanceof DeviceListActivity);
        assertEquals(StateService.State.SCANNING, service(h).GetState());
        assertTrue(h.texts().contains("Scanning for devices..."));
    }

    @Test public void foundDevicesShowAsRowsTypedByName() {
        Host h = new Host();
        h.start();
        new Quiet("EMA001", "00:11:22:33:44:01").advertise();
        new Quiet("T5H001", "00:11:22:33:44:02").advertise();
        new Quiet("SIG001", "00:11:22:33:44:03").advertise();
        new Quiet("AGM001", "00:11:22:33:44:04").advertise();
        new Quiet("EMA001X", "00:11:22:33:44:05").advertise();
        new Quiet("EMA001", "00:11:22:33:44:01").advertise();
        h.run(100);
        // Six advertisements give four entries: the repeated EMA001 at the same address counts
        // once and EMA001X gets no entry, while each listed name shows its device type on its row.
        assertEquals(4, service(h).DeviceList().size());
        assertTrue(Host.texts(h.row(R.id.device_list_recycler_view, "EMA001")).containsAll(
                java.util.Arrays.asList("Trident 540", "00:11:22:33:44:01")));
        assertTrue(Host.texts(h.row(R.id.device_list_recycler_view, "T5H001")).contains("Trident 500"));
        assertTrue(Host.texts(h.row(R.id.device_list_recycler_view, "SIG001")).contains("S3000"));
        assertTrue(Host.texts(h.row(R.id.device_list_recycler_view, "AGM001")).contains("Apex AGM"));
    }

    @Test public void scanStopClearAndThePermissionAnswer() {
        Host h = new Host();
        h.start();
        ShadowActivity list = shadowOf(h.top());
        new Quiet("EMA001", "00:11:22:33:44:01").advertise();
        h.run(50);
        // Stop returns the service to READY and removes the scanning text; Clear then empties the
        // list.
        list.clickMenuItem(R.id.action_stop);
        h.run(50);
        assertEquals(StateService.State.READY, service(h).GetState());
        assertFalse(h.texts().contains("Scanning for devices..."));
        list.clickMenuItem(R.id.action_clear);
        h.run(50);
        assertTrue(service(h).DeviceList().isEmpty());

        // without the location permission the scan asks for it; a grant restarts, a denial stops
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the permission denied, Scan still moves the service to SCANNING and the activity
        // requests coarse location; the request is kept so its code can be answered below.
        list.clickMenuItem(R.id.action_scan);
        h.run(50);
        ShadowActivity.PermissionsRequest ask = list.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ask.requestedPermissions);
        assertEquals(StateService.State.SCANNING, service(h).GetState());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Delivers a grant through the activity's result callback with the saved request code; the
        // scan goes on, and a device advertised afterwards is listed as the only entry because
        // Clear emptied the list.
        h.top().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        h.run(50);
        assertEquals(StateService.State.SCANNING, service(h).GetState());
        new Quiet("SIG001", "00:11:22:33:44:03").advertise();
        h.run(50);
        assertEquals(1, service(h).DeviceList().size());
        // The same request answered with a denial stops the scan.
        h.top().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        h.run(50);
        assertEquals(StateService.State.READY, service(h).GetState());
    }

    @Test public void connectingOpensEachKindsMainScreenConnected() {
        Host h = new Host();
        h.start();
        // Devices and screens are paired by index, so both arrays must keep the same order.
        StandInDevice[] devices = {new EmtxDevice("EMA001", "00:11:22:33:44:01"), new EmrxDevice("T5H001", "00:11:22:33:44:02"),
                new S3000Device("SIG001", "00:11:22:33:44:03"), new AgmDevice("AGM001", "00:11:22:33:44:04")};
        Class<?>[] screens = {EmtxActivityMain.class, EmrxActivityMain.class, S3000ActivityMain.class, ApexAgmActivityMain.class};
        for (int i = 0; i < devices.length; i++) {
            StandInDevice d = devices[i];
            Class<?> screen = screens[i];
            d.advertise();
            h.run(50);
            h.tapRow(R.id.device_list_recycler_view, d.name);
            // Waits, with 15000 as the limit, until this kind's own main screen is on top and
            // shows Connected.
            h.until(15000, () -> screen.isInstance(h.top()) && h.texts().contains("Connected"));
            assertTrue(h.texts().contains(d.name));
            Notification n = shadowOf(h.service()).getLastForegroundNotification();
            assertEquals("PigView - Connected", shadowOf(n).getContentTitle());
            // a while on the screen, then Back leaves the device; the list scans again on Scan
            h.run(1000);
            h.back();
            h.run(100);
            assertTrue(h.top() instanceof DeviceListActivity);
            assertFalse(d.connected());
            // Back both returns to the list and ends the link, announced by a toast.
            assertEquals("PigView: Device disconnected", ShadowToast.getTextOfLatestToast());
            // Scan is clicked again so the next device's advertisement is found in the following
            // pass.
            shadowOf(h.top()).clickMenuItem(R.id.action_scan);
            h.run(50);
        }
    }

    @Test public void disconnectFromTheMenuClosesTheScreen() {
        Host h = new Host();
        h.start();
        Quiet d = new Quiet("T5H001", "00:11:22:33:44:02");
        d.advertise();
        h.run(50);
        h.tapRow(R.id.device_list_recycler_view, "T5H001");
        h.until(3000, () -> h.top() instanceof EmrxActivityMain && d.connected());
        assertTrue(h.texts().contains("Synchronizing..."));
        shadowOf(h.top()).clickMenuItem(R.id.action_disconnect);
        h.run(100);
        // The menu's disconnect uses its own toast text, unlike the one after Back.
        assertEquals("Device Disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(h.stackNames(), h.top() instanceof DeviceListActivity);
        assertFalse(d.connected());
    }

    @Test public void aboutShowsNameAndVersion() {
        Host h = new Host();
        h.start();
        shadowOf(h.top()).clickMenuItem(R.id.action_about);
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Only the start of the message is fixed: the name, then the version on the next line.
        assertTrue(msg.startsWith("PigView Mobile\nVersion: 2.23\n"));
    }

    @Test public void bluetoothOffAsksToTurnItOnAndTheScanResumes() {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        Host h = new Host();
        // The adapter is off before start, so starting asks to enable Bluetooth through an
        // implicit intent and registers no LE scan.
        shadowOf(a).setState(BluetoothAdapter.STATE_OFF);
        h.start();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, h.implicit.get(0).getAction());
        assertTrue(shadowOf(a).getLeScanCallbacks().isEmpty());
        turn(a, BluetoothAdapter.STATE_ON);
        h.run(50);
        assertEquals(1, shadowOf(a).getLeScanCallbacks().size());
        // turned off while scanning: the scan stops, and resumes when it comes back on
        turn(a, BluetoothAdapter.STATE_OFF);
        h.run(50);
        assertTrue(shadowOf(a).getLeScanCallbacks().isEmpty());
        turn(a, BluetoothAdapter.STATE_ON);
        h.run(50);
        assertEquals(1, shadowOf(a).getLeScanCallbacks().size());
        assertEquals(StateService.State.SCANNING, service(h).GetState());
    }

    /**
     * Sets the shadow adapter's state and also sends the state-change broadcast carrying it, so a
     * query of the adapter and any receiver of the broadcast agree.
     */
    private static void turn(BluetoothAdapter a, int state) {
        shadowOf(a).setState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
}
