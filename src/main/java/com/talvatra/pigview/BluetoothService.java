/*
 * Runs a bindable Android service that owns the Bluetooth Low Energy link to a device offering the
 * MLDP private service. It tracks a State value and announces each change through a local
 * broadcast. A client binds through LocalBinder and calls StartScan to receive
 * ACTION_BLE_SCAN_RESULT broadcasts, then calls StopScan and Connect with a chosen address.
 * Connect opens two GATT connections to the same device: m_bt_gatt receives notifications that are
 * rebroadcast as ACTION_MLDP_DATA_RX, and m_bt_gattOut carries writes. Once notifications are
 * enabled on the incoming connection, the state becomes CONNECTED and a Timer starts draining
 * m_characteristic_write_queue in writes of at most 20 bytes, with
 * m_characteristic_write_in_progress as the handshake with the write callback.
 */
package com.talvatra.pigview;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BluetoothService  extends Service
{
    private final static String TAG = "APPLOG: " + BluetoothService.class.getSimpleName();
    private final static String TAGBTSEND = "BTSENDLOG: " + BluetoothService.class.getSimpleName();
    private final static String TAG2 = "APPLOG2: " + BluetoothService.class.getSimpleName();
    private final static String TAG23 = "APPLOG3: " + BluetoothService.class.getSimpleName();

    /**
     * UNAVAILABLE means no manager or adapter was found. NEED_LOCATION_PERMISSION, BTOFF and
     * DISCONNECTED come from UpdateLocationPermission, and DISCONNECTED is the only state from
     * which StartScan and Connect go ahead. SCANNING follows a successful scan start, CONNECTING
     * follows both connectGatt calls, and CONNECTED follows the incoming notification descriptor
     * write.
     */
    public enum State{
        UNAVAILABLE,
        NEED_LOCATION_PERMISSION,
        BTOFF,
        DISCONNECTED,
        SCANNING,
        CONNECTING,
        CONNECTED
    }
    private LocalBroadcastManager m_local_broadcast = null ;
    /**
     * Carries no extras; receivers read the new value through GetState.
     */
    public static final String ACTION_STATE_CHANGED =
            "com.talvatra.pigview.BluetoothService.ACTION_STATE_CHANGED" ;
    public WifiManager wifiManager;

    public Queue<byte[]> SavedDataQ = new LinkedList<>();
    public Timer m_DatatoSendTimer = null;
    private CountDownTimer m_synch_timer = null;

    // MLDP private service and data characteristic UUIDs
    private static final UUID UUID_MLDP_PRIVATE_SERVICE = UUID.fromString
            ("00035b03-58e6-07dd-021a-08123a000300");
    private static final UUID UUID_MLDP_DATA_PRIVATE_CHAR = UUID.fromString
            ("00035b03-58e6-07dd-021a-08123a000301");

    private static final UUID UUID_CHAR_NOTIFICATION_DESCRIPTOR = UUID.fromString
            ("00002902-0000-1000-8000-00805f9b34fb");

    public static final String ACTION_BLE_SCAN_RESULT =
            "com.talvatra.pigview.ACTION_BLE_SCAN_RESULT";

    /**
     * Extras of ACTION_BLE_SCAN_RESULT; the name extra can be null for devices that report no
     * name.
     */
    public static final String INTENT_EXTRA_SERVICE_ADDRESS= "BLE_SERVICE_DEVICE_ADDRESS";
    public static final String INTENT_EXTRA_SERVICE_NAME = "BLE_SERVICE_DEVICE_NAME";

    public static final String INTENT_EXTRA_RSSI_UPDATE ="BLE_RSSI_UPDATE";

    public static final String ACTION_MLDP_DATA_RX = "com.talvatra.pigview.ACTION_MLDP_DATA_RX";
    /**
     * Extra of ACTION_MLDP_DATA_RX holding the byte array of one notification.
     */
    public static final String INTENT_EXTRA_DATA_RX ="MLDP_DATA_RX";

    /**
     * The same MLDP data characteristic, fetched once per connection; null until service discovery
     * finds it, and reset to null by Disconnect.
     */
    private BluetoothGattCharacteristic m_bt_characteristic_mldp_data;
    private BluetoothGattCharacteristic m_bt_characteristic_mldp_dataOut;

    private boolean state=false;
    private boolean WIFstate=false;
    private boolean OldWIFstate=false;
    private State m_state = State.UNAVAILABLE;

    private BluetoothManager m_bt_mngr = null;
    private BluetoothAdapter m_bt_adapter = null;
    private BluetoothDevice m_bt_device = null;
    private BluetoothGatt m_bt_gatt = null;
    /**
     * Second connection to the same device, used only for writes; callbacks tell the two apart by
     * comparing identity with these fields.
     */
    private BluetoothGatt m_bt_gattOut = null;
    /**
     * Last chunk handed to DataSendUpdateFromQ; onCharacteristicWrite compares the written value
     * against it.
     */
    private byte[] BleOutbuff;
    private byte [] olddata;
     /**
      * Volatile because it is set on the sending thread and cleared on the GATT callback thread,
      * and the spin loops in SendDataFromQ and SendData must see the change.
      */
     volatile boolean m_characteristic_write_in_progress = false;
    /**
     * A concurrent queue, because callers offer to it from their own threads while the Timer
     * thread polls it.
     */
    private final Queue<byte[]> m_characteristic_write_queue =
            new ConcurrentLinkedQueue<>();

    private BroadcastReceiver m_broadcast_rx;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "Bluetooth Service Created");
        // Must be set before any ChangeState call, since ChangeState broadcasts through it.
        m_local_broadcast = LocalBroadcastManager.getInstance(this) ;

        // set up intent broadcast receiver
        m_broadcast_rx = new BroadcastHandler() ;
        IntentFilter filter = new IntentFilter() ;
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED) ;
        // Registered before the adapter checks, so the unregister in onDestroy has a matching
        // registration even when creation returns early.
        registerReceiver(m_broadcast_rx, filter) ;
        // initialize Bluetooth adapter
        m_bt_mngr = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE) ;
        if (m_bt_mngr == null)
        {
            Log.w(TAG, "Unable to get Bluetooth Manager") ;
            // m_state starts as UNAVAILABLE, so this call broadcasts nothing; it only records the
            // outcome.
            ChangeState(State.UNAVAILABLE) ;
            return ;
        }
        m_bt_adapter = m_bt_mngr.getAdapter() ;
        if(m_bt_adapter == null)
        {
            Log.w(TAG, "Unable to get Bluetooth Adapter") ;
            ChangeState(State.UNAVAILABLE) ;
            return ;
        }

        // sets the state from the location permission and adapter status
        UpdateLocationPermission() ;

    }
    @Override
    public void onDestroy()
    {
        // Each call ends in DISCONNECTED, and ChangeState sends nothing for a repeated state, so
        // at most one broadcast results.
        StopScan() ;
        Disconnect() ;
        unregisterReceiver(m_broadcast_rx) ;
        Log.v(TAG, "Bluetooth Service Destroyed") ;
        super.onDestroy() ;
    }

    /**
     * Sets the state from the permission and the adapter: granted and disabled gives BTOFF,
     * granted and enabled gives DISCONNECTED, and not granted gives NEED_LOCATION_PERMISSION. It
     * replaces the current state outright, so a call made while SCANNING or CONNECTED, with
     * permission and Bluetooth on, reports DISCONNECTED.
     */
    public void UpdateLocationPermission()
    {
        // check for dangerous permissions
        int loc_status = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) ;

        // set state from permission check
        if (loc_status == PackageManager.PERMISSION_GRANTED)
        {
            if (m_bt_adapter.isEnabled() == false)
                ChangeState(State.BTOFF) ;
            else
                ChangeState(State.DISCONNECTED) ;
        }
        else
            ChangeState(State.NEED_LOCATION_PERMISSION) ;
    }
    // Bluetooth state change handler
    private class BroadcastHandler extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                int cur_state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                // Turning on moves out of BTOFF only; other states, such as
                // NEED_LOCATION_PERMISSION, stay as they are.
                if ((cur_state == BluetoothAdapter.STATE_ON) &&
                        (m_state == State.BTOFF))
                {    ChangeState(State.DISCONNECTED);

                }

                else if ((cur_state == BluetoothAdapter.STATE_OFF) ||
                        (cur_state == BluetoothAdapter.STATE_TURNING_OFF))
                {

                    // Disconnect sets DISCONNECTED first, so listeners can see DISCONNECTED and
                    // then BTOFF as two separate broadcasts.
                    StopScan() ;
                    Disconnect() ;
                    Log.d(TAG, "Bluetooth turned off.") ;
                    ChangeState(State.BTOFF) ;
                }
            }
        }
    }

    /**
     * Only opens the system enable prompt; the state later moves to DISCONNECTED through
     * BroadcastHandler, when STATE_ON arrives while in BTOFF.
     */
    public void RequestBtOn()
    {
        // starts intent action to turn bluetooth on (will add new window)
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE) ;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ; // allows it to launch
        startActivity(intent) ;
    }
    public class LocalBinder extends Binder
    {
        /**
         * Gives clients in the same process direct access to this service instance, so they can
         * call StartScan, Connect, SendDataToQ and the rest.
         */
        BluetoothService GetService()
        {
            return BluetoothService.this ;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder() ;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    public State GetState()
    {
        return m_state ;
    }

    /**
     * Returns early when nothing changes, so repeated calls with the same state send no duplicate
     * broadcast.
     */
    private void ChangeState(State newstate)
    {
        if (m_state == newstate)
            return ;
        m_state = newstate ;
        Intent intent = new Intent(ACTION_STATE_CHANGED) ;
        m_local_broadcast.sendBroadcast(intent) ;

        // debug
        Log.d(TAG, "Changed state: " + m_state.toString()) ;
    }

    /**
     * After the refresh, m_state can only be BTOFF, NEED_LOCATION_PERMISSION or DISCONNECTED. It
     * therefore returns false when Bluetooth is off, when the permission is missing, or when
     * startLeScan itself refuses.
     */
    public boolean StartScan()
    {
        // make sure states are updated and we have permission
        UpdateLocationPermission() ;
        if (m_state != State.DISCONNECTED)
            return false ;

        // start BLE scan
        boolean result = m_bt_adapter.startLeScan(m_scan_callback) ;
        if(result)
            ChangeState(State.SCANNING) ;
        return result ;
    }

    /**
     * Sets DISCONNECTED whatever the previous state was. Callers go through it after scanning,
     * because Connect refuses to run from SCANNING.
     */
    public void StopScan()
    {
        if (m_bt_adapter != null)
            m_bt_adapter.stopLeScan(m_scan_callback) ;
        ChangeState(State.DISCONNECTED) ;
    }

    /**
     * Broadcasts every advertisement it receives without removing duplicates, so listeners can get
     * the same address many times.
     */
    private final BluetoothAdapter.LeScanCallback m_scan_callback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            Intent intent = new Intent(ACTION_BLE_SCAN_RESULT) ;
            intent.putExtra(INTENT_EXTRA_SERVICE_ADDRESS, device.getAddress()) ;
            intent.putExtra(INTENT_EXTRA_SERVICE_NAME, device.getName()) ;
            m_local_broadcast.sendBroadcast(intent) ;
        }
    };

    /**
     * Requires DISCONNECTED, an adapter, a device for the address, and API level 23 or higher;
     * otherwise it logs and returns without changing state.
     */
    public void Connect(String address) {
        // Posted before any check, so the scan is stopped 700 ms later even when Connect returns
        // early. The Handler runs on the looper of the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                m_bt_adapter.stopLeScan(m_scan_callback);
            }
        }, 700);
        if (m_state != State.DISCONNECTED) {
            Log.e(TAG, "Tried to connect when bluetooth not ready.");
            return;
        }

        if (m_bt_adapter == null) {
            Log.e(TAG, "Tried to connect to device while adapter not available");
            return;
        }
        m_bt_device = m_bt_adapter.getRemoteDevice(address);

        if (m_bt_device == null) {
            Log.w(TAG, "Unable to connect, device not found.");
            return;
        }

        // one connection for incoming data, one for outgoing data (API 23+ only)
        if (Build.VERSION.SDK_INT < 23) {
            Log.e(TAG, "Unable to connect, API level 23 or higher is required.");
            return;
        }
        // Both connections share m_gatt_callback and use the LE transport; each one later
        // discovers services on its own.
        m_bt_gatt = m_bt_device.connectGatt(this, false, m_gatt_callback, BluetoothDevice.TRANSPORT_LE);
        m_bt_gattOut = m_bt_device.connectGatt(this, false, m_gatt_callback, BluetoothDevice.TRANSPORT_LE);
        // clear the cached GATT services through the hidden refresh() method
        try {
            // The refresh result is ignored, and any failure to find or invoke the method is
            // printed; the connection attempt continues either way.
            BluetoothGatt localBluetoothGatt = m_bt_gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        try {
            BluetoothGatt localBluetoothGatt2 = m_bt_gattOut;
            Method localMethod2 = localBluetoothGatt2.getClass().getMethod("refresh", new Class[0]);
            if (localMethod2 != null) {
                boolean bool = ((Boolean) localMethod2.invoke(localBluetoothGatt2, new Object[0])).booleanValue();
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        // Set only after both connectGatt calls. CONNECTED is reached later, in onDescriptorWrite.
        ChangeState(State.CONNECTING);

    }
    /**
     * Each part checks for null, so repeated calls are harmless. Every GATT failure path calls it,
     * so a failure on one connection closes both.
     */
    public  void Disconnect()
    {
        if(m_bt_gatt != null) {
            m_bt_gatt.close();
            m_bt_gatt = null;
            m_bt_characteristic_mldp_data = null;
        }
        if(m_bt_gattOut != null) {
            m_bt_gattOut.close();
            m_bt_gattOut = null;
            m_bt_characteristic_mldp_dataOut = null;
        }
        // Drops any messages not yet sent. Clearing the flag means a later send does not wait on a
        // write that will never be acknowledged.
        m_characteristic_write_queue.clear();
        m_characteristic_write_in_progress = false;
        if(m_DatatoSendTimer != null)
        {
            m_DatatoSendTimer.cancel();
            m_DatatoSendTimer = null;
        }
        ChangeState(State.DISCONNECTED);
    }
    /**
     * Queues a whole message, which the Timer later splits into chunks. CONNECTED depends only on
     * the incoming connection, so if the outgoing characteristic is not yet found the message is
     * logged and dropped.
     */
    public void SendDataToQ(byte[] data)
    {
        if(m_state != State.CONNECTED) {
            Log.w(TAG, "Tried to send data while not connected.");
            return;
        }
        if(m_bt_characteristic_mldp_dataOut == null)
        {
            Log.wtf(TAG, "m_bt_characteristic_mldp_dataOut is null while state is connected.");
            return;
        }

        m_characteristic_write_queue.offer(data);
    }

    /**
     * True while SendDataFromQ is draining the queue.
     */
    public boolean DataIsBeingSent=false;
    /**
     * Runs on the Timer thread every 60 ms and loops until the queue is empty. Each element is cut
     * into chunks of at most 20 bytes: a 45-byte element is sent as bytes 0 to 19, 20 to 39, then
     * 40 to 44.
     */
    public void SendDataFromQ()
    {
        DataIsBeingSent = true;
        while (true)
        {

            byte [] qdata = m_characteristic_write_queue.poll() ;

            if (qdata == null)
                break ;
            Log.w(TAG, "QData Element Length "+qdata.length);

            // send the queued element in chunks of at most 20 bytes
            int start_point=0;
            while (start_point < qdata.length)
            {
                if(qdata.length - start_point <= 20)
                {
                    BleOutbuff = Arrays.copyOfRange(qdata, start_point, qdata.length);
                    start_point=qdata.length;
                }
                else
                {
                    BleOutbuff = Arrays.copyOfRange(qdata, start_point, start_point+20);
                    start_point = start_point+20;
                }
                // If the outgoing connection or characteristic is gone, this returns without
                // setting the flag, so the wait below is skipped.
                DataSendUpdateFromQ(BleOutbuff);


                // wait for the write callback, giving up after about two seconds
                int multiplier =0;
                // Ends when onCharacteristicWrite clears the flag or after 202 sleeps of 10 ms,
                // about 2.02 s. In either case the next chunk follows.
                while (m_characteristic_write_in_progress == true)
                {
                    try {
                    Log.w(TAG, "Waiting Q for BT Data...");
                        Thread.sleep(10);
                        multiplier++;
                        if(multiplier > 201)
                        {
                            m_characteristic_write_in_progress = false;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        DataIsBeingSent = false;
    }

    /**
     * Splits cdata into 20-byte chunks and puts each chunk into the shared write queue, sending it
     * through the incoming connection. It then blocks the calling thread in one-second sleeps
     * until the write callback clears the flag. For 40 bytes, 40 is not below 20, so bytes 0 to 19
     * go first; the remaining 20 are also not below 20, so bytes 20 to 39 go next.
     */
    public void SendData(byte [] cdata)
    {
        if(m_state != State.CONNECTED) {
            Log.w(TAG, "Tried to send data while not connected.");
            return;
        }
        if(m_bt_characteristic_mldp_data == null)
        {
            Log.wtf(TAG, "m_bt_characteristic_mldp_data is null while state is connected.");
            return;
        }

        int start_point=0;
        while (start_point < cdata.length) {

            byte[] qdata;
            if (cdata.length - start_point < 20) {
                qdata = Arrays.copyOfRange(cdata, start_point, cdata.length);
                // Comes to start_point = cdata.length, which ends the loop.
                start_point = start_point + cdata.length - start_point;
            } else {
                qdata = Arrays.copyOfRange(cdata, start_point, start_point + 20);
                start_point = start_point + 20;
            }

            m_characteristic_write_queue.add(qdata);
            DataSendUpdate();
            while (m_characteristic_write_in_progress == true) {
                try {
                    Log.w(TAG, "Waiting for BT Data...");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Copies the fields to locals so that a concurrent Disconnect nulling them cannot affect the
     * check and the write that follows it.
     */
    private void DataSendUpdateFromQ(byte [] bbdata)
    {
        BluetoothGatt gattOut = m_bt_gattOut;
        BluetoothGattCharacteristic charOut = m_bt_characteristic_mldp_dataOut;
        if(gattOut == null || charOut == null)
        {
            return;
        }

        Log.v(TAG, "Length to write " + bbdata.length);

        // Set before the write, so that SendDataFromQ waits for this chunk. If writeCharacteristic
        // returns false no callback follows, and the wait ends only by its timeout.
        m_characteristic_write_in_progress = true;
        Log.v(TAG, "write from q");
        for(int i=0;i<bbdata.length;i++)
        {
            Log.w(TAG, String.format("Send BT at %d is %d", i, bbdata[i]));
        }
        charOut.setValue(bbdata);
        if (!gattOut.writeCharacteristic(charOut))
            Log.e(TAG, "Failed to write characteristic.");

    }
    /**
     * Sends one queued element through the incoming connection. It returns early while a write is
     * pending, when the queue is empty, or when there is no connection.
     */
    private void DataSendUpdate()
    {
        if(m_characteristic_write_in_progress == true)
            return ;

        if(m_characteristic_write_queue.isEmpty())
            return ; // nothing in queue yet

        if(m_bt_gatt == null)
        {
            return ;
        }

        m_characteristic_write_in_progress = true;

        Log.v(TAG, "writeCharacteristic");
        byte [] data;
        try
        {
            // Another thread can empty the queue between the isEmpty check and this call, which is
            // why the exception is caught.
            data = m_characteristic_write_queue.remove();
        }
        catch (NoSuchElementException e)
        {
            Log.v(TAG, "No Such Element Exception. Queue is Empty.");
            return;
        }
        for(int i=0;i<data.length;i++)
        {
            Log.w(TAG, String.format("Send BT at %d is %d", i, data[i]));
        }
        m_bt_characteristic_mldp_data.setValue(data);
        if (!m_bt_gatt.writeCharacteristic(m_bt_characteristic_mldp_data))
            Log.e(TAG, "Failed to write characteristic.");

    }
    private final BluetoothGattCallback m_gatt_callback = new BluetoothGattCallback()
    {
        // Handles each connection separately. On a successful connect it asks for high connection
        // priority on API 21 and later, then starts service discovery. Every other status or state
        // calls Disconnect, which closes both connections.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.w(TAG, "On Connection State Change");
            Log.w(TAG, "status = " + status);
            Log.w(TAG, "new State = " + newState);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (gatt == m_bt_gatt) {
                        if (Build.VERSION.SDK_INT >= 21) //android version 21:
                            m_bt_gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                        m_bt_gatt.discoverServices();
                    } else if (gatt == m_bt_gattOut) {
                        if (Build.VERSION.SDK_INT >= 21) //android version 21:
                            m_bt_gattOut.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                        m_bt_gattOut.discoverServices();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Disconnect();
                } else {
                    Disconnect();
                }
            } else if (status == 8 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                // status 8: connection timeout
                Log.w(TAG23, "Unexpected disconnection. 1");
                Disconnect();
            } else {
                Log.w(TAG23, "Unexpected disconnection status = " + status);
                Disconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {

            // Ignores callbacks from a connection that Disconnect has already released.
            if (gatt != m_bt_gatt && gatt != m_bt_gattOut) {
                Log.e(TAG, "onServicesDiscovered: Unexpected GATT") ;
                return;
            }

            if(status != BluetoothGatt.GATT_SUCCESS)
            {
                Log.w(TAG, "Failed service discovery with status: " + status) ;
                return ;
            }

            // the device must provide the MLDP service
            BluetoothGattService mldp_service = gatt.getService(UUID_MLDP_PRIVATE_SERVICE) ;
            if(mldp_service == null)
            {
                Log.w(TAG, "MLDP Service not found.") ;
                Disconnect() ;
                return ;
            }

            Log.i(TAG, "MLDP Service found.");

            // The incoming connection enables notifications, and the result of the descriptor
            // write arrives in onDescriptorWrite.
            if(gatt == m_bt_gatt) {
                // if the service is found, the data channel should be as well
                m_bt_characteristic_mldp_data = mldp_service.getCharacteristic (UUID_MLDP_DATA_PRIVATE_CHAR);
                if (m_bt_characteristic_mldp_data == null) {
                    Log.w(TAG, "MLDP Data Characteristic not found.");
                    Disconnect();
                    return;
                }

                Log.i(TAG, "MLDP Data Characteristic found.");

                // make sure the characteristic supports notifications
                int prop = m_bt_characteristic_mldp_data.getProperties();
                if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    Log.e(TAG, "MLDP Data Characteristic does not have notify property.");
                    Disconnect();
                    return;
                }

                Log.d(TAG, "Found Notify property. Enabling notify.");
                gatt.setCharacteristicNotification(m_bt_characteristic_mldp_data, true);
                BluetoothGattDescriptor desc = m_bt_characteristic_mldp_data.getDescriptor(UUID_CHAR_NOTIFICATION_DESCRIPTOR);
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(desc);
            }

            else
            {
                // The outgoing connection writes only. Notifications are switched off, and
                // no-response writes are used when the characteristic supports them.
                m_bt_characteristic_mldp_dataOut = mldp_service.getCharacteristic (UUID_MLDP_DATA_PRIVATE_CHAR);
                if (m_bt_characteristic_mldp_dataOut == null)
                {
                    Log.w(TAG, "MLDP Data Characteristic not found.");
                    Disconnect();
                    return;
                }

                // make sure the characteristic supports notifications
                int prop2 = m_bt_characteristic_mldp_dataOut.getProperties();
                if ((prop2 & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    Log.e(TAG, "MLDP Data Characteristic does not have notify property.");
                    Disconnect();
                    return;
                }
                Log.d(TAG, "Found Notify property. Disabling notify.");
                // the outgoing connection only writes, so notifications stay off
                gatt.setCharacteristicNotification(m_bt_characteristic_mldp_dataOut, false);
                BluetoothGattDescriptor desc2 = m_bt_characteristic_mldp_dataOut.getDescriptor(UUID_CHAR_NOTIFICATION_DESCRIPTOR);
                desc2.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(desc2);

                if ((prop2 & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
                {
                    Log.d(TAG, "Found Write No Respone Property. Setting write type to no response.");
                    m_bt_characteristic_mldp_dataOut.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (gatt != m_bt_gatt && gatt != m_bt_gattOut) {
                Log.e(TAG, "onCharacteristicChanged: Unexpected GATT");
                Disconnect();
                return;
            }

            // Checks identity, so only values from the incoming connection's characteristic are
            // forwarded; changes on the outgoing characteristic object are logged and dropped.
            if (characteristic != m_bt_characteristic_mldp_data) {
                Log.e(TAG, "onCharacteristicChanged: Unexpected Characteristic");
                return;
            }

            byte[] x = m_bt_characteristic_mldp_data.getValue();
            Log.e(TAGBTSEND, "Received data ");
            Intent intent = new Intent(ACTION_MLDP_DATA_RX);
            intent.putExtra(INTENT_EXTRA_DATA_RX, x);
            m_local_broadcast.sendBroadcast(intent);

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            Log.v(TAG, "onDescriptorWrite") ;

            if (gatt != m_bt_gatt && gatt != m_bt_gattOut) {
                Log.e(TAG, "onDescriptorWrite: Unexpected GATT");
                Disconnect();
                return;
            }

            // The outgoing descriptor write does not affect readiness; CONNECTED depends on the
            // incoming one only.
            if(gatt==m_bt_gattOut)
            {
                return;
            }


            // The first run starts after 1000 ms, then one every 60 ms. A Timer runs its tasks one
            // at a time on a single thread, so a long SendDataFromQ delays later runs instead of
            // overlapping them.
            if (descriptor.getUuid().equals(UUID_CHAR_NOTIFICATION_DESCRIPTOR))
            {
                // periodically drain the outgoing data queue
                m_DatatoSendTimer = new Timer();
                m_DatatoSendTimer.scheduleAtFixedRate(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        SendDataFromQ();

                    }
                }, 1000, 60);
            }
            else
            {
                Log.e(TAG, "onDescriptorWrite: Unexpected Characteristic") ;
                Disconnect();
                return;
            }

            Log.d(TAG, "Notify set. Ready.") ;
            ChangeState(State.CONNECTED) ;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {

            Log.v(TAG, "onCharacteristicWrite");
            Log.w(TAG,"onCharacteristicWrite: Status " +status);
            // Writes on the incoming connection clear the flag that DataSendUpdate and SendData
            // wait on, then return after logging.
            if (gatt != m_bt_gattOut)
            {
                if (gatt == m_bt_gatt && characteristic == m_bt_characteristic_mldp_data)
                    m_characteristic_write_in_progress = false;
                Log.e(TAG, "onCharacteristicWrite: Unexpected GATT");
                return;
            }

            if (characteristic != m_bt_characteristic_mldp_dataOut) {
                Log.e(TAG, "onCharacteristicWrite: Unexpected Characteristic");
                return;
            }
            else
                Log.e(TAG, "Write data sent is valid");

            // Compares the written value with BleOutbuff byte by byte and only logs when they
            // differ; a difference does not stop sending.
            byte[] x = characteristic.getValue();
            for(int i =0;i<x.length;i++)
            {
                if(BleOutbuff[i]!=characteristic.getValue()[i])
                {
                    Log.e(TAG, "Read and Write data not same");
                }
            }
            // A failed write on the outgoing connection tears down both connections through
            // Disconnect.
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                Log.w(TAG, "onCharacteristicWrite: Write error. Status: " + status);
                Disconnect();
                return ;
            }

            // A successful write on the outgoing connection releases the wait in
            // SendDataFromQ.
            m_characteristic_write_in_progress = false;
        }



        // Ignores RSSI results; nothing is broadcast for them.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
        }

    };

}
