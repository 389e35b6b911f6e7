/*
 * Shows a screen with a toolbar, a status text and a container for buttons, and refreshes it when
 * device state changes. StateUpdate and the gauge broadcast both route to UpdateUi, which only
 * invalidates the options menu, and does so only once the state service and its EMTX state exist.
 * AddNewButton lets callers append numbered buttons to the container.
 */
package com.talvatra.pigview.device_ui;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatra.pigview.R;
import com.talvatra.pigview.device_state.EmtxState;

public class GeneralListActivityMain extends DeviceActivityBase {
	private boolean start_state = false;


	private TextView status_text;
	LinearLayout frame = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sd_listcontent);
		frame = (LinearLayout) findViewById(R.id.btns_layout);

		status_text = (TextView)findViewById(R.id.status_text);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbarpsg);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// The null checks in UpdateUi make this call harmless if the service is not yet connected.
		UpdateUi();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void StateUpdate()
	{
		UpdateUi();
	}

	@Override
	protected void FilterAdditionalIntents(IntentFilter filter)
	{
		// HandleAction below compares against this same action string, so the two must stay
		// identical.
		filter.addAction("com.talvatra.pigview.StateService.ACTION_GAUGE");
	}

	@Override
	protected void HandleAction(String action) {
		if (action.equals("com.talvatra.pigview.StateService.ACTION_GAUGE")) {
			start_state=true;
			UpdateUi();
		}
	}

	private void UpdateUi() {
		if (m_state_service == null) {
			return;
		}
		EmtxState emtx_service = m_state_service.GetEmtx();
		if (emtx_service == null) {
			return;
		}
		// Asks the framework to rebuild the options menu, so menu contents are refreshed from the
		// current state.
		invalidateOptionsMenu();
	}

	/**
	 * The number is used both as the button's visible label and as its view id, e.g. 7 gives a
	 * button showing "7" with id 7.
	 */
	public void AddNewButton(int bt_id) {
		Button b = new Button(this);
		b.setText(String.format("%d", bt_id));
		b.setId(bt_id);
		frame.addView(b);
	}
}
