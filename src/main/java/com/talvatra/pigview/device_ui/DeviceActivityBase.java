/*
 * Base for device screens: binds to StateService in onCreate and listens for local broadcasts only
 * between onResume and onPause. It turns those broadcasts into StateUpdate calls, which subclasses
 * override to refresh their views. m_state_service is null until the binding connects and again
 * after a disconnect, so any hook may run with it null. Subclasses add actions to the broadcast
 * filter through FilterAdditionalIntents and receive them in HandleAction; the state-update action
 * instead closes the screen when the service is neither connected nor connecting.
 */
package com.talvatra.pigview.device_ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.talvatra.pigview.AboutDialog;
import com.talvatra.pigview.R;
import com.talvatra.pigview.StateService;
import com.talvatra.pigview.device_state.DeviceState;

public abstract class DeviceActivityBase extends AppCompatActivity {

    private final static String TAG = "APPLOG: " + DeviceActivityBase.class.getSimpleName();
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; subclasses must check it for
     * null before use.
     */
    protected StateService m_state_service = null;

    // broadcast receiver and filter. receiver handler is separate so BroadcastRxHandle can be
    // overridden
    private BroadcastRx m_broadcast_rx;
    /**
     * Built in onCreate and registered in onResume, so actions must be added during onCreate to be
     * received.
     */
    IntentFilter m_broadcast_rx_filter;
    private class BroadcastRx extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastRxHandle(context, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        // receive application events like state updates
        m_broadcast_rx = new BroadcastRx();
        m_broadcast_rx_filter = new IntentFilter("com.talvatra.pigview.StateService.ACTION_STATE_UPDATE");
        // Runs inside the base onCreate, before a subclass's own onCreate continues past super, so
        // an override can't rely on fields that body sets.
        FilterAdditionalIntents(m_broadcast_rx_filter);

        // bind application state service
        this.bindService(
                new Intent(this, StateService.class),
                m_state_service_connection, Context.BIND_AUTO_CREATE);
    }


    @Override
    protected void onResume(){
        super.onResume();

        // register broadcast receiver
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(m_broadcast_rx, m_broadcast_rx_filter);

        // trigger state update immediately
        StateUpdate();
    }

    @Override
    protected void onPause(){
        // unregister what was registered in onResume
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(m_broadcast_rx);

        super.onPause();
    }

    @Override
    public void onDestroy(){
        Log.d(TAG, "DeviceActivityBase onDestroy");
        // Pairs with the bindService in onCreate.
        unbindService(m_state_service_connection);
        super.onDestroy();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater menu_inflater = getMenuInflater();
        menu_inflater.inflate(R.menu.menu_device, menu);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_disconnect:
                // Disconnects only when bound; either way the item counts as handled.
                if( m_state_service != null ) m_state_service.Disconnect();
                break;

            case R.id.action_about:
                new AboutDialog(this).show();
                break;

            default:
                // Unknown items go to the default handling, which returns its own result.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }





    // attempt to connect to service
    private final ServiceConnection m_state_service_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works because the service runs in this process and returns its LocalBinder.
            StateService.LocalBinder binder = (StateService.LocalBinder) service;
            m_state_service = binder.GetService();
            DeviceState device = m_state_service.GetDevice();
            Log.d(TAG, "connected <- StateService");

            // fail if no DeviceState
            if( device == null ){
                Log.e(TAG, "No DeviceState");
                finish();
                return;
            }

            // do initial state update
            StateUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // shouldn't really happen on local in proc services
            m_state_service = null;
            Log.d(TAG, "disconnected <- StateService");
            // The screen can't work without the service, so it closes.
            finish();
        }
    };

    // gets called when anything registered with LocalBroadcastManager
    protected void BroadcastRxHandle(Context context, Intent intent){
        String action = intent.getAction();
        if( m_state_service == null ) return; // not currently connect to state service!

        if(action.equals("com.talvatra.pigview.StateService.ACTION_STATE_UPDATE")) {
            Log.v("broadcast rx handle", "Happened");
            // finish() only schedules closing, so StateUpdate below still runs for this broadcast.
            if(m_state_service.GetState() != StateService.State.CONNECTED
                    && m_state_service.GetState() != StateService.State.CONNECTING ) {
                Toast.makeText(this, "Device Disconnected", Toast.LENGTH_SHORT).show();
                finish();
            }
            StateUpdate();
        }else { // other type of action
            // Actions other than the state update reach here only if a subclass added them in
            // FilterAdditionalIntents.
            HandleAction(action);
        }

    }
    /**
     * Hook for subclasses to add actions to the broadcast filter; called once from onCreate.
     */
    protected void FilterAdditionalIntents(IntentFilter final_intent_buffer){
        // do nothing
    }
    /**
     * Hook for actions other than the state update.
     */
    protected void HandleAction(String action){
        // do nothing
    }
    /**
     * Refresh hook, called on resume, on service connection and on each state broadcast;
     * m_state_service may be null on the resume call.
     */
    protected void StateUpdate(){

    }
}
