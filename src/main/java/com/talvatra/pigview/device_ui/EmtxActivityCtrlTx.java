/*
 * Shows and edits the transmitter settings of an EMTX device as a list of property rows held by a
 * Properties adapter in a RecyclerView. onCreate only builds the twelve row definitions and their
 * listeners; StateUpdate later reads the device's Tx control block, fills each row's text and adds
 * or removes rows so that frequency, amplitude and duty-cycle rows appear only when their mode is
 * on. Toggle listeners and number-picker dialogs write new values back through m_state_service,
 * and the rows are redrawn from device state in StateUpdate rather than by the listeners
 * themselves.
 */
package com.talvatra.pigview.device_ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.talvatra.pigview.R;
import com.talvatra.pigview.device_state.EmtxState;
import com.talvatra.pigview.ui_utils.Properties;

public class EmtxActivityCtrlTx extends DeviceActivityBase{
	private static final String TAG = "APPLOG:" + EmtxActivityCtrlTx.class.getSimpleName();

	/**
	 * Adapter for the RecyclerView; StateUpdate decides which of the row fields below are in it at
	 * any moment.
	 */
	protected Properties m_properties = new Properties();
	private RecyclerView m_properties_recycler_view;

	private Properties.PropertyToggle m_prop_en;
	private Properties.PropertyClick m_prop_freq;
	private Properties.PropertyClick m_prop_amp;
	private Properties.PropertyToggle m_prop_duty_cycle;
	private Properties.PropertyClick m_prop_on_time;
	private Properties.PropertyClick m_prop_off_time;

	private Properties.PropertyToggle m_prop_gauge_notify;

	private Properties.PropertyToggle m_prop_ntfy_duty_cycle;
	private Properties.PropertyClick m_prop_ntfy_freq;
	private Properties.PropertyClick m_prop_ntfy_amp;
	private Properties.PropertyClick m_prop_ntfy_on_time;
	private Properties.PropertyClick m_prop_ntfy_off_time;

	/**
	 * Selects the picker range, labels, title, starting value and setter used by
	 * CreateNumberPickerDialog.
	 */
	private enum DialogType {
		FREQ, AMP, ON_TIME, OFF_TIME,
		NTFY_FREQ, NTFY_AMP, NTFY_ON_TIME, NTFY_OFF_TIME
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Toolbar toolbar;
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		setContentView(R.layout.device_activity_ctrl);

		toolbar = (Toolbar)findViewById(R.id.toolbarpsg);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("Transmitter Settings");
		getSupportActionBar().setSubtitle("");
		LinearLayoutManager layout_manager = new LinearLayoutManager(this);
		m_properties_recycler_view = (RecyclerView)findViewById(R.id.activity_recycler_view);
		m_properties_recycler_view.setLayoutManager(layout_manager);
		m_properties_recycler_view.addItemDecoration(new DividerItemDecoration(m_properties_recycler_view.getContext(), layout_manager.getOrientation()));
		m_properties_recycler_view.setAdapter(m_properties);

		// Create property definitions.
		m_prop_en = new Properties.PropertyToggle();
		// sort_order runs 0 through 11 across the twelve rows, in the order they are declared
		// here.
		m_prop_en.sort_order = 0;
		m_prop_en.name = "Transmit Enable";
		m_prop_en.desc = "Transmit a specified magnetic signal unless a notify event occurs.";
		m_prop_en.icon_resid = 0;
		m_prop_en.toggle_listener = new Properties.PropertyToggle.ToggleListener()
		{
			@Override
			public void OnToggle(boolean enable)
			{
				// The listener only writes to device state; the row's label and the visibility of
				// the frequency, amplitude and duty-cycle rows are recomputed in StateUpdate from
				// tx_ctrl.en.
				m_state_service.GetEmtx().SetTxEnable(enable);
			}
		};

		m_prop_freq = new Properties.PropertyClick();
		m_prop_freq.sort_order = 1;
		m_prop_freq.name = "Frequency";
		m_prop_freq.desc = "Transmit frequency when transmitter is enabled.";
		m_prop_freq.icon_resid = R.drawable.freq;
		m_prop_freq.click_listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CreateNumberPickerDialog(DialogType.FREQ);
			}
		};

		m_prop_amp = new Properties.PropertyClick();
		m_prop_amp.sort_order = 2;
		m_prop_amp.name = "Amplitude";
		m_prop_amp.desc = "Transmit amplitude when transmitter is enabled.";
		m_prop_amp.icon_resid = R.drawable.amp;
		m_prop_amp.click_listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CreateNumberPickerDialog(DialogType.AMP);
			}
		};

		m_prop_duty_cycle = new Properties.PropertyToggle();
		m_prop_duty_cycle.sort_order = 3;
		m_prop_duty_cycle.name = "Duty Cycle";
		m_prop_duty_cycle.desc = "Enables transmitter on/off duty cycle.";
		m_prop_duty_cycle.icon_resid = R.drawable.duty;
		m_prop_duty_cycle.toggle_listener = new Properties.PropertyToggle.ToggleListener()
		{
			@Override
			public void OnToggle(boolean enable)
			{
				// Duty cycle has no flag of its own: it is encoded as nonzero on and off times, so
				// the toggle writes times instead of a boolean.
				DutyCyleToggle(enable);
			}
		};

		m_prop_on_time = new Properties.PropertyClick();
		m_prop_on_time.sort_order = 4;
		m_prop_on_time.name = "Duty Cycle On Time";
		m_prop_on_time.desc = "Duty cycle active transmit time.";
		m_prop_on_time.icon_resid = R.drawable.duty;
		m_prop_on_time.click_listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CreateNumberPickerDialog(DialogType.ON_TIME);
			}
		};

		m_prop_off_time = new Properties.PropertyClick();
		m_prop_off_time.sort_order = 5;
		m_prop_off_time.name = "Duty Cycle Off Time";
		m_prop_off_time.desc = "Duty cycle inactive transmit time.";
		m_prop_off_time.icon_resid = R.drawable.duty;
		m_prop_off_time.click_listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CreateNumberPickerDialog(DialogType.OFF_TIME);
			}
		};

		m_prop_gauge_notify = new Properties.PropertyToggle();
		m_prop_gauge_notify.sort_order = 6;
		m_prop_gauge_notify.name = "Gauge Broken Notify";
		m_prop_gauge_notify.desc = "Enter notify state while gauge plate is broken.";
		m_prop_gauge_notify.icon_resid = R.drawable.gauge;
		m_prop_gauge_notify.toggle_listener = new Properties.PropertyToggle.ToggleListener()
		{
			@Override
			public void OnToggle(boolean enable)
			{
				m_state_service.GetEmtx().SetGaugeNotify(enable);
			}
		};

		m_prop_ntfy_freq = new Properties.PropertyClick();
		m_prop_ntfy_freq.sort_order = 7;
		m_prop_ntfy_freq.name = "Notify Frequency";
		m_prop_ntfy_freq.desc = "Transmit frequency while in notify state.";
		m_prop_ntfy_freq.icon_resid = R.drawable.freq;
		m_prop_ntfy_freq.click_listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CreateNumberPickerDialog(DialogType.NTFY_FREQ);
			}
		};

		m_prop_ntfy_amp = new Properties.PropertyClick();
		m_prop_ntfy_amp.sort_order = 8;
		m_prop_ntfy_amp.name = "Notify Amplitude";
		m_prop_ntfy_amp.desc = "Transmit amplitude while in notify state.";
		m_prop_ntfy_amp.icon_resid = R.drawable.amp;
		m_prop_ntfy_amp.click_listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CreateNumberPickerDialog(DialogType.NTFY_AMP);
			}
		};

		m_prop_ntfy_duty_cycle = new Properties.PropertyToggle();
		m_prop_ntfy_duty_cycle.sort_order = 9;
		m_prop_ntfy_duty_cycle.name = "Notify Duty Cycle";
		m_prop_ntfy_duty_cycle.desc = "Enables transmitter on/off duty cycle in notify state.";
		m_prop_ntfy_duty_cycle.icon_resid = R.drawable.duty;
		m_prop_ntfy_duty_cycle.toggle_listener = new Properties.PropertyToggle.ToggleListener()
		{
			@Override
			public void OnToggle(boolean enable)
			{
				// Like the main duty-cycle toggle, this is encoded in the notify on and off times.
				NtfyDutyCycleToggle(enable);
			}
		};

		m_prop_ntfy_on_time = new Properties.PropertyClick();
		m_prop_ntfy_on_time.sort_order = 10;
		m_prop_ntfy_on_time.name = "Notify Duty Cycle On Time";
		m_prop_ntfy_on_time.desc = "Duty cycle active transmit time in notify state.";
		m_prop_ntfy_on_time.icon_resid = R.drawable.duty;
		m_prop_ntfy_on_time.click_listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CreateNumberPickerDialog(DialogType.NTFY_ON_TIME);
			}
		};

		m_prop_ntfy_off_time = new Properties.PropertyClick();
		m_prop_ntfy_off_time.sort_order = 11;
		m_prop_ntfy_off_time.name = "Notify Duty Cycle Off Time";
		m_prop_ntfy_off_time.desc = "Duty cycle inactive transmit time in notify state.";
		m_prop_ntfy_off_time.icon_resid = R.drawable.duty;
		m_prop_ntfy_off_time.click_listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CreateNumberPickerDialog(DialogType.NTFY_OFF_TIME);
			}
		};
	}

	/**
	 * Enabling writes 1000 ms on and 1000 ms off; disabling writes 0 to both, which StateUpdate
	 * reads as duty cycle disabled because it needs both times nonzero. Any on and off times set
	 * earlier through the pickers are replaced by these values.
	 */
	void DutyCyleToggle(boolean enable)
	{
		if (enable == true) {
			m_state_service.GetEmtx().SetTxOnTime(1000);
			m_state_service.GetEmtx().SetTxOffTime(1000);
		}
		else {
			m_state_service.GetEmtx().SetTxOnTime(0);
			m_state_service.GetEmtx().SetTxOffTime(0);
		}
	}

	/**
	 * Same scheme as DutyCyleToggle, but the enabled default is asymmetric: 300 ms on and 700 ms
	 * off.
	 */
	void NtfyDutyCycleToggle(boolean enable)
	{
		if (enable == true) {
			m_state_service.GetEmtx().SetTxNtfyOnTime(300);
			m_state_service.GetEmtx().SetTxNtfyOffTime(700);
		}
		else {
			m_state_service.GetEmtx().SetTxNtfyOnTime(0);
			m_state_service.GetEmtx().SetTxNtfyOffTime(0);
		}
	}

	@Override
	protected void StateUpdate()
	{
		// The base class runs first; this class then returns early while the state service is not
		// yet bound.
		super.StateUpdate();
		if (m_state_service == null) {
			// State service not yet connected.
			return;
		}
		// Once the service is connected, the status text is hidden for good.
		findViewById(R.id.status_text).setVisibility(View.GONE);

		// Primary controls for setting up transmitter.
		EmtxState emtx = m_state_service.GetEmtx();
		EmtxState.DevTxCtrl tx_ctrl = emtx.GetTxCtrl();
		if (tx_ctrl == null) {
			// Device is invalid.
			Log.e(TAG, "Device state service connected, but does not contain a emtx device.");
			Toast.makeText(this, "Error: Unexpected device state.", Toast.LENGTH_SHORT).show();
			// Without Tx control data there is nothing to show, so the activity closes itself.
			finish();
			return;
		}

		if (!tx_ctrl.valid){
			// Tx is not valid.
			Log.e(TAG, "Device state service connected, but Tx is not valid.");
			Toast.makeText(this, "Error: Unexpected deivce state.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// Transmit enable.
		m_properties.Add(m_prop_en);
		m_properties.Add(m_prop_gauge_notify);
		if (tx_ctrl.en == true){
			m_prop_en.toggle_state = true;
			m_prop_en.state = "Enabled";
			// freq is stored in hundredths of a hertz, e.g. 1500 becomes "15.0 Hz".
			m_prop_freq.state = String.format("%.1f Hz", ((float)tx_ctrl.freq/100.0));
			m_prop_amp.state = String.format("%d%%", tx_ctrl.amp);
			// Duty cycle counts as enabled only when both times are nonzero, matching the zeros
			// written by DutyCyleToggle when disabling.
			if (tx_ctrl.on_time != 0 && tx_ctrl.off_time != 0) {
				m_prop_duty_cycle.toggle_state = true;
				m_prop_duty_cycle.state = "Enabled";
				m_prop_on_time.state = String.format("%d ms", tx_ctrl.on_time);
				m_prop_off_time.state = String.format("%d ms", tx_ctrl.off_time);
				m_properties.Add(m_prop_on_time);
				m_properties.Add(m_prop_off_time);
			}
			else {
				m_prop_duty_cycle.toggle_state = false;
				m_prop_duty_cycle.state = "Disabled";
				m_properties.Remove(m_prop_on_time);
				m_properties.Remove(m_prop_off_time);
			}
			m_properties.Add(m_prop_freq);
			m_properties.Add(m_prop_amp);
			m_properties.Add(m_prop_duty_cycle);
		}
		else {
			m_prop_en.toggle_state = false;
			m_prop_en.state = "Disabled";
			// With transmit disabled, all five dependent rows are hidden, including both time rows
			// whatever the duty-cycle setting.
			m_properties.Remove(m_prop_freq);
			m_properties.Remove(m_prop_amp);
			m_properties.Remove(m_prop_duty_cycle);
			m_properties.Remove(m_prop_on_time);
			m_properties.Remove(m_prop_off_time);
		}

		// Notify rows depend on tx_ctrl.ntfy_en, which no row on this screen writes; they are only
		// shown or hidden here.
		if (tx_ctrl.ntfy_en == true){
			m_prop_ntfy_freq.state = String.format("%.1f Hz", ((float)tx_ctrl.ntfy_freq/100.0));
			m_prop_ntfy_amp.state = String.format("%d%%", tx_ctrl.ntfy_amp);
			// Either time being 0 means notify duty cycle is disabled; e.g. on 300 and off 0 shows
			// "Disabled" and hides both time rows.
			if (tx_ctrl.ntfy_on_time == 0 | tx_ctrl.ntfy_off_time == 0) {
				m_prop_ntfy_duty_cycle.toggle_state = false;
				m_prop_ntfy_duty_cycle.state = "Disabled";
				m_properties.Remove(m_prop_ntfy_on_time);
				m_properties.Remove(m_prop_ntfy_off_time);
			}
			else {
				m_prop_ntfy_duty_cycle.toggle_state = true;
				m_prop_ntfy_duty_cycle.state = "Enabled";
				m_prop_ntfy_on_time.state = String.format("%d ms", tx_ctrl.ntfy_on_time);
				m_prop_ntfy_off_time.state = String.format("%d ms", tx_ctrl.ntfy_off_time);
				m_properties.Add(m_prop_ntfy_on_time);
				m_properties.Add(m_prop_ntfy_off_time);
			}
			m_properties.Add(m_prop_ntfy_freq);
			m_properties.Add(m_prop_ntfy_amp);
			m_properties.Add(m_prop_ntfy_duty_cycle);
		}
		else {
			m_properties.Remove(m_prop_ntfy_freq);
			m_properties.Remove(m_prop_ntfy_amp);
			m_properties.Remove(m_prop_ntfy_duty_cycle);
			m_properties.Remove(m_prop_ntfy_on_time);
			m_properties.Remove(m_prop_ntfy_off_time);
		}

		// Gauge-notify state comes from the gauge block rather than tx_ctrl.
		m_prop_gauge_notify.toggle_state = emtx.GetGauge().notify_while_broken;
		m_prop_gauge_notify.state = emtx.GetGauge().notify_while_broken ? "Enabled" : "Disabled";

		// Row text and membership are only pushed to the list here, after all changes are made.
		m_properties.NotifyPropertiesChanged();
	}

	/**
	 * Builds a picker dialog for one setting: it maps the stored device value to a picker index,
	 * and maps the index back when Set is pressed. Cancelling writes nothing. The clickable rows
	 * that open it are added only in StateUpdate after m_state_service is checked for null.
	 */
	private void CreateNumberPickerDialog(DialogType dialog_type)
	{
		AlertDialog.Builder number_picker_dialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View dialog_view = inflater.inflate(R.layout.dialog_set_frequency, null);
		// final because the Set listeners below read its value after this method returns.
		final NumberPicker picker = (NumberPicker)dialog_view.findViewById(R.id.frequency_picker);
		// ctrl is read once, when the dialog opens, to seed the picker; later device changes do
		// not move it.
		EmtxState.DevTxCtrl ctrl = m_state_service.GetEmtx().GetTxCtrl();

		number_picker_dialog.setView(dialog_view);

		// Turn off long click editing on the picker.
		picker.setLongClickable(false);

		// Picker values 10 to 30 are whole hertz; the 21 labels match that range one to one, so
		// index 0 shows "10 Hz".
		if (dialog_type == DialogType.FREQ || dialog_type == DialogType.NTFY_FREQ) {
			// Set frequency descriptions.
			picker.setMinValue(10);
			picker.setMaxValue(30);
			String labels[] = new String[21];
			for (int i = 0; i < 21; i++) {
				labels[i] = String.format("%d Hz", i + 10);
			}
			picker.setDisplayedValues(labels);
		}
		else if (dialog_type == DialogType.AMP || dialog_type == DialogType.NTFY_AMP) {
			// Set amplitude descriptions
			picker.setMaxValue(100);
			String labels[] = new String[101];
			for (int i = 0; i < 101; i++) {
				labels[i] = String.format("%d%%", i);
			}
			picker.setDisplayedValues(labels);
		}
		else {
			// Set time descriptions
			picker.setMinValue(1);
			picker.setMaxValue(100);
			String labels[] = new String[100];
			for (int i = 0; i < 100; i++) {
				labels[i] = String.format("%d ms", (i+1)*100);
			}
			picker.setDisplayedValues(labels);
		}

		switch (dialog_type) {
			case FREQ:
				number_picker_dialog.setTitle("Set Transmit Frequency");
				// Integer division drops sub-hertz precision, e.g. 1550 opens at 15 and Set writes
				// back 1500.
				picker.setValue(ctrl.freq/100);
				number_picker_dialog.setPositiveButton("Set", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						m_state_service.GetEmtx().SetTxFreq(100*picker.getValue());
					}
				});
				break;
			case AMP:
				number_picker_dialog.setTitle("Set Transmit Amplitude");
				// Amplitude needs no scaling: the picker value is the percent stored on the
				// device.
				picker.setValue(ctrl.amp);
				number_picker_dialog.setPositiveButton("Set", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						m_state_service.GetEmtx().SetTxAmp(picker.getValue());
					}
				});
				break;
			case ON_TIME:
				number_picker_dialog.setTitle("Set Transmit Duty Cycle On Time");
				// Time is stored in ms, e.g. 1000 ms opens at 10 and Set writes back 10*100 =
				// 1000.
				picker.setValue(ctrl.on_time/100);
				number_picker_dialog.setPositiveButton("Set", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						m_state_service.GetEmtx().SetTxOnTime(picker.getValue()*100);
					}
				});
				break;
			case OFF_TIME:
				number_picker_dialog.setTitle("Set Transmit Duty Cycle Off Time");
				picker.setValue(ctrl.off_time/100);
				number_picker_dialog.setPositiveButton("Set", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						m_state_service.GetEmtx().SetTxOffTime(picker.getValue()*100);
					}
				});
				break;
			case NTFY_FREQ:
				number_picker_dialog.setTitle("Set Notify Transmit Frequency");
				picker.setValue(ctrl.ntfy_freq/100);
				number_picker_dialog.setPositiveButton("Set", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						m_state_service.GetEmtx().SetTxNtfyFreq(100*picker.getValue());
					}
				});
				break;
			case NTFY_AMP:
				number_picker_dialog.setTitle("Set Notify Transmit Amplitude");
				picker.setValue(ctrl.ntfy_amp);
				number_picker_dialog.setPositiveButton("Set", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						m_state_service.GetEmtx().SetTxNtfyAmp(picker.getValue());
					}
				});
				break;
			case NTFY_ON_TIME:
				number_picker_dialog.setTitle("Set Notify Transmit Duty Cycle On Time");
				// Same ms scaling as ON_TIME, applied to the notify on time.
				picker.setValue(ctrl.ntfy_on_time/100);
				number_picker_dialog.setPositiveButton("Set", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						m_state_service.GetEmtx().SetTxNtfyOnTime(picker.getValue()*100);
					}
				});
				break;
			case NTFY_OFF_TIME:
				number_picker_dialog.setTitle("Set Notify Transmit Duty Cycle Off Time");
				picker.setValue(ctrl.ntfy_off_time/100);
				number_picker_dialog.setPositiveButton("Set", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						m_state_service.GetEmtx().SetTxNtfyOffTime(picker.getValue()*100);
					}
				});
				break;
		}

		// Show the dialog
		number_picker_dialog.show();
	}
}
