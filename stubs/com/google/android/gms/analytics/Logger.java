// Stand-in for Google Analytics' logger: the stand-in's hits are always written to android.util.Log.
package com.google.android.gms.analytics;

public class Logger {
	public static class LogLevel {
		public static final int VERBOSE = 0;
	}

	/**
	 * The level is ignored here, unlike Google Analytics.
	 */
	public void setLogLevel(int level) {}
}
