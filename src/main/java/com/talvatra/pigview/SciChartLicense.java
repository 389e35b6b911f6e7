/*
 * Hands a fixed license contract text to the charting library at run time and reports whether that
 * call threw.
 */
package com.talvatra.pigview;

import com.scichart.charting.visuals.SciChartSurface;

public class SciChartLicense
{
	private static final String scichart_license =
			"<LicenseContract>\n" +
					"<LicenseContract>\n" +
					"<Customer>Example Customer</Customer>\n" +
					"<OrderId>ORDER-ID-PLACEHOLDER</OrderId>\n" +
					"<LicenseCount>1</LicenseCount>\n" +
					"<IsTrialLicense>false</IsTrialLicense>\n" +
					"<SupportExpires>04/21/2020 00:00:00</SupportExpires>\n" +
					"<ProductCode>SC-ANDROID-2D-PRO</ProductCode>\n" +
					"<KeyCode>SCICHART-KEY-CODE-PLACEHOLDER</KeyCode>\n" +
					"</LicenseContract>";

	public static final boolean Verify()
	{
		try
		{
			SciChartSurface.setRuntimeLicenseKey(scichart_license);
			return true;
		}
		catch (Exception e)
		{
			// Any exception from the library is swallowed, so a failure shows only as this false
			// result.
			return false;
		}
	}
}
