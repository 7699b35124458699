/*
 * Defines role labels for a registration experiment and reads the stored first analytics custom
 * dimension from shared preferences. Joining the experiment currently returns at once and records
 * nothing.
 */
package net.draveza.analytics;

import net.draveza.helper.FFXSharedPreferences;
import net.draveza.helper.StringHelper;

public class GoogleAnalyticsExperiments {
	public static final String ROLE_DEFERRED_USER = "deferred";
	public static final String ROLE_MANDATORY_USER = "mandatory";
	public static final String ROLE_NOT_INVOLVED_USER = "none";

	public static void participateRegistrationExperiment( String role ) {
		return;
	}

	public static String getGACustomDimension1() {
		String cd1 = FFXSharedPreferences.getString( "GACustonDimension1" );

		// Empty strings become null, so callers have only one "not set" case to test.
		if( StringHelper.isNullOrEmpty(cd1) )
			cd1 = null;
		return cd1;
	}

}
