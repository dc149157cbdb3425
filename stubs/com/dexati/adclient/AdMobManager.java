// Stand-in for the ad client: no ad is ever received, so none is shown.
package com.dexati.adclient;

import android.app.Application;

public class AdMobManager {
	public static boolean isReady(Application application) {
		return false;
	}

	public static void show() {}
}
