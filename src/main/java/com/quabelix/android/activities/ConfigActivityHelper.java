/*
 * Holds a log-name constant and the two-hook interface implemented by ConfigActivity and
 * ConfigListActivity.
 */
package com.quabelix.android.activities;

public class ConfigActivityHelper {
	public static final String API_SERVER_LOG = "Api server log";
	
	public static interface ConfigActivityInterface
	{
		public void SetupCrashReports();
		public void SetupTitleBar();
	}
}
