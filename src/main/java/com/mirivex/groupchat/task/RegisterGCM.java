/*
 * Registers the device for GCM push when the app's config feed has push enabled. RegisterReceiver
 * reads the stored user type and then works from one static config parser. On first use the parser
 * loads from cache, and if the cache has nothing it downloads the config feed. Registration then
 * runs at once, or from the feed listener after a 200 result. gcmSetup either sends an existing
 * registration id to a background GCMTask or starts registration with the configured sender id.
 */
package com.mirivex.groupchat.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.mirivex.groupchat.utilities.Constants;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.BGService.Service.BGService;
import com.talredex.Mirivex.GCM.GCMTask;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

public class RegisterGCM {
	private Context context;
	public RegisterGCM(Context context){
		this.context = context;
	}
	
	private SharedPreferences mPrefs;
	private String userType = "";
	/**
	 * Static, so every instance shares it; once created it is reused, and later calls never reload
	 * it.
	 */
	public static ConfigFeedParser configFeedParser;
	public void RegisterReceiver()
	{
		mPrefs = context.getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
        userType = mPrefs.getString("usertype", "");
		if(configFeedParser == null)
		{
			configFeedParser = new ConfigFeedParser();
			configFeedParser.setModelData(Utils.readFromCache(ApplicationController.cacheDir, configFeedParser.getCacheFileName(), configFeedParser.getClass()));
			if(configFeedParser.getParsedData() == null)
			{
				String configFeedURL = Utils.buildFeedUrl(context, R.string.configFeed);
				// When the is_teamreach flag is set, the feed URL comes from Constants instead of
				// Utils.
				if(context.getResources().getBoolean(R.bool.is_teamreach)) {
					configFeedURL = Constants.buildFeedUrl(context, R.string.configFeed);
				}
				DownloadOrRetreiveTask configTask = new DownloadOrRetreiveTask(context, "ConfigFeed", null, configFeedURL, configFeedParser, false, configFeedListener);
				configTask.setCacheMode(false);
				configTask.execute();
			}else{
				 if(configFeedParser.getParsedData().isPushEnabled())
				  {
					 doPushRegistration(userType);
				  }
			}
		}else
		{
		  if(configFeedParser.getParsedData() != null && configFeedParser.getParsedData().isPushEnabled())
		  {
			  doPushRegistration(userType);
		  }
		}
		
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
	
	}
	OnFeedRetreivedListener configFeedListener = new OnFeedRetreivedListener() {

		@Override
		public void onFeedRetrevied(int resultCode) {
			// Any other result code skips registration; a later call registers only if the shared
			// parser then holds data with push enabled.
			if(resultCode == 200)
			{
			  if(configFeedParser.getParsedData() != null && configFeedParser.getParsedData().isPushEnabled())
			  {
				  doPushRegistration(userType);
			  }
			}
			
		}
	};
	
	public void doPushRegistration(String userType)
	{
		// A null user type is sent as an empty string.
		if(userType == null)
		{
			userType = "";
		}
		if(configFeedParser.getParsedData() != null)
		{
			gcmSetup(configFeedParser.getParsedData().getPushId(), userType);
			// The tracker id is also taken from the config, but only when parsed data exists.
			ApplicationController.TRACKER_ID = configFeedParser.getParsedData().getGaAccountCode();
		}
	}
	
	static boolean isGCMReceiverRegistered = false;
	private void gcmSetup(String pushId, String usertype){
		final String regId = GCMRegistrar.getRegistrationId(context	);
		Log.d("GCM", "regId " + regId);

		// With an existing id, the id is only submitted to the background task while the push
		// check is not yet done.
		if (regId != null && !regId.isEmpty()) {
			// Device is already registered on GCM.
			if(!ApplicationController.isPushCheckDone)
			{
				/**
				 * Try Registering GCM ID on a service task
				 */
				BGService.submitTask(context, new GCMTask(regId, usertype));
				
			}
			isGCMReceiverRegistered = true;
		} else {
			// If there is neither a registration id nor a sender id, nothing is registered and the
			// flag keeps its earlier value.
			if(pushId != null && !pushId.equals(""))
			{
				// Not registered yet: register with GCM using the configured sender id.
				isGCMReceiverRegistered = true;
				GCMRegistrar.register(context, pushId);
			}
		}
	}
}
