/*
 * Main device screen: shows the device type, name and address, a status line with a progress bar,
 * and a property list backed by m_properties. StateUpdate chooses one of four displays from the
 * service and device state: disconnected, connecting, synchronizing or connected, and it shows the
 * property list only in the connected case. It runs from onCreate, where the service is not yet
 * bound, and then from the base class on resume, on connection and on each state broadcast.
 * Pressing back disconnects the device before the screen closes.
 */
package com.talvatra.pigview.device_ui;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvatra.pigview.R;
import com.talvatra.pigview.StateService;
import com.talvatra.pigview.device_state.DeviceState;
import com.talvatra.pigview.ui_utils.Properties;

public class DeviceActivityMain extends DeviceActivityBase {

    private final static String TAG = "APPLOG: " + EmrxActivityMain.class.getSimpleName();

    // name/values
    protected Properties m_properties = new Properties();

    private TextView m_status_text;
    private ProgressBar m_status_progress_bar;
    private TextView m_dev_addr_text;
    private RecyclerView m_properties_recycler_view;


    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // layout
        setContentView(R.layout.device_activity_main);
        Toolbar toolbar = findViewById(R.id.toolbarpsg);
        setSupportActionBar(toolbar);



        // --- ui items
        getSupportActionBar().setTitle("Menu");
        getSupportActionBar().setSubtitle("");
        m_status_progress_bar = (ProgressBar) findViewById(R.id.status_progress_bar);
        m_status_progress_bar.setVisibility(View.INVISIBLE);

        m_status_text = (TextView ) findViewById(R.id.status_text);
        m_status_text.setText( R.string.status_starting );

        m_dev_addr_text = (TextView ) findViewById(R.id.dev_addr_text);
        m_dev_addr_text.setText( "" );

        // properties list
        LinearLayoutManager properties_layout_manager = new LinearLayoutManager(this);
        m_properties_recycler_view = findViewById(R.id.activity_recycler_view);
        m_properties_recycler_view.setLayoutManager(properties_layout_manager);
        m_properties_recycler_view.addItemDecoration(new DividerItemDecoration(
                m_properties_recycler_view.getContext(),
                properties_layout_manager.getOrientation()
        ));
        m_properties_recycler_view.setAdapter(m_properties);

        // initial UI update
        StateUpdate();
    }

    @Override
    public void onBackPressed() {
        // Back ends the device session as well as closing the screen; when the service is not
        // bound it only closes.
        if( m_state_service != null ){
            m_state_service.Disconnect();
        }
        super.onBackPressed();
    }


    @Override
    protected void StateUpdate() {
        if( m_state_service == null ){
            m_status_text.setText(getString(R.string.disconnected));
            m_status_progress_bar.setVisibility(View.VISIBLE);
            m_properties_recycler_view.setVisibility(View.GONE);
            return;
        }
        DeviceState device = m_state_service.GetDevice();
        if( device == null ){
            m_status_text.setText(getString(R.string.disconnected));
            m_status_progress_bar.setVisibility(View.VISIBLE);
            m_properties_recycler_view.setVisibility(View.GONE);
            return;
        }

        // Device labels are set before the state checks, so they also show while connecting and
        // synchronizing.
        getSupportActionBar().setTitle(device.GetItf().DevTypeString());
        getSupportActionBar().setSubtitle(device.GetItf().name);
        m_dev_addr_text.setText(device.GetItf().address);

        if( m_state_service.GetState() == StateService.State.CONNECTING ){
            m_status_text.setText(getString(R.string.connecting));
            m_status_progress_bar.setVisibility(View.VISIBLE);
            m_properties_recycler_view.setVisibility(View.GONE);
            return;
        }

        if ( device.IsSynced() == false ){
            m_status_text.setText(R.string.conn_state_synchronizing);
            m_status_progress_bar.setVisibility(View.VISIBLE);
            m_properties_recycler_view.setVisibility(View.GONE);
            return;
        }

        m_status_text.setText(R.string.conn_state_connected);
        // INVISIBLE hides the spinner but keeps its space, while the list uses GONE in the other
        // states and takes no space.
        m_status_progress_bar.setVisibility(View.INVISIBLE);
        m_properties_recycler_view.setVisibility(View.VISIBLE);
    }
}
