/*
 * Reports this device's push registration to the server from the background service. execute asks
 * for coarse location updates and also schedules SubmitWithoutLocationTask for 30 seconds later;
 * whichever runs first calls submitLocation. submitLocation builds the query parameters and sends
 * a GET to the register feed. It repeats the request to the groups push registration URL when a
 * group user ID is stored. isRegistered keeps the timeout from submitting a second time, and a
 * SUCCESS response with a non-empty REGISTRATIONID sets ApplicationController.isPushCheckDone.
 */
package com.talredex.Mirivex.GCM;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.mirivex.groupchat.utilities.Constants;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.BGService.Tasks.BGServiceTask;
import com.talredex.Mirivex.District.Activity.SchoolDataReader;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.DeviceUuidFactory;
import com.talredex.Mirivex.Utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GCMTask extends BGServiceTask implements LocationListener {

	/**
	 * Values reported to the background service through getID and getPriority.
	 */
	private static final int ID = 450;
	private static final int PRIORITY = 1;

	private static final String TAG = "GCMTask";
	private String registrationID;
	private String deviceUUID;
	private Context context;
	private String usertype = "";
	private SubmitWithoutLocationTask submitWithoutLocationTask;
	private Handler handler;
	private LocationManager locationManager;
	protected Location currentLocation;
	/**
	 * Set only when the register request, and the groups request if one is made, finish without an
	 * exception. A failed location-based submission is therefore retried once without location
	 * when the timeout fires.
	 */
	private boolean isRegistered;

	public GCMTask(String registrationID, String usertype) {
		this.registrationID = registrationID;
		this.usertype = usertype;
		this.submitWithoutLocationTask = new SubmitWithoutLocationTask();
		isRegistered = false;
	}

	@Override
	public void execute(Context context) {
		DeviceUuidFactory factory = new DeviceUuidFactory(context);
		deviceUUID = factory.getDeviceUuid();
		// new Handler() binds to the thread calling execute, so that thread needs a Looper; the
		// delayed runnable runs there.
		handler = new Handler();
		this.context = context;
		long delay = 30000;
		locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setSpeedRequired(true);
		// With enabledOnly false, getBestProvider may return a disabled provider. A GPS choice is
		// swapped for the network provider.
		String bestProvider = locationManager.getBestProvider(criteria, false);
		if (bestProvider.equals(LocationManager.GPS_PROVIDER)) {
			bestProvider = LocationManager.NETWORK_PROVIDER;
		}
		// A minimum time and distance of 0 request updates as often as possible; the first fix
		// removes the listener.
		locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
		// Registers without a location if none arrives in time
		handler.postDelayed(submitWithoutLocationTask, delay);
	}

	private void submitLocation(Context context, Location location) {
		String receiString = "";
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			BasicNameValuePair basicNameValuePair = new BasicNameValuePair("device", deviceUUID);
			nameValuePairs.add(basicNameValuePair);

			BasicNameValuePair pair = new BasicNameValuePair("token", registrationID);
			nameValuePairs.add(pair);

			nameValuePairs.add(new BasicNameValuePair("a", "1"));

			nameValuePairs.add(new BasicNameValuePair("i", context.getResources().getString(R.string.instanceName)));

			nameValuePairs.add(new BasicNameValuePair("v", context.getResources().getString(R.string.coreVersion)));

			// Coordinates are sent only with a fix; the timeout path passes null.
			if (location != null) {
				pair = new BasicNameValuePair("latitude", "" + location.getLatitude());
				nameValuePairs.add(pair);

				pair = new BasicNameValuePair("longitude", "" + location.getLongitude());
				nameValuePairs.add(pair);
			}

			pair = new BasicNameValuePair("gcm", "1");
			nameValuePairs.add(pair);

			if (usertype != null && !usertype.equals("")) {
				pair = new BasicNameValuePair("usertype", usertype);
				nameValuePairs.add(pair);
			}

			new SchoolDataReader(context);

			// Saved school IDs are joined with commas; IDs 12 and 40 become "12,40".
			List<String> list = SchoolDataReader.loadSavedSchoolIds();
			if (list != null && !list.isEmpty()) {
				pair = new BasicNameValuePair("schools", TextUtils.join(",", list));
				nameValuePairs.add(pair);
			}

			SharedPreferences settings = context.getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
			String groupUserId = settings.getString("key_uid", null);
			if (groupUserId != null) {
				nameValuePairs.add(new BasicNameValuePair("uid", groupUserId));
			}

			java.net.URL url;
			String strURL = Utils.buildFeedUrl(context, R.string.c2dmRegisterFeed, nameValuePairs, true);
			Log.d(TAG, "URL " + strURL);
			url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.connect();

			InputStream iStream = connection.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = iStream.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			receiString = new String(bos.toByteArray());
			Log.e(TAG, "receiString ID " + receiString);

			bos.close();
			iStream.close();

			// The groups request reuses the same parameter list, including uid. An exception from
			// it also leaves isRegistered false.
			if (groupUserId != null) {
				registerGCMForGroups(nameValuePairs);
			}
			isRegistered = true;
		} catch (Exception exc) {
			Log.e(TAG, "Submit", exc);
		}

		// receiString stays "" after any exception, so a failed request never sets
		// isPushCheckDone.
		if (!receiString.equals("") && getResponseTag(receiString, "TYPE").equals("SUCCESS")) {
			String registrationID = getResponseTag(receiString, "REGISTRATIONID");
			if (registrationID.length() > 0) {
				ApplicationController.isPushCheckDone = true;
			}
		}
	}

	private void registerGCMForGroups(ArrayList<NameValuePair> nameValuePairs) throws Exception {
		String strURL = Constants.buildFeedUrl(context, R.string.baseGroupsPushRegistrationUrl, nameValuePairs, true);
		Log.d(TAG, "URL " + strURL);
		URL url = new URL(strURL);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.connect();

		InputStream iStream = connection.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = iStream.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		String receiString = new String(bos.toByteArray());
		Log.e(TAG, "receiString ID " + receiString);

		bos.close();
		iStream.close();
	}

	/**
	 * Returns the text between the first opening and first closing tag, or "" if either is missing
	 * or out of order. For "<TYPE>SUCCESS</TYPE>" with tag TYPE, openIndex is 0, valueStart is
	 * 0+4+2=6 and closeIndex is 13, giving "SUCCESS".
	 */
	private String getResponseTag(String response, String tag) {
		int openIndex = response.indexOf("<" + tag + ">");
		int closeIndex = response.indexOf("</" + tag + ">");
		if (openIndex < 0 || closeIndex < 0) {
			return "";
		}
		int valueStart = openIndex + (tag.length() + 2);
		if (valueStart > closeIndex) {
			return "";
		}
		return response.substring(valueStart, closeIndex);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "Location changed calling push");
		// Removing the listener first means only one fix triggers a submission. The delayed
		// runnable still runs later but skips submitting once registration has succeeded.
		locationManager.removeUpdates(this);
		submitLocation(context, location);
	}

	private class SubmitWithoutLocationTask implements Runnable {

		@Override
		public void run() {
			// Stops updates in case no fix ever arrived.
			locationManager.removeUpdates(GCMTask.this);
			if (!isRegistered) {
				submitLocation(context, null);
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public int getID() {
		return ID;
	}

	@Override
	public int getPriority() {
		return PRIORITY;
	}
}
