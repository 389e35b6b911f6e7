/*
 * Shows the startup layout, registers the chart license, and binds to the state service. Once the
 * binding completes, it keeps the service reference and opens the device list screen. The
 * reference lives only between the connect and disconnect callbacks, and the binding made at
 * creation is released when the activity is destroyed.
 */
package com.talvatra.pigview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class 				StartupActivity extends AppCompatActivity
{
	private static final String TAG = "APPLOG: " + StartupActivity.class.getSimpleName();

	private StateService			m_state_service									= null;
	private final ServiceConnection m_state_service_connection				= new ServiceConnection()
	{
		@Override
		public void		onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast holds only if the service hands back its LocalBinder type.
			StateService.LocalBinder binder = (StateService.LocalBinder) service;
			m_state_service = binder.GetService();

			Log.d(TAG, "StateService connected");

			Intent intent = new Intent(StartupActivity.this, DeviceListActivity.class);

			// The device list opens on every connection callback, so a reconnect after the service
			// restarts would open it again.
			StartupActivity.this.startActivity(intent);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			m_state_service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v(TAG, "Main activity Created");
		setContentView(R.layout.startup_activity);

		//--------------------------------------------------
		// Verify scichart license
		//--------------------------------------------------
		SciChartLicense.Verify();

		//--------------------------------------------------
		// Connect to state service
		//--------------------------------------------------
		Log.v(TAG, "Binding to state service");
		Intent intent = new Intent(this, StateService.class);
		// BIND_AUTO_CREATE starts the service if needed, and the result arrives later in the
		// connection callback above.
		bindService(intent, m_state_service_connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		Log.v(TAG, "onDestroy");
		unbindService(m_state_service_connection);
		super.onDestroy();
	}

	@Override public void onStart()
	{
		super.onStart();
		Log.v(TAG, "onStart");
	}

	@Override public void onStop()
	{
		super.onStop();
		Log.v(TAG, "onStop");
	}
}
