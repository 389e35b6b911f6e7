/*
 * Runs as an Android service between the app's activities, which bind to it, and a
 * BluetoothService, which it binds itself. Local broadcasts from the Bluetooth side arrive in
 * BroadcastHandler: state changes are mapped onto this service's own State, scan results with
 * recognised names are added to a deduplicated device list, and received bytes are passed to the
 * current DeviceState. Connect builds a DeviceState subclass chosen by device type, and that
 * object's outgoing bytes go back through DeviceStateOutputHandler to the Bluetooth send queue.
 * Every state or list change is announced with ACTION_STATE_UPDATE, and the service runs in the
 * foreground with a notification while CONNECTED. A scan starts on its own as soon as the
 * Bluetooth binding completes.
 */
package com.talvatra.pigview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.talvatra.pigview.device_state.ApexAgmState;
import com.talvatra.pigview.device_state.DeviceState;
import com.talvatra.pigview.device_state.EmrxState;
import com.talvatra.pigview.device_state.EmtxState;
import com.talvatra.pigview.device_state.S3000State;
import com.talvatra.pigview.device_ui.ApexAgmActivityMain;
import com.talvatra.pigview.device_ui.EmrxActivityMain;
import com.talvatra.pigview.device_ui.EmtxActivityMain;
import com.talvatra.pigview.device_ui.S3000ActivityMain;

import java.util.ArrayList;
import java.util.Timer;
import java.util.regex.Pattern;

public class StateService  extends Service {
    /**
     * The intent carries no extras, so receivers must read the new state, list or device through
     * the public getters.
     */
    public static final String ACTION_STATE_UPDATE = "com.talvatra.pigview.StateService.ACTION_STATE_UPDATE";
    private static final String TAG = "APPLOG: " + StateService.class.getSimpleName();

    private LocalBroadcastManager m_local_broadcast = null;
    private BroadcastReceiver m_broadcast_rx;

    /**
     * Raised in onBind and lowered in onUnbind; it is only written to the log.
     */
    private int m_bind_cnt = 0;

    /**
     * Holds recognised scan results, one entry per interface as judged by DeviceState.CompareItf;
     * emptied by DeviceListClear. DeviceList hands out this live list, not a copy.
     */
    private ArrayList<DeviceState.Itf> m_device_list = new ArrayList<DeviceState.Itf>();
    private DeviceState.Itf m_selected_device = null;
    /**
     * Created by Connect and set back to null by Disconnect. ChangeState(CONNECTED) dereferences
     * it, so it must be set before the Bluetooth layer reports a connection.
     */
    private DeviceState m_tr_device = null;

    public ArrayList<DeviceState.Itf> DeviceList(){return m_device_list;}
    public DeviceState.Itf SelectedDevice(){return m_selected_device;}

    /**
     * Set only through ChangeState, from StartScan, StopScan, Connect, Disconnect and the
     * Bluetooth state mapping in StateUpdate.
     */
    public enum State{
        READY,
        SCANNING,
        CONNECTING,
        CONNECTED
    }

    private State m_state = State.READY;
    /**
     * Records whether startForeground was called, so stopForeground runs only once when the state
     * leaves CONNECTED.
     */
    private boolean m_foreground = false;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate");

        // On Android O and later the channel has to exist before ChangeState builds the connected
        // notification on it.
        CreateNotificationChannel();

        m_local_broadcast = LocalBroadcastManager.getInstance(this);
        m_broadcast_rx = new BroadcastHandler();
        // These are the three actions BroadcastHandler.onReceive tells apart; any other action is
        // ignored there.
        IntentFilter filter = new IntentFilter("com.talvatra.pigview.BluetoothService.ACTION_STATE_CHANGED");
        filter.addAction("com.talvatra.pigview.ACTION_BLE_SCAN_RESULT");
        filter.addAction("com.talvatra.pigview.ACTION_MLDP_DATA_RX");
        // Only in-process broadcasts reach this receiver; onDestroy unregisters it through the
        // same LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_broadcast_rx, filter);

        // Binding completes asynchronously, so m_bluetooth_service stays null until
        // onServiceConnected, and every use of it is guarded against null.
        bindService(new Intent(this, BluetoothService.class), m_bluetooth_service_connnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Scan and link are torn down while the Bluetooth service is still bound. Both calls end
        // in ChangeState, which broadcasts, so the receiver is unregistered only afterwards.
        StopScan();
        Disconnect();
        m_local_broadcast.unregisterReceiver(m_broadcast_rx);
        unbindService(m_bluetooth_service_connnection);
        Log.v(TAG, "onDestroy");
        super.onDestroy();
    }

    public State GetState(){return m_state;}

    /*
        Scanning
    */
    private static Timer m_scan_timeout_timer = new Timer();

    /**
     * Any existing connection and list are dropped first. Without a bound Bluetooth service the
     * method returns with the state already READY from Disconnect. When Bluetooth is off it only
     * asks for it to be turned on; the scan then starts from StateUpdate once Bluetooth reports
     * DISCONNECTED while this service is SCANNING.
     */
    public void StartScan(){
        Disconnect();
        // DeviceListClear calls StopScan, which sets READY, so the switch to SCANNING has to come
        // after it.
        DeviceListClear();
        if(m_bluetooth_service == null){return;}
        ChangeState(State.SCANNING);

        m_bluetooth_service.UpdateLocationPermission();
        if(m_bluetooth_service.GetState() == BluetoothService.State.BTOFF){
            m_bluetooth_service.RequestBtOn();
        }else if(m_bluetooth_service.GetState() ==BluetoothService.State.DISCONNECTED){
            m_bluetooth_service.StartScan();
        };

        if(m_bluetooth_service.GetState() == BluetoothService.State.SCANNING){
        }
    }

    /**
     * Ends in READY even when no Bluetooth service is bound.
     */
    public void StopScan(){
        if(m_bluetooth_service != null) {
            m_bluetooth_service.StopScan();
        }
        ChangeState(State.READY);
    }

    /**
     * device_itf must be non-null with dev_type and itf_type set, because the log line
     * dereferences them. Disconnect tears down the previous device, and DeviceListClear moves the
     * state through READY, so the step to CONNECTING shows no disconnect toast.
     */
    public void Connect(DeviceState.Itf device_itf){
        Disconnect();
        DeviceListClear();
        ChangeState(State.CONNECTING);
        Log.d(TAG, "Connecting to DeviceState:\n"
                + "Name:" +  device_itf.name +"\n"
                + "Address: " + device_itf.address +"\n"
                + "Dev Type: " + device_itf.dev_type.toString() +"\n"
                + "Itf Type: " + device_itf.itf_type.toString());

        //Build TR DeviceState
        switch (device_itf.dev_type){
            // Every family shares one DeviceState subclass. A dev_type with no case here leaves
            // m_tr_device null after Disconnect.
            case TRIDENT540:
            case TRIDENT540_PDL:
            case TRIDENT540_SMART_GUAGE:
            case TRIDENT540_1CH_GEOMETRY:
            case TRIDENT540_MH_SMART_GUAGE:
            case TRIDENT541:
            case TRIDENT541_PDL:
            case TRIDENT541_SMART_GUAGE:
            case TRIDENT541_1CH_GEOMETRY:
            case TRIDENT541_MH_SMART_GUAGE:
            case TRIDENT542:
            case TRIDENT543:
            case TRIDENT_540_LITE:
            case TRIDENT_541_LITE:
            case TRIDENT_542_LITE:
            case TRIDENT_543_LITE:
            case TRIDENT_542_PDLDP:
            case TRIDENT540_2022:
            case TRIDENT541_2022:
            case TRIDENT542_2022:
            case TRIDENT543_2022:
            case TRIDENT544_2022:
            case TRIDENT545_2022:
            case TRIDENT546_2022:
            case TRIDENT547_2022:
                // Each device gets its own output handler. The handler reads m_tr_device and
                // m_bluetooth_service when it is called, rather than holding references to them.
                m_tr_device = new EmtxState(this, device_itf, new DeviceStateOutputHandler());
                break;
            case APEX_AGM:
                m_tr_device = new ApexAgmState(this, device_itf, new DeviceStateOutputHandler());
                break;
            case TRIDENT500:
                m_tr_device = new EmrxState(this, device_itf, new DeviceStateOutputHandler());
                break;
            case S3000:
                m_tr_device = new S3000State(this, device_itf, new DeviceStateOutputHandler());
                break;
        }

        //Connect over the device interface
        switch (device_itf.itf_type){
            // Only BLE_MLDP opens a link. The result comes back later as a Bluetooth state-change
            // broadcast, and StateUpdate turns it into CONNECTING and CONNECTED.
            case BLE_MLDP:
                m_bluetooth_service.Connect(device_itf.address);
                break;
        }
    }

    /**
     * Both null checks let this run when nothing is bound or connected. It always ends with no
     * device and the state READY.
     */
    public void Disconnect(){
        Log.d(TAG, "Disconnecting from DeviceState");

        if(m_bluetooth_service != null){
            m_bluetooth_service.Disconnect();
        }
        if(m_tr_device != null) {

            // Device-specific teardown is chosen by the display string from DevTypeString, not by
            // the object's class. For example, an interface reporting "Apex AGM" takes the first
            // branch.
            String cmp_to = m_tr_device.GetItf().DevTypeString();
            String cmp_rx = m_tr_device.GetItf().DevTypeString();
            if (cmp_to.equals("Apex AGM")) {
                Log.d(TAG,"Disconnecting from Apex AGM Device");
                // The two link flags are only logged, before anything is shut down.
                if( GetApexAgm().GetConnection().TCPLinkTx) {
                    Log.d(TAG,"TCPLinkTx = true");
                } else {
                    Log.d(TAG,"TCPLinkTx = false");
                }
                if( GetApexAgm().GetConnection().UDPRx ) {
                    Log.d(TAG,"UDPRx = true");
                } else {
                    Log.d(TAG,"UDPRx = false");
                }
                // UDP and TCP links are shut down first, then the heartbeat timer, the device
                // itself and the remaining timers.
                GetApexAgm().CleanShutdownUDP();
                GetApexAgm().CleanShudownTCP();
                GetApexAgm().CloseTCPHeartBeatTimer();
                GetApexAgm().DevCleanShutdowmn();
                GetApexAgm().CloseTimer();
                GetApexAgm().CloseOtherTimers();
            }

            // For these type strings the only teardown step is closing the EmtxState timer.
            if (cmp_to.equals("Trident 540")||
                    cmp_to.equals("Trident 541")||
                    cmp_to.equals("Trident 542")||
                    cmp_to.equals("Trident 543")||
                    cmp_to.equals("Trident 544")||
                    cmp_to.equals("Trident 545")||
                    cmp_to.equals("Trident 546")||
                    cmp_to.equals("Trident 547")||
                    cmp_to.equals("Trident 540 PDL")||
                    cmp_to.equals("Trident 540 Smart Guage")||
                    cmp_to.equals("Trident 540 1CH Geometry")||
                    cmp_to.equals("Trident 540 MH Smart Guage")||
                    cmp_to.equals("Trident 541 PDL")||
                    cmp_to.equals("Trident 541 Smart Guage")||
                    cmp_to.equals("Trident 541 1CH Geometry")||
                    cmp_to.equals("Trident 541 MH Smart Guage")||
                    cmp_to.equals("Trident 540 Lite")||
                    cmp_to.equals("Trident 541 Lite")||
                    cmp_to.equals("Trident 542 Lite")||
                    cmp_to.equals("Trident 543 Lite")||
                    cmp_to.equals("Trident 542 PDLDP")) {
                    GetEmtx().CloseTimer();
            }
        }
        // Cleared after teardown, so later received data is dropped in BroadcastHandler and later
        // TxData calls return early.
        m_tr_device = null;
        ChangeState(State.READY);
    }

    /**
     * Returns null while no device exists, for example after Disconnect or before Connect.
     */
    public DeviceState GetDevice(){
        return m_tr_device;
    }

    /**
     * Returns null both when there is no device and when the device is another subclass, so
     * callers must check the result. GetEmtx, GetApexAgm and GetS3000 follow the same rule.
     */
    public EmrxState GetEmrx(){
        if(m_tr_device == null){return  null;}
        if(!(m_tr_device instanceof EmrxState)){return null;}
        return (EmrxState)m_tr_device;
    }

    public EmtxState GetEmtx(){
        if(m_tr_device == null){return  null;}
        if(!(m_tr_device instanceof EmtxState)){return null;}
        return (EmtxState) m_tr_device;
    }

    public ApexAgmState GetApexAgm(){
        if(m_tr_device == null){return  null;}
        if(!(m_tr_device instanceof ApexAgmState)){return null;}
        return (ApexAgmState) m_tr_device;
    }

    public S3000State GetS3000(){
        if(m_tr_device == null){return  null;}
        if(!(m_tr_device instanceof S3000State)){return null;}
        return (S3000State) m_tr_device;
    }

    /**
     * Returns early when the state is unchanged, so repeated calls send no extra broadcasts. For
     * example, StopScan while already READY broadcasts nothing.
     */
    private void ChangeState(State dest){
        if(m_state == dest){return;}

        //Fire service as a Foreground app when connected
        if(dest == State.CONNECTED){
            // Tells the device it is connected before the notification is built.
            m_tr_device.Connected();

            Intent launch_intent = null;
            // Picks the activity that the notification opens, following the same grouping as the
            // switch in Connect. A type matching none of these branches leaves launch_intent null,
            // and the service stays in the background.
            if(m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT540||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT540_PDL||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT540_SMART_GUAGE||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT540_1CH_GEOMETRY||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT540_1CH_GEOMETRY||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT540_1CH_GEOMETRY||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT540_1CH_GEOMETRY||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT540_MH_SMART_GUAGE||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT541||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT541_PDL||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT541_SMART_GUAGE||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT541_1CH_GEOMETRY||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT541_MH_SMART_GUAGE||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT542||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT543||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT_540_LITE||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT_541_LITE||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT_542_LITE||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT_543_LITE||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT_542_PDLDP||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT540_2022||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT541_2022||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT542_2022||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT543_2022||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT544_2022||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT545_2022||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT546_2022||
                    m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT547_2022
                ){

                launch_intent = new Intent(this, EmtxActivityMain.class);
            }
            else if(m_tr_device.GetItf().dev_type == DeviceState.DevType.TRIDENT500){

                launch_intent = new Intent(this, EmrxActivityMain.class);
            }
            else if(m_tr_device.GetItf().dev_type == DeviceState.DevType.APEX_AGM){
                launch_intent = new Intent(this, ApexAgmActivityMain.class);
            }
            else if(m_tr_device.GetItf().dev_type == DeviceState.DevType.S3000){
                launch_intent = new Intent(this, S3000ActivityMain.class);
            }

            if(launch_intent != null){
                // Required because the activity is launched from a service context rather than
                // from an activity.
                launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent =  PendingIntent.getActivity(this, 0, launch_intent, 0);
                Notification notification = new NotificationCompat.Builder(this, NOTIFY_CHANNEL_ID)
                        .setContentTitle("PigView - Connected")
                        .setContentText("A device is connected.")
                        .setSmallIcon(R.drawable.notify_icon)
                        .setContentIntent(pendingIntent)
                        .setTicker("A device is now connected to pigview")
                        .build();
                // Notification id 1 keeps this notification on screen and the service at
                // foreground priority while connected.
                startForeground(1, notification);
                Log.d(TAG, "Service is now foreground");
                m_foreground = true;
            }

        }else if(m_foreground == true){
            // Reached when the state moves from CONNECTED to anything else. Passing true also
            // removes the notification.
            stopForeground(true);
            Log.d(TAG, "Service is now background");
            m_foreground = false;
        }

        // The toast appears only when a live or pending connection ends in READY or SCANNING. For
        // example, CONNECTING→CONNECTED shows nothing, and CONNECTED→READY shows the toast.
        if((m_state == State.CONNECTED || m_state == State.CONNECTING)
                && !(dest == State.CONNECTED ) && !(dest == State.CONNECTING)
        ){
            Toast.makeText(this, "PigView: Device disconnected", Toast.LENGTH_SHORT).show();
        }
        // The field is updated before the broadcast, so receivers that call GetState see the new
        // value.
        m_state = dest;
        m_local_broadcast.sendBroadcast(new Intent(ACTION_STATE_UPDATE));

        Log.d(TAG, "Changed state: " + m_state.toString());
    }

    /**
     * Stops any scan, which sets READY, then empties the list and broadcasts so list views refresh
     * even if the state did not change.
     */
    public void DeviceListClear(){
        StopScan();
        Log.v(TAG, "Clear device list");
        m_device_list.clear();
        Log.v(TAG, "Broadcast: Device List Changed");
        m_local_broadcast.sendBroadcast(new Intent(ACTION_STATE_UPDATE));
    }

    /*
        Bluetooth Service Rx
     */
    private void StateUpdate(){
        // Maps BluetoothService states onto this service's State. With no Bluetooth service bound,
        // only a scan in progress is cancelled and every other state is left as it is.
        Log.v(TAG,"State Update");
        if(m_bluetooth_service == null){
            if(m_state == State.SCANNING) {StopScan();}
            return;
        }
        switch (m_bluetooth_service.GetState()){
            case UNAVAILABLE:
            case NEED_LOCATION_PERMISSION:
            case BTOFF:
            case DISCONNECTED:
                // While SCANNING, any idle Bluetooth state restarts the Bluetooth scan, so
                // scanning continues until StopScan is called. For example, Bluetooth coming on
                // after RequestBtOn reports DISCONNECTED and the scan begins. In any other state
                // an idle report, such as a dropped link, returns to READY.
                if(m_state == State.SCANNING){
                    m_bluetooth_service.StartScan();
                }else{
                    ChangeState(State.READY);
                }
                break;
            case SCANNING:
                // The other three Bluetooth states are copied one-to-one; ChangeState ignores
                // repeats.
                ChangeState(State.SCANNING);
                break;

            case CONNECTING:
                ChangeState(State.CONNECTING);
                break;
            case CONNECTED:
                ChangeState(State.CONNECTED);
                break;
        }
    }

    /**
     * LocalBroadcastManager delivers broadcasts on the main thread, so all three branches run on
     * the same thread as the public methods called from the activities.
     */
    private class BroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.talvatra.pigview.BluetoothService.ACTION_STATE_CHANGED")){
                Log.v(TAG,"State Changed <- Bluetooth Service");
                StateUpdate();
                return;
            }
            if(action.equals("com.talvatra.pigview.ACTION_BLE_SCAN_RESULT")){
                DeviceState.Itf item = new DeviceState.Itf();
                item.itf_type = DeviceState.ItfType.BLE_MLDP;
                // These extra keys must match the ones the Bluetooth side puts on the scan-result
                // intent.
                item.address = intent.getStringExtra("BLE_SERVICE_DEVICE_ADDRESS");
                item.name = intent.getStringExtra("BLE_SERVICE_DEVICE_NAME");

                // A scan result missing either its address or its name is dropped without any
                // change to the list.
                if(item.address == null){return;}
                if(item.name == null){return;}

                // matches() requires the whole name to fit: a three-letter prefix followed by
                // exactly three hex digits. For example, "EMB0aF" becomes TRIDENT541, while
                // "EMB0aF1" fits no pattern and is dropped by the final else. The AGM prefix also
                // accepts five hex digits.
                if(Pattern.compile("T5H[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT500;
                }
                else if(Pattern.compile("EMA[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT540;
                }
                else if(Pattern.compile("EPA[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT540_PDL;
                }
                else if(Pattern.compile("EGA[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT540_SMART_GUAGE;
                }
                else if(Pattern.compile("ECA[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT540_1CH_GEOMETRY;
                }
                else if(Pattern.compile("EAH[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT540_MH_SMART_GUAGE;
                }
                else if(Pattern.compile("EMB[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT541;
                }
                else if(Pattern.compile("EPB[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT541_PDL;
                }
                else if(Pattern.compile("EGB[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT541_SMART_GUAGE;
                }
                else if(Pattern.compile("ECB[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT541_1CH_GEOMETRY;
                }
                else if(Pattern.compile("EBH[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT541_MH_SMART_GUAGE;
                }
                else if(Pattern.compile("EMC[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT542;
                }
                else if(Pattern.compile("EMD[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT543;
                }
                else if(Pattern.compile("AGM[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.APEX_AGM;
                }
                else if(Pattern.compile("AGM[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.APEX_AGM;
                }
                else if(Pattern.compile("SIG[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.S3000;
                }
                else if(Pattern.compile("EAL[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT_540_LITE;
                }
                else if(Pattern.compile("EBL[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT_541_LITE;
                }
                else if(Pattern.compile("ECL[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT_542_LITE;
                }
                else if(Pattern.compile("EDL[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT_543_LITE;
                }
                else if(Pattern.compile("ESC[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT_542_PDLDP;
                }
                else if(Pattern.compile("EM0[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    // These names differ from EMA to EMD in their third character, so the two
                    // groups never match the same name.
                    item.dev_type = DeviceState.DevType.TRIDENT540_2022;
                }
                else if(Pattern.compile("EM1[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT541_2022;
                }
                else if(Pattern.compile("EM2[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT542_2022;
                }
                else if(Pattern.compile("EM3[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT543_2022;
                }
                else if(Pattern.compile("EM4[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT544_2022;
                }
                else if(Pattern.compile("EM5[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT545_2022;
                }
                else if(Pattern.compile("EM6[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT546_2022;
                }
                else if(Pattern.compile("EM7[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]").matcher(item.name).matches()){
                    item.dev_type = DeviceState.DevType.TRIDENT547_2022;
                }
                else{
                    return;
                }

                //DeviceState Registration
                //Already registered
                for(DeviceState.Itf i : m_device_list){
                    if(true == DeviceState.CompareItf(item, i)){
                        return;
                    }
                }

                Log.d(TAG, "Added device to device list");
                // A new entry is appended and announced so list views can redraw.
                m_device_list.add(item);
                Log.v(TAG, "Broadcast: Device List Changed");
                m_local_broadcast.sendBroadcast(new Intent(ACTION_STATE_UPDATE));
                return;
            }
            if(action.equals("com.talvatra.pigview.ACTION_MLDP_DATA_RX")){
                // Raw received bytes go to the current device to parse; they are dropped when no
                // device exists.
                byte[] data = intent.getByteArrayExtra("MLDP_DATA_RX");
                if(m_tr_device != null) {
                    m_tr_device.RxData(data);
                }
                return;
            }
        }
    }

    /*
        Device > Bluetooth Service Tx
     */

    private class DeviceStateOutputHandler implements DeviceState.DeviceOutputs{

        @Override
        public void TxData(byte[] data) {
            // Data is dropped silently when there is no device or the Bluetooth service is
            // unbound. Only a BLE_MLDP interface forwards it to the Bluetooth send queue.
            if(m_tr_device == null){return;}
            if(m_bluetooth_service == null){return;}

            if(m_tr_device.GetItf().itf_type == DeviceState.ItfType.BLE_MLDP){
                m_bluetooth_service.SendDataToQ(data);
            }
        }

        @Override
        public void Update() {
            // Device-driven refreshes reuse the state-update action, so one receiver in the UI
            // covers both.
            m_local_broadcast.sendBroadcast(new Intent(ACTION_STATE_UPDATE));
        }

        @Override
        public void BroadcastAction(String action) {
            // Lets a device send its own action names, without extras, on the same local broadcast
            // manager.
            m_local_broadcast.sendBroadcast(new Intent(action));
        }
    }





    /*
        Bluetooth Service
     */
    private BluetoothService m_bluetooth_service = null;
    private final ServiceConnection m_bluetooth_service_connnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v(TAG, "Connected <- Bluetooth Service");
            BluetoothService.LocalBinder binder = (BluetoothService.LocalBinder) service;
            // The cast works only because BluetoothService runs in this process and returns its
            // LocalBinder. StateUpdate then syncs the state, and StartScan begins scanning on
            // every bind.
            m_bluetooth_service = binder.GetService();
            StateUpdate();
            StartScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v(TAG, "Disconnected <- Bluetooth Service");
            // StateUpdate, seeing no service, stops a scan in progress.
            m_bluetooth_service = null;
            StateUpdate();
        }
    };


    /*
        Service
     */
    public class LocalBinder extends Binder {
        /**
         * Clients receive the service instance itself and call its public methods directly, which
         * works only within the same process.
         */
        public StateService GetService(){
            return  StateService.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Starting the service as well as binding it keeps it alive after every client unbinds,
        // until it is stopped explicitly.
        startService(new Intent(this,StateService.class));
        m_bind_cnt++;
        Log.d(TAG, "Bind+ " + m_bind_cnt);
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The count is only logged; the superclass result decides whether onRebind is used later.
        m_bind_cnt--;
        Log.d(TAG, "Bind- " + m_bind_cnt);
        return super.onUnbind(intent);
    }


    /**
     * Any message sent to this Handler stops the scan; the message content is ignored.
     */
    private Handler ScanTimeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            StopScan();
        }
    };

    /*
        Notifications
     */
    private static final String NOTIFY_CHANNEL_ID = "com.talvatra.pigview.StateService.notification";

    private void CreateNotificationChannel(){
        // Notification channels exist only from Android O onward, so older versions need no setup.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return;
        }
        String name = "PigViewNotifyChannel";
        String description = "A PigView Notify Channel";
        // Low importance shows the notification without sound. If a channel with this id already
        // exists, later calls update only its name and description.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(NOTIFY_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

}
