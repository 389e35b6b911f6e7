/*
 * Base for per-device handlers that turn received bytes into device state. Each handler is built
 * with an Android context, the interface descriptor it serves and an output sink for bytes and
 * notifications. Subclasses must supply byte reception and a sync check, and may override the
 * connection hook. Nested types describe interfaces and device models.
 */
package com.talvatra.pigview.device_state;

import android.content.Context;

public abstract class		DeviceState
{
	/**
	 * Two descriptors match when interface type and address match, while name and device type are
	 * ignored; a's address must not be null.
	 */
	public static boolean CompareItf( final Itf a, final Itf b )
	{
		if( a.itf_type != b.itf_type )
		{
			return false;
		}

		if( a.address.equals( b.address ) == false )
		{
			return false;
		}

		return true;
	}

	public enum ItfType
	{
		BLE_MLDP,
		TRACIO
	}

	public enum DevType
	{
		TRIDENT540,
		TRIDENT540_PDL,
		TRIDENT540_SMART_GUAGE,
		TRIDENT540_1CH_GEOMETRY,
		TRIDENT540_MH_SMART_GUAGE,
		TRIDENT541,
		TRIDENT541_PDL,
		TRIDENT541_SMART_GUAGE,
		TRIDENT541_1CH_GEOMETRY,
		TRIDENT541_MH_SMART_GUAGE,
		TRIDENT542,
		TRIDENT543,
		TRIDENT500,
		TRIDENT_540_LITE,
		TRIDENT_541_LITE,
		TRIDENT_542_LITE,
		TRIDENT_543_LITE,
		TRIDENT_542_PDLDP,
		APEX_AGM,
		S3000,

		TRIDENT540_2022,
		TRIDENT541_2022,
		TRIDENT542_2022,
		TRIDENT543_2022,
		TRIDENT544_2022,
		TRIDENT545_2022,
		TRIDENT546_2022,
		TRIDENT547_2022,
	}

	/**
	 * The sink supplied by the constructor's caller, through which a handler sends bytes out and
	 * raises updates and named actions.
	 */
	public interface DeviceOutputs
	{
		void			TxData( byte[] data );

		void			Update();

		void			BroadcastAction( String action );
	}

	public static class Itf
	{
		public ItfType						itf_type;
		public String						address;
		public String						name;
		public DevType						dev_type;

		public String		DevTypeString()
		{
			// Switching on a null dev_type throws NullPointerException. Every constant has a case,
			// so default only catches constants added without one.
			switch( dev_type )
			{
				case TRIDENT540: 					return "Trident 540";
				case TRIDENT540_PDL: 				return "Trident 540 PDL";
				case TRIDENT540_SMART_GUAGE: 		return "Trident 540 Smart Guage";
				case TRIDENT540_1CH_GEOMETRY: 		return "Trident 540 1CH Geometry";
				case TRIDENT540_MH_SMART_GUAGE: 	return "Trident 540 MH Smart Guage";
				case TRIDENT541: 					return "Trident 541";
				case TRIDENT541_PDL: 				return "Trident 541 PDL";
				case TRIDENT541_SMART_GUAGE: 		return "Trident 541 Smart Guage";
				case TRIDENT541_1CH_GEOMETRY: 		return "Trident 541 1CH Geometry";
				case TRIDENT541_MH_SMART_GUAGE: 	return "Trident 541 MH Smart Guage";
				case TRIDENT542: 					return "Trident 542";
				case TRIDENT543: 					return "Trident 543";
				case TRIDENT500: 					return "Trident 500";
				case APEX_AGM: 						return "Apex AGM";
				case S3000: 						return "S3000";
				case TRIDENT_540_LITE:				return "Trident 540 Lite";
				case TRIDENT_541_LITE: 				return "Trident 541 Lite";
				case TRIDENT_542_LITE: 				return "Trident 542 Lite";
				case TRIDENT_543_LITE: 				return "Trident 543 Lite";
				case TRIDENT_542_PDLDP:				return "Trident 542 PDLDP";

				// The 2022 models reuse the older labels, so the text alone cannot tell
				// TRIDENT540_2022 from TRIDENT540, for example.
				case TRIDENT540_2022:				return "Trident 540";
				case TRIDENT541_2022:				return "Trident 541";
				case TRIDENT542_2022:				return "Trident 542";
				case TRIDENT543_2022:				return "Trident 543";
				case TRIDENT544_2022:				return "Trident 544";
				case TRIDENT545_2022:				return "Trident 545";
				case TRIDENT546_2022:				return "Trident 546";
				case TRIDENT547_2022:				return "Trident 547";

				default: 							return "Unknown";
			}
		}
	}

	protected final Context 				m_context;
	protected final Itf 					m_itf;
	protected int							m_idx;
	protected final DeviceOutputs			m_device_outputs;

	protected			DeviceState( final	Context 		context,
									 final Itf itf,
									 final	DeviceOutputs	device_outputs )
	{
		m_context = context;
		m_itf = itf;
		m_device_outputs = device_outputs;
	}

	public Itf		GetItf()
	{
		return m_itf;
	}

	public abstract void	RxData( final byte[] data );

	/**
	 * The base does nothing here; subclasses may override it.
	 */
	public void				Connected() {};

	public abstract boolean	IsSynced();
}
