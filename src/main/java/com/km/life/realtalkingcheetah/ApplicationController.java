package com.km.life.realtalkingcheetah;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

public class ApplicationController extends Application {
	public static final String LOG_TAG = "KM";
	
	// The Google Analytics Tracker singleton class.
	private Tracker tracker;
	// The static singleton object of ApplicationController class.
	private static ApplicationController applicationController = null;
	
	// Holds the property ID to be used to configure the Tracker,
	// the one you created when you configured your app in
	// the Google Analytics dashboard.
	private static final String PROPERTY_ID = "UA-00000000-0";
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance() throws IllegalStateException until this assignment has run.
		applicationController = this;
	}
	
	// Returns an instance of ApplicationController
	public static ApplicationController getInstance() { 
		checkInstance();
		return applicationController;
	}
	
	// Throws an exception if an instance
	// of ApplicationController is not yet created.
	private static void checkInstance() {
		if (applicationController == null) {
			throw new IllegalStateException("Application not yet created !");
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	// Returns the default Tracker instance for this application.
	// Creates a analytics object.
	public synchronized Tracker getTracker() {
		// The tracker is built once, on the first call. Synchronized so concurrent first calls
		// share one Tracker instead of each creating one.
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			tracker = analytics.newTracker(PROPERTY_ID);
			// Advertising ID collection is switched on for every hit this tracker sends.
			tracker.enableAdvertisingIdCollection(true);
		}
		return tracker;
	}
}
