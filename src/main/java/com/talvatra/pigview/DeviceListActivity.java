/*
 * Shows the device interfaces held by StateService in a list and lets the user start or stop a
 * scan and clear that list from the action bar. Once the service reports CONNECTING or CONNECTED,
 * it opens the screen that matches the device type. The service is bound in onCreate and unbound
 * in onDestroy. Until onServiceConnected runs, m_state_service is null, so UpdateUI does nothing
 * and the menu shows only a disabled scan item. State-update broadcasts are received only between
 * onResume and onPause. Each one goes through UpdateUI, which sets the status text, refreshes the
 * adapter and rebuilds the menu through invalidateOptionsMenu.
 */
package com.talvatra.pigview;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.talvatra.pigview.device_state.DeviceState;
import com.talvatra.pigview.device_state.TrDeviceItfListRecycleViewAdapter;
import com.talvatra.pigview.device_ui.ApexAgmActivityMain;
import com.talvatra.pigview.device_ui.EmrxActivityMain;
import com.talvatra.pigview.device_ui.EmtxActivityMain;
import com.talvatra.pigview.device_ui.S3000ActivityMain;

public class DeviceListActivity extends AppCompatActivity
{
    private static final String TAG =
            "APPLOG: " + DeviceListActivity.class.getSimpleName();

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. UpdateUI and
     * onCreateOptionsMenu test it for null before use.
     */
    private StateService m_state_service = null;

    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult acts only on results
     * that carry this code.
     */
    private final int PERMISSION_CODE = 0;

    private RecyclerView m_recycler_view;
    private RecyclerView.LayoutManager m_recycler_view_layout_manager;
    private TrDeviceItfListRecycleViewAdapter m_recycler_view_adapter;
    private TextView m_status_text;

    /**
     * Matches only the state-update action. It is registered in onResume and unregistered in
     * onPause, so updates that arrive while paused are missed and picked up by the UpdateUI call
     * in onResume.
     */
    private IntentFilter m_broadcast_rx_filter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v(TAG,"onCreate");

        setContentView(R.layout.device_list_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarpsg);
        setSupportActionBar(toolbar);

        m_recycler_view = (RecyclerView) findViewById(R.id.device_list_recycler_view);
        // The list's own size does not depend on how many items it holds, so adapter changes do
        // not force a relayout of the RecyclerView itself.
        m_recycler_view.setHasFixedSize(true);

        m_recycler_view_layout_manager = new LinearLayoutManager(this);
        m_recycler_view.setLayoutManager(m_recycler_view_layout_manager);

        // The adapter starts with no device list. It receives the service's list in
        // onServiceConnected, once the binding completes.
        m_recycler_view_adapter = new TrDeviceItfListRecycleViewAdapter(m_itf_click_listener);
        m_recycler_view.setAdapter(m_recycler_view_adapter);

        m_status_text = (TextView) findViewById(R.id.device_list_status_text);
        // Hidden until UpdateUI finds the service scanning or connecting.
        m_status_text.setVisibility(View.GONE);

        m_broadcast_rx = new BroadcastRx();
        m_broadcast_rx_filter = new IntentFilter("com.talvatra.pigview.StateService.ACTION_STATE_UPDATE");

        Intent state_service_intent = new Intent(this, StateService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives later
        // and asynchronously in m_state_service_connection, so the service is still null when
        // onCreate returns.
        bindService(state_service_intent, m_state_service_connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered before UpdateUI so that no broadcast falls between the refresh and the start
        // of listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_broadcast_rx, m_broadcast_rx_filter);

        // Catches any state change that happened while the receiver was unregistered.
        UpdateUI();
    }

    @Override
    protected void onPause()
    {
        // Must match the registration in onResume; unregistering twice or without a registration
        // would fail.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_broadcast_rx);

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Balances the bindService in onCreate.
        unbindService(m_state_service_connection);

        Log.v(TAG,"onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device_list, menu);

        MenuItem scan_item = menu.findItem(R.id.action_scan);
        MenuItem stop_item = menu.findItem(R.id.action_stop);
        MenuItem clear_item = menu.findItem(R.id.action_clear);

        // Without the service only a disabled Scan item is shown, because scanning needs
        // m_state_service.
        if( m_state_service == null )
        {
            scan_item.setVisible(true);
            scan_item.setEnabled(false);
            stop_item.setVisible(false);
            stop_item.setEnabled(false);
            clear_item.setVisible(false);
            clear_item.setEnabled(false);

            return(true);
        }

        // Clear is offered only when the service's device list has at least one entry.
        if( m_state_service.DeviceList().isEmpty() )
        {
            clear_item.setVisible(false);
            clear_item.setEnabled(false);
        }
        else
        {
            clear_item.setVisible(true);
            clear_item.setEnabled(true);
        }

        // Scan and Stop swap places on the SCANNING state. For example, while scanning with three
        // devices listed, Stop and Clear are shown and Scan is hidden; when ready with an empty
        // list, only Scan is shown.
        if( m_state_service.GetState() == StateService.State.SCANNING )
        {
            scan_item.setVisible(false);
            scan_item.setEnabled(false);
            stop_item.setVisible(true);
            stop_item.setEnabled(true);
        }
        else
        {
            scan_item.setVisible(true);
            scan_item.setEnabled(true);
            stop_item.setVisible(false);
            stop_item.setEnabled(false);
        }

        return(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch( item.getItemId() )
        {
            case R.id.action_about:
                new AboutDialog(DeviceListActivity.this).show();
                return(true);

            case R.id.action_scan:
                // The scan is started whether or not permission is already held. When the
                // permission answer arrives, onRequestPermissionsResult restarts the scan on a
                // grant or stops it on a denial.
                Log.v(TAG,"StartScan -> StateService");

                // If we don't have coarse location permission, request it
                if( ContextCompat.checkSelfPermission(
                        this,Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED )
                {
                    Log.d(TAG, "Requesting coarse location permission.");
                    // Asynchronous: this returns at once and the user's answer comes later through
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSION_CODE);
                }

                m_state_service.StartScan();
                return(true);

            case R.id.action_stop:
                Log.v(TAG,"StopScan -> StateService");
                m_state_service.StopScan();
                return(true);

            case R.id.action_clear:
                Log.v(TAG,"Clear Device List -> StateService");
                m_state_service.DeviceListClear();
                return(true);

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int request_code,
                                           String permissions[],
                                           int[] grant_results)
    {
        if( request_code == PERMISSION_CODE )
        {
            // Only the first result is examined, since only one permission was requested with this
            // code.
            if( (grant_results.length > 0) &&
                    (grant_results[0] == PackageManager.PERMISSION_GRANTED) )
            {
                Log.d(TAG, "Coarse location permission granted.");

                // Stop then start, so a scan that began before the permission was granted runs
                // again with the permission in place.
                if( m_state_service.GetState() == StateService.State.SCANNING )
                {
                    Log.d(TAG, "Restarting scan");
                    m_state_service.StopScan();
                    m_state_service.StartScan();
                }
            }
            else
            {
                Log.d(TAG, "Coarse location permission denied.");

                // A denial ends any scan that was started before the answer arrived.
                if( m_state_service.GetState() == StateService.State.SCANNING )
                {
                    Log.d(TAG, "Stopping scan");
                    m_state_service.StopScan();
                }
            }
        }
    }

    /*
    Update the user interface
    */
    private void UpdateUI()
    {
        Log.v(TAG,"Update UI");

        // Called from onResume and broadcasts before the service may be bound. In that case it
        // leaves the list and menu untouched.
        if( m_state_service == null )
        {
            return;
        }

        switch( m_state_service.GetState() )
        {
            case READY:
                m_status_text.setVisibility(View.GONE);
                break;

            case SCANNING:
                m_status_text.setText(getString(R.string.scanning_for_devices));
                m_status_text.setVisibility(View.VISIBLE);
                break;

            // Both states show the connecting text and launch the device screen. Each call to
            // UpdateUI made in either state starts that activity.
            case CONNECTING:
            case CONNECTED:
            {
                m_status_text.setText(getString(R.string.connecting));
                m_status_text.setVisibility(View.VISIBLE);

                Intent intent;

                // The activity is chosen from the connected interface's device type. Many
                // device-type values share the same screen.
                switch( m_state_service.GetDevice().GetItf().dev_type )
                {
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
                      case TRIDENT540_2022:
                      case TRIDENT541_2022:
                      case TRIDENT542_2022:
                      case TRIDENT543_2022:
                      case TRIDENT544_2022:
                      case TRIDENT545_2022:
                      case TRIDENT546_2022:
                      case TRIDENT547_2022:
                	case TRIDENT_542_PDLDP:
                    intent = new Intent(this, EmtxActivityMain.class);
                    break;

                case TRIDENT500:
                    intent = new Intent(this, EmrxActivityMain.class);
                    break;

                case APEX_AGM:
                    intent = new Intent(this,ApexAgmActivityMain.class);
                    break;

                case S3000:
                    intent = new Intent(this,S3000ActivityMain.class);
                    break;

                // An unknown type returns before the adapter and menu refresh below, so those are
                // skipped on this path.
                default:
                    Log.e(TAG,"Connected to unknown device.");
                    return;
                }

                startActivity(intent);

            } break;
        }

        // Redraws the list from whatever the adapter holds, then invalidateOptionsMenu makes
        // onCreateOptionsMenu run again so the items match the new state.
        m_recycler_view_adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    /**
     * Links the bound service's lifetime to this activity's fields: connecting hands the device
     * list to the adapter, and disconnecting withdraws it.
     */
    private final ServiceConnection m_state_service_connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice)
        {
            // The binder is the service's LocalBinder, which gives direct access to the
            // StateService object.
            StateService.LocalBinder binder = (StateService.LocalBinder) iservice;
            m_state_service = binder.GetService();

            // The adapter is given the list returned by DeviceList(). Later changes show up when
            // UpdateUI calls notifyDataSetChanged.
            m_recycler_view_adapter.SetDeviceList(m_state_service.DeviceList());

            Log.d(TAG,"connected <- StateService");

            UpdateUI();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The adapter drops the list before the service reference is cleared, so it stops
            // reading the departed service's data.
            m_recycler_view_adapter.SetDeviceList(null);

            m_state_service = null;

            Log.d(TAG,"disconnected <- StateService");

            // With m_state_service now null, UpdateUI returns at once.
            UpdateUI();
        }
    };

    private class BroadcastRx extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action is checked again, so only state updates trigger a refresh.
            if( intent.getAction().equals("com.talvatra.pigview.StateService.ACTION_STATE_UPDATE") )
            {
                Log.v(TAG,"State Changed <- StateService");
                UpdateUI();
            }
        }
    }
    /**
     * Created in onCreate; registered and unregistered with LocalBroadcastManager in onResume and
     * onPause.
     */
    private BroadcastRx m_broadcast_rx;

    TrDeviceItfListRecycleViewAdapter.TrDeviceItfClickListener m_itf_click_listener =
        new TrDeviceItfListRecycleViewAdapter.TrDeviceItfClickListener()
    {
        @Override
        public void TrDeviceItfOnClick(final DeviceState.Itf itf)
        {
            Log.d(TAG, "Clicked on" + itf.name);
            // This only asks the service to connect. The device screen opens later, when UpdateUI
            // sees CONNECTING or CONNECTED.
            m_state_service.Connect(itf);
        }
    };
}
