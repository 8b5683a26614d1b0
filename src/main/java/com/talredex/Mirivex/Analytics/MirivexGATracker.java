package com.talredex.Mirivex.Analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * Static holder of the Google Analytics tracker. The static send methods only log until
 * setupTracker has run with a non-empty ID.
 */
public class MirivexGATracker {

	public static final String TAG = "MirivexGATracker";
	 
	private static Tracker mGaTracker = null;
	private static MirivexGATracker inastance = null;

	private static Thread.UncaughtExceptionHandler myHandler = null;
	private GoogleAnalytics mGaInstance = null;
	private int sessionTimeOut;

	public MirivexGATracker(){
		// Logging of operation in Console
		Log.d(TAG,"Initializing..");
	}
	
	/**
	 * To make this Singleton
	 * @return the shared tracker wrapper
	 */
	public static MirivexGATracker getInstance(){
		// Created on first call and reused afterwards.
		if(inastance == null){
			inastance = new MirivexGATracker();
		}
		
		return inastance;
	}
	
	/**
	 * setup tracker
	 * @param ctxt
	 * @param gaAppID
	 */
	public void setupTracker(Context ctxt,String gaAppID){
		// A null or empty ID leaves the tracker unset and installs no exception reporter.
		if(!TextUtils.isEmpty(gaAppID)){
			mGaInstance = GoogleAnalytics.getInstance(ctxt.getApplicationContext());
			mGaTracker = mGaInstance.getTracker(gaAppID);
			// Half of the clients send hits.
			mGaTracker.setSampleRate(50.0);
			// mGaInstance is assigned first, since setTracker returns without effect while it is
			// null.
			setTracker(mGaTracker);
			// Pending hits go out every 30 seconds; dispatchEvent and dispatchView also flush
			// right away.
			GAServiceManager.getInstance().setDispatchPeriod(30);
			mGaInstance.setDebug(true);
			
			try {
			// Check if handler is assigned to UncaughtExceptionHandler
			if (myHandler == null) {
				// Installed once per process, since myHandler is static. The reporter is given the
				// previous default handler.
				myHandler = 
				new ExceptionReporter(mGaTracker, GAServiceManager.getInstance() ,
				Thread.getDefaultUncaughtExceptionHandler() ,ctxt);
				// make it the defaultUncaughtExceptionHandler 
				Thread.setDefaultUncaughtExceptionHandler(myHandler);
			}
			
		} catch (Exception e){
			e.printStackTrace();
		}
		}

	}
	
	/**
	 * Tracker to be used by other classes in App to send Analytic
	 * @return the current tracker, or null if not set up
	 */
	public static Tracker getTracker(){
		return mGaTracker;
	}
	
	/**
	 * GoogleAnalytics instance
	 * @return the GoogleAnalytics instance, or null if not set up
	 */
	public GoogleAnalytics getGAInstance(){
		return mGaInstance;
	}

	/**
	 * Close tracker connection
	 */
	public void stopTracker(){
		// Requires setupTracker to have run with an ID, because mGaInstance is dereferenced in
		// both branches.
		if(mGaTracker != null){
			mGaInstance.closeTracker(mGaTracker);
		}else{
			mGaInstance.closeTracker(mGaInstance.getDefaultTracker());
		}
	}

	/**
	 * Associates a Tracker object to be used with the Google Analytics SDK.
	 * @param tracker
	 */
	public void setTracker(Tracker tracker)
	{
		// Ignored until setupTracker has created the GoogleAnalytics instance.
		if(mGaInstance == null) {
			return;
		}

		this.mGaTracker = tracker;
		mGaInstance.setDefaultTracker(tracker);
	}
	
	/**
	 * To push tracking data on to GA site part of GA SDK <br>
	 *  Dispatches pending hits to the GA servers.
	 */
	public static void dispatch(){
		GAServiceManager.getInstance().dispatch();
	}
	
	/**
	 * Pass event type category,action,label or value tracking to GA tracker and finally push this data to GA site
	 * @param category
	 * @param action
	 * @param label
	 * @param value
	 */
	public static void dispatchEvent(String category, String action, String label, long value){
		if(mGaTracker != null){
			Log.d(TAG,"dispatching event "+action+" label "+label);
			mGaTracker.sendEvent(category, action, label, value);
			dispatch();
		}else{
			Log.e(TAG,"Tracker Missing!! Unable to dispatch");
		}
	}
	
	/**
	 * Tracks a page view.
	 * @param viewPath screen/activity name
	 */
	public static void dispatchView(String viewPath) {
		if(mGaTracker != null) {
			Log.d(TAG,"dispatching view "+viewPath);
			mGaTracker.sendView(viewPath);
			dispatch();
		} else {
			Log.e(TAG,"Tracker Missing!! Unable to dispatch");
		}
	}
	
	/**
	 * Track view with Every screen, acitivyt start
	 * @param activityName
	 */
	public void activityStart(String activityName) {
		if (getTracker() == null) { 
			Log.e(TAG,"Tracker Missing, Setup Tracker with GAAccountId");
		} else{
			dispatchView(activityName);
		}
	}
	
	/**
	 * Track Views with every screen, activty stop
	 * @param activity
	 */
	public void activityStop(Activity activity) {
		// Flushes hits still queued when the screen stops.
		dispatch();
	}
}
