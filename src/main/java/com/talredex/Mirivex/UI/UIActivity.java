/*
 * Base activity that loads the app's configuration feed, turns its enabled modules into a sorted
 * list and leaves the drawing to subclasses through setView, insertMenuIcon and isCoverflowSort.
 * On each resume, retreiveData first tries the cached config. When the cache holds enabled
 * modules, onFeedRetrevied runs at once; otherwise a DownloadOrRetreiveTask fetches the config and
 * calls onFeedRetrevied back with its status. The first successful result runs setData, which
 * builds the module list, copies settings into ApplicationController statics, may show the push
 * and reminder dialogs, and then starts a share feed download whose callback is told apart by the
 * isShareTask flag. The class also handles location permission and settings, a share context menu,
 * a clock label and the launching of module screens through selectActivity.
 */
package com.talredex.Mirivex.UI;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mirivex.groupchat.mvp.data.NotificationCountResponse;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.services.MyLocationService;
import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseActivity;
import com.talredex.Mirivex.Common.Activity.CommonLogin;
import com.talredex.Mirivex.Common.ShareAppData;
import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.District.Activity.DistrictPopup;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.GlobalShare.Parser.ShareParser;
import com.talredex.Mirivex.GlobalShare.ShareDialog;
import com.talredex.Mirivex.Notifications.NotificationCountService;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Mirivex;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.Utils.Logging;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.WebView.Activity.URLWebView;
import com.talredex.Mirivex.fcm.MirivexFCMInstanceIDService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import timber.log.Timber;

/**
 * Subclasses supply setView, insertMenuIcon and isCoverflowSort. The mode given to the constructor
 * decides whether onContentChanged wires a ListView with id ui_list.
 */
public abstract class UIActivity extends BaseActivity implements
		OnFeedRetreivedListener {
    private static final String TAG = "BaseActivity";

	protected Context context;
	protected ApplicationController controller;

	private ProgressDialog progressDialog;
	protected Resources res;

	/**
	 * Set once in onCreate from isCoverflowSort; setConfigData sorts on flow order when it is true
	 * and on list order when it is false.
	 */
	protected boolean isCoverFlowSort = false;
	/**
	 * Optional clock label; while it is null, renewTime schedules nothing and updateTime writes
	 * nothing.
	 */
	protected TextView time = null;
	private final Handler timeHandler = new Handler();

	/**
	 * These flags are copied from ApplicationController in onCreate for subclasses to read.
	 */
	protected boolean isXHighResolution = false;
	protected boolean isHighResolution = false;
	protected boolean isLowResolution = false;
	protected boolean isWide = false;
	// This contains the resolution right now
	protected float density = 1f;

	/**
	 * Becomes true only when setData runs to its end, so later successful config results skip the
	 * full setup and only close the fetch dialog.
	 */
	private boolean isViewSet = false;
	/**
	 * Maps a subclass key to a drawable id; it is cleared and refilled through insertMenuIcon each
	 * time setData runs.
	 */
	protected HashMap<Integer, Integer> menuIcons = new HashMap<>();

	// feed download retrying
	private int counter = 0;
	/**
	 * onResume resets counter to 0, so setConfigData retries twice after the first empty result
	 * and shows the no-data dialog on the third.
	 */
	private static final int MAX_TRIES = 2;
	/**
	 * Index into sortModules of the module marked default in flow; it stays 0 when no module
	 * carries that flag.
	 */
	private int defaultPos = 0;

	private AlertDialog reminderAlertDialog;
	private AlertDialog pushAlertDialog;
	/**
	 * Loaded from the u360prefs file in setData and updated by the push dialog buttons.
	 */
	private boolean isPushOn;
	private boolean isPushSetToForget;

	/**
	 * Rebuilt with downloaded share data once the share feed arrives.
	 */
	private ShareDialog shareAppDialog;
	protected ShareParser shareFeedParser;
	protected ArrayList<Module> sortModules;
	/**
	 * Holds only the most recently started download; the share download started after setData
	 * replaces the config task here, so onDestroy cancels only the latest one.
	 */
	private DownloadOrRetreiveTask downloadTask;
	private NotificationCountResultReceiver mNCResultReceiver;

    // Weather imgIds
	protected int[] weatherImageIds = { R.drawable.wx_65, R.drawable.wx_66,
			R.drawable.wx_67, R.drawable.wx_68, R.drawable.wx_69,
			R.drawable.wx_70, R.drawable.wx_71, R.drawable.wx_72,
			R.drawable.wx_73, R.drawable.wx_74, R.drawable.wx_75,
			R.drawable.wx_76, R.drawable.wx_77, R.drawable.wx_78,
			R.drawable.wx_79, R.drawable.wx_80, R.drawable.wx_81,
			R.drawable.wx_82, R.drawable.wx_83, R.drawable.wx_84,
			R.drawable.wx_85, R.drawable.wx_86, R.drawable.wx_87,
			R.drawable.wx_88, R.drawable.wx_89, R.drawable.wx_90,
			R.drawable.wx_91, R.drawable.wx_92, R.drawable.wx_93,
			R.drawable.wx_98, R.drawable.wx_99, R.drawable.wx_94,
			R.drawable.wx_95, R.drawable.wx_96, R.drawable.wx_97,
			R.drawable.wx_100, R.drawable.wx_101, R.drawable.wx_102,
			R.drawable.wx_103, R.drawable.wx_104, R.drawable.wx_105,
			R.drawable.wx_106, R.drawable.wx_107, R.drawable.wx_108,
			R.drawable.wx_109, R.drawable.wx_110, R.drawable.wx_111,
			R.drawable.wx_112, R.drawable.wx_113, R.drawable.wx_114,
			R.drawable.wx_115, R.drawable.wx_116 };

	/**
	 * Set when a config download starts or when the fetch dialog is created; cleared when
	 * onFeedRetrevied removes that dialog or when setData finishes.
	 */
	private boolean isFetchDataDialogShown = false;

	/**
	 * Marks the pending download as the share feed, so onFeedRetrevied treats its result as share
	 * data rather than config.
	 */
	private boolean isShareTask = false;

	/**
	 * Static and public, so the value from the latest parsed config is seen by every screen in the
	 * process.
	 */
	public static boolean isBadgeIndicatorOn;

	protected static final int DIALOG_NO_DATA = 0;
	protected static final int DIALOG_FETCH_DATA = 1;
	/**
	 * Fixed at construction; only LIST_MODE makes onContentChanged look up and wire the list.
	 */
	private final int mode;
	public static final int LIST_MODE = 0;
	public static final int REGULAR_MODE = 1;
	/**
	 * Static, so the district popup is started at most once per process, even across activity
	 * instances.
	 */
	private static boolean showDistPopup = true;
	/**
	 * Accessibility state captured at construction; onResume compares it with the current state to
	 * decide whether to relaunch the main screen.
	 */
	private boolean isAccessibilityUI;

	// Date format of the reminder date
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
			Locale.getDefault());

	/**
	 * Forwards list clicks to onListItemClick, which subclasses override; onContentChanged
	 * installs it on the list.
	 */
	private final AdapterView.OnItemClickListener mOnClickListener = (parent, view, position, id) ->
			onListItemClick((ListView) parent, view, position, id);

	/**
	 * The default constructor uses REGULAR_MODE, so no ListView is looked up.
	 */
	public UIActivity() {
		this.mode = REGULAR_MODE;
		this.isAccessibilityUI = ApplicationController.isAccessibilityEnabled();
	}

	public UIActivity(int mode) {
		this.mode = mode;
		this.isAccessibilityUI = ApplicationController.isAccessibilityEnabled();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registerReceiver call in onResume, keeping the group broadcast receiver
		// registered only while the activity is in the foreground.
		unregisterReceiver(receiver);
	}

	public void putMenuIconDrawable(int key, int value) {
		menuIcons.put(key, value);
	}

	/**
	 * menuIcons.get returns null for a missing key, and unboxing that null throws. The exception
	 * is caught and the icon stored under key 16 is used instead; if that key is missing too, the
	 * exception escapes.
	 */
	public int getMenuIconDrawable(int key) {
		int retValue;
		try {
			retValue = menuIcons.get(key);
		} catch (Exception e) {
			Timber.tag(TAG).d("Icon missing at " + key + " setting links icon");
			retValue = menuIcons.get(16);
		}

		return retValue;
	}

    /**
     * Needs mList, which onContentChanged sets only in LIST_MODE.
     */
    public void setSelection(int inPosition) {
    	this.mList.setSelection(inPosition);
    }
    
    public ListView getListView() {
    	return this.mList;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored so listeners and helpers can reach the activity as a plain Context; the
		// notification count receiver is created here and handed to NotificationCountService on
		// every resume.
		this.context = this;

        // Create the result receiver
        mNCResultReceiver = new NotificationCountResultReceiver(new Handler());

		RestoreTheme();

		this.controller = (ApplicationController) this.getApplicationContext();

		// Parsers are created only when absent, so a subclass that sets them before calling super
		// keeps its own. The config parser flag is true unless the useContact string equals
		// "true".
		if (this.configFeedParser == null) {
			this.configFeedParser = new ConfigFeedParser(!this.getString(R.string.useContact).equals("true"));
		}
		if (this.shareFeedParser == null) {
			this.shareFeedParser = new ShareParser();
		}
		this.isXHighResolution = ApplicationController.isXHighResolution;
		this.isHighResolution = ApplicationController.isHighResolution;
		this.isLowResolution = ApplicationController.isLowResolution;
		this.isWide = ApplicationController.isWide;
		this.density = ApplicationController.density;
		this.res = this.getResources();

		// A default share dialog is built up front so the share menu works before the share feed
		// arrives.
		final ShareAppData shareAppData = new ShareAppData(this);
		shareAppDialog = new ShareDialog(this, shareAppData);

		isCoverFlowSort = isCoverflowSort();

        // Not cancelable, so the user cannot dismiss it while data loads; onCreateDialog returns
        // this same instance for DIALOG_FETCH_DATA.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setCancelable(false);
		this.progressDialog.setMessage(res.getString(R.string.loading));

		// Stores a derived highlight colour: the hilite_blue resource passed through
		// Utils.createGradEndColor with 0.3f, written as "#" followed by its hex digits.
		ThemeManager.setCustomColor("hilite_blue", "#" + Integer.toHexString(Utils.createGradEndColor(this.context, (this.context.getResources().getColor(R.color.hilite_blue)), 0.3f)));

		// When either permission flag is set, the events topic subscription waits for a granted
		// permission in onRequestPermissionsResult. When neither flag is set, the topic is
		// subscribed right away.
		if (getResources().getBoolean(R.bool.checkPermissions) || getResources().getBoolean(R.bool.checkLocationPermissions)) {
			// Missing coarse location leads to a request for both location permissions with code
			// 1004. If coarse location is already granted, the location settings check runs at
			// once.
			if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_COARSE_LOCATION},
						1004);
			} else {
				showLocationSettingsRequest(this);
			}
		} else {
			FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.events));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The request code is not examined. Only grantResults[0] is checked, which for the request
		// from onCreate is ACCESS_FINE_LOCATION; an empty array, as after a cancelled request,
		// skips both steps.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			showLocationSettingsRequest(this);

			FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.events));
		}
	}

	/**
	 * Asks Play services whether the device settings allow high-accuracy updates every 10 seconds,
	 * with 5 seconds as the fastest rate. On success, MyLocationService starts only if both
	 * location permissions are granted.
	 */
	private void showLocationSettingsRequest(Context context) {
		LocationRequest mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(10000);
		mLocationRequest.setFastestInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
		SettingsClient client = LocationServices.getSettingsClient(context);
		Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
		task.addOnSuccessListener(this, locationSettingsResponse -> {
			Timber.d("Location is enabled");
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)	== PackageManager.PERMISSION_GRANTED) {
				startService(new Intent(this, MyLocationService.class));
			}
		});
		task.addOnFailureListener(this, e -> {
			Timber.d("Location is not enabled: %s", e.getMessage());
			// Only a ResolvableApiException can open the system prompt, using request code 202;
			// its result reaches onActivityResult, which only calls setView. Other failures end
			// with the log line.
			if (e instanceof ResolvableApiException) {
				try {
					ResolvableApiException resolvable = (ResolvableApiException) e;
					resolvable.startResolutionForResult(this, 202);
				} catch (IntentSender.SendIntentException sendEx) {
					// Ignore the error
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Starting the result receiver
        Intent messagingIntent = new Intent(this, NotificationCountService.class);
        // NotificationCountService reports back through mNCResultReceiver, which is passed under
        // this extra key.
        messagingIntent.putExtra("androidx.multidex.RECEIVER", mNCResultReceiver);
        startService(messagingIntent);

        //Registering the group broadcast receiver
        IntentFilter filter = new IntentFilter();
        // Registered on every resume and removed in onPause, so registrations stay balanced.
        filter.addAction("group_list");
        registerReceiver(receiver, filter);

		System.gc();

		// Resetting the retry counter gives each resume a fresh MAX_TRIES budget.
		this.counter = 0;
		// re-setting the isCelsius setting
		if (!ApplicationController.isCelsius && this.configFeedParser.getParsedData() != null) {
			// Only a false value is refreshed from the parsed config, so a true value stays true
			// here; setData later sets it from the config directly.
			ApplicationController.isCelsius = this.configFeedParser.getParsedData().isCelsius();
		}

		// If accessibility was toggled while the activity was away, the main screen for the
		// current UI is started with CLEAR_TOP and this activity finishes. retreiveData below
		// still runs in that case.
		if(isAccessibilityUI != ApplicationController.isAccessibilityEnabled()) {
			isAccessibilityUI = ApplicationController.isAccessibilityEnabled();
			final Intent activityChooser = Utils.switchMainScreen(this.controller, this.context, ApplicationController.isInPrimaryUI());
			activityChooser.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(activityChooser);
			finish();
		}

		retreiveData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
		// Cancels the download currently referenced and dismisses dialogs that are still showing,
		// so none outlive the window.
		if(downloadTask != null) {
			downloadTask.cancel(true);
		}
		if(pushAlertDialog != null && pushAlertDialog.isShowing()) {
			pushAlertDialog.dismiss();
		}
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {

		// Ok starts the Mirivex activity and finishes this one, so the config load begins again.
		// Later ends the whole process.
		case DIALOG_NO_DATA:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// Get the required dialog
			builder.setMessage("This application requires an active internet connection, Please press Ok to try again")
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int whichButton) {

									final Intent myIntent = new Intent(UIActivity.this, Mirivex.class);
									startActivity(myIntent);
									finish();

								}
							})

					.setNegativeButton("Later",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int which) {

									android.os.Process.killProcess(android.os.Process.myPid());
								}
							});
			return builder.create();

		case DIALOG_FETCH_DATA:
			isFetchDataDialogShown = true;
			// The same progressDialog instance is reused. The flag lets onFeedRetrevied remove this
			// dialog after a redownload; removeDialog does nothing when it was never shown.
			return progressDialog;
		}

		return null;

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		this.getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The send-log and push-id items are hidden in the options menu; their handlers sit in
		// onContextItemSelected.
		MenuItem sendLog = menu.findItem(R.id.itemSendLog);
		sendLog.setVisible(false);
		sendLog.setEnabled(false);

        MenuItem pushId = menu.findItem(R.id.itemPushId);
        pushId.setVisible(false);
        pushId.setEnabled(false);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Read once in onCreate; true selects flow sort and false selects list sort in setConfigData.
	 */
	public abstract boolean isCoverflowSort();

	/**
	 * Called from setData right after menuIcons is cleared, so implementations refill it through
	 * putMenuIconDrawable.
	 */
	public abstract void insertMenuIcon();

	public void setContextMenuView(View v) {
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
		// Every context menu gets the share items, which onContextItemSelected handles.
		this.getMenuInflater().inflate(R.menu.sharemenu, menu);
		menu.setHeaderTitle(R.string.shareapp);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Timber.tag("Mirivex").e("Entering onMenuItemSelected - %s",  item.toString());

		// Each matching branch consumes the item by returning true; unmatched items fall through
		// to the superclass.
		if (item.getItemId() == R.id.itemInformation) {
			this.switchToInfo();
			return true;
		}

		if (item.getItemId() == R.id.itemShareTest) {
			shareAppDialog.showDialog(this.context);
			return true;
		}

		if (item.getItemId() == R.id.itemShareEmail) {
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, this.res.getString(R.string.subject));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, this.res.getString(R.string.body));
			emailIntent.setType("message/rfc822");
			this.startActivity(Intent.createChooser(emailIntent, this.res.getString(R.string.shareapp)));

			return true;
		}

		// Opens the messaging app with the short body through the vnd.android-dir/mms-sms type.
		if (item.getItemId() == R.id.itemShareSMS) {
			final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setType("vnd.android-dir/mms-sms");
			sendIntent.putExtra("sms_body", this.res.getString(R.string.bodyShort));
			this.startActivity(sendIntent);
			return true;
		}

		if (item.getItemId() == R.id.itemShareMore) {
			final Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.res.getString(R.string.subject));
			sendIntent.putExtra(Intent.EXTRA_TEXT, this.res.getString(R.string.body));
			sendIntent.setType("text/plain");
			this.startActivity(Intent.createChooser(sendIntent, this.res.getString(R.string.shareapp)));
			return true;
		}

		if (item.getItemId() == R.id.itemSendLog) {
			new Logging(this).collectAndSendLog();
			return true;
		}

        if (item.getItemId() == R.id.itemPushId) {
            // Reads the registration id from u360prefs and shows "UnKnown" when none is stored.
            final SharedPreferences prefs = this.getSharedPreferences("u360prefs", MODE_PRIVATE);
            final String pushID = prefs.getString("RegPushID", "UnKnown");
			Toast.makeText(this.context, "PushRegId: " + pushID, Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onContextItemSelected(item);
	}

	@Override
	protected final void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public final void onContentChanged() {
		super.onContentChanged();
	    // In LIST_MODE, each content change rebinds the ui_list view. The first call only marks
	    // the start as finished; later calls reapply the stored adapter to the new list, so the
	    // adapter survives repeated setContentView calls.
	    if (this.mode == LIST_MODE) {
	    	View emptyView = new View(this);
	    	this.mList = (ListView)findViewById(R.id.ui_list);
            // flag to effect focus of ListView or its items
            Utils.enableFocusToList(this, this.mList);
	    	if (this.mList == null) {
	    	    throw new RuntimeException(
	    	            "Your content must have a ListView whose id attribute is " +
	    	            "'R.id.ui_list'");
	    	}
	    	// The empty view is never added to the layout, so an empty adapter hides the list with
	    	// nothing shown in its place.
	    	this.mList.setEmptyView(emptyView);
	    	this.mList.setOnItemClickListener(this.mOnClickListener);
	    	if (this.mFinishedStart) {
	    	    setListAdapter(this.mAdapter);
	    	}
	    	this.mFinishedStart = true;
	    }
	}

	protected ListAdapter mAdapter;
	protected ListView mList;
	private boolean mFinishedStart = false;

	/**
	 * Requires mList to have been set by onContentChanged in LIST_MODE; the lock is the activity
	 * itself.
	 */
	public void setListAdapter(ListAdapter adapter) {
		synchronized (this) {
			this.mAdapter = adapter;
			this.mList.setAdapter(this.mAdapter);

            //flag to effect focus of ListView or its items
            Utils.enableFocusToList(this, this.mList);
        }
	}

	/**
	 * Flips the global primary/secondary UI choice, then starts the matching main screen and
	 * finishes this one.
	 */
	public void toggleUI() {
		ApplicationController.togglePrimaryUI();
		final Intent activityChooser = Utils.switchMainScreen(this.controller, this, ApplicationController.isInPrimaryUI());
		this.startActivity(activityChooser);
		finish();
	}

	public void switchToInfo() {
		ActivityPicker.setGroup(false);
		// ActivityPicker keeps its flags statically, so the group flag left by an earlier
		// selectActivity is reset before picking.
		final Intent detailIntent = ActivityPicker.pickActivity(this, 28, 9999, null, null, null, false);
		this.startActivity(detailIntent);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
    	return;
    }
    
    /**
     * Builds the launch intent for a module. The display name goes to the tracker with spaces
     * turned into underscores, so "School News" becomes School_News. The module id is saved as
     * current so getDefaultPos can return to it later.
     */
    protected Intent selectActivity(final Module module) {
		// Log the display name with the module selection
		ApplicationController.sendTrackerEvent("Module Selected",
				module.getDisplayName().replace(" ","_"), module.getDisplayName().replace(" ","_"), 0);

		controller.setCurrentModuleId(module.getId());
		
		// Each ActivityPicker flag is set to whether the security value matches, ignoring case.
		// With a null security value, all flags keep whatever an earlier selection set.
		if (module.getSecurity() != null) {
			ActivityPicker.setProtected(module.getSecurity().equalsIgnoreCase("protected"));
			ActivityPicker.setPrivate(module.getSecurity().equalsIgnoreCase("private"));
			ActivityPicker.setGroup(module.getSecurity().equalsIgnoreCase("group"));
			ActivityPicker.setIsPrivateBlackBoard(module.getSecurity().equalsIgnoreCase("privateBlackBoard"));
		}

		final Intent intent = ActivityPicker.pickActivity(this, module.getId(), 9999,
				module.getBaseModuleId(), module.getFeedURL(), module.getDisplayName(), null, module.isDistrictApp());
		// A non-empty feed URL replaces the picked screen with URLWebView.
		if (module.getFeedURL() != null && module.getFeedURL().length() > 0) {
			intent.setClass(this.context, URLWebView.class);
		}
		// For protected, private, group or privateBlackBoard modules, the target class name
		// (URLWebView when replaced above) goes into activity_name and CommonLogin is launched
		// instead. This happens only when config data has been parsed.
		if (module.getSecurity() != null && (module.getSecurity().equalsIgnoreCase("protected")
		|| module.getSecurity().equalsIgnoreCase("private") || module.getSecurity().equalsIgnoreCase("group")
				|| module.getSecurity().equalsIgnoreCase("privateBlackBoard"))
				&& configFeedParser.getParsedData() != null) {
			intent.putExtra("activity_name", intent.getComponent().getClassName());
			intent.setClass(this.context, CommonLogin.class);
		}
		intent.putExtra("useBrowser", module.isUseExternalBrowser());
		intent.putExtra("isInitialCategory", module.isInitialCategory());
		intent.putExtra("isSkipDetails", module.isSkipDetails());
		return intent;
    }

	public void onItemClick(final Module module) {
		// Stores the module's lastUpdated value under mid_<id> in BulletinsPrefs before launching;
		// for example, id 12 writes mid_12.
		this.getSharedPreferences("BulletinsPrefs", MODE_PRIVATE).edit().putLong("mid_" + module.getId(), module.getLastUpdated()).apply();
		final Intent activityChooser = selectActivity(module);
		if (activityChooser != null) {
			// Uses request code 0; the return lands in onActivityResult, which redraws through
			// setView.
			this.startActivityForResult(activityChooser, 0);
		} else {
			Timber.tag(TAG).d("ERROR: Module not found");
		}
	}

	/**
	 * Shows the time at once, drops any pending tick and schedules a new one a second later, so
	 * repeated calls never stack runnables.
	 */
	protected void renewTime() {
		updateTime();
		this.timeHandler.removeCallbacks(this.updateTimeTask);
		if(this.time != null) {
			this.timeHandler.postDelayed(this.updateTimeTask, 1000);
		}
	}
	
	protected void stopTime() {
		if (this.timeHandler != null) {
			this.timeHandler.removeCallbacks(this.updateTimeTask);
		}
	}

	/**
	 * Formats the current time as hour, minutes and AM/PM marker in the default locale, for
	 * example 2:05 PM.
	 */
	private void updateTime() {

	    Date currentTime = new Date(System.currentTimeMillis());
	    SimpleDateFormat timeDisplay = new SimpleDateFormat("h:mm a", Locale.getDefault());

		// Set the time
		if (time != null) {
			time.setText(timeDisplay.format(currentTime));
		}
	}

	// Runs without a timer by reposting this handler at the end of the runnable 
	private final Runnable updateTimeTask = new Runnable() {
		// After the first tick, it reposts itself every 10 ms until stopTime removes it from the
		// handler.
		public void run() {
			updateTime();
			timeHandler.postDelayed(this, 10);
		}
	};

	/**
	 * Copies the enabled modules into sortModules, sorts them and records the default-in-flow
	 * position. It returns false when none are enabled, after either starting another retreiveData
	 * or, once counter has reached MAX_TRIES, showing DIALOG_NO_DATA.
	 */
	public boolean setConfigData() {

		this.sortModules = new ArrayList<>();
		// The module should be enabled
		for (final Module module : this.configFeedParser.getParsedData().getModules()) {
			if (module.isEnabled()) {
				this.sortModules.add(module);
			}
		}
		// if there is no data, retry until MAX_TRIES is reached
		if (this.sortModules.isEmpty()) {
			if(counter == MAX_TRIES) { // i.e. already tried MAX_TRIES times
				showDialog(DIALOG_NO_DATA);
			} else {
				counter++;
				retreiveData();
			}
			return false;
		}
		
		Timber.tag(TAG).d("default pos is %s", this.defaultPos);
		// Sorts ascending by flow sort or by list sort; List.sort is stable, so modules with equal
		// keys keep their feed order.
		this.sortModules.sort((module1, module2) -> {
			if (isCoverFlowSort) {
				return Integer.compare(module1.getFlowSort(), module2.getFlowSort());
			} else {
				return Integer.compare(module1.getListSort(), module2.getListSort());
			}
		});

		// The last module flagged default in flow wins; when none is flagged, defaultPos keeps its
		// previous value.
		int pos = 0;
		for (Module module : sortModules) {
			if (module.isDefaultInFlow()) {
				defaultPos = pos;
			}
			pos++;
		}

		return true;
	}

	protected ArrayList<Module> getSortedModules() {
		return this.sortModules;
	}

	/**
	 * Needs sortModules, which exists only after setConfigData has run. It returns a new list of
	 * the enabled modules in ascending list sort order and leaves sortModules untouched.
	 */
	protected ArrayList<Module> getSortedListModules() {
		ArrayList<Module> listModules = new ArrayList<>();
		for (final Module module : this.sortModules) {
			if (module.isEnabled()) {
				listModules.add(module);
			}
		}
		// Sort based on list sort
		Collections.sort(listModules, (o1, o2) -> {
			if (o1.getListSort() == o2.getListSort()) {
				return 0;

			} else if (o1.getListSort() < o2.getListSort()) {
				return -1;
			}
			return 1;
		});
		
		return listModules;
	}

	protected HashMap<Integer, Integer> getIconsMap() {
		return this.menuIcons;
	}
	
	/**
	 * Prefers the last opened module. When the controller's current module id is positive and
	 * found in sortModules, its index replaces the default-in-flow index; for example, with ids 5,
	 * 9, 3 and current id 3 the result is 2.
	 */
	protected int getDefaultPos() {
		int defaultPos = this.defaultPos;
		
		// Check for last used view
		final int currentModuleId = controller.getCurrentModuleId();
		if (currentModuleId > 0) {
			int pos = 0;
			for (Module module : sortModules) {
				if (module.getId() == currentModuleId) {
					defaultPos = pos;
				}
				pos++;
			}
		}
		return defaultPos;
	}

	/**
	 * Either answer saves the checkbox as isPushSetToForget along with isPushEnabled, and Yes also
	 * starts push registration. setData shows this dialog only while both values are false and the
	 * config enables push.
	 */
	protected AlertDialog createPushAlertDialog() {
		View checkBoxView = LayoutInflater.from(this).inflate(R.layout.uiactivity_dialog_pushrequest_main, null);
		final CheckBox checkBox = checkBoxView.findViewById(R.id.uiactivity_dialog_push_checkBox);
		// When checkPermissions is false, the layout's extra text view is hidden.
		if (!getResources().getBoolean(R.bool.checkPermissions)) {
			View textTV = checkBoxView.findViewById(R.id.uiactivity_dialog_push_text);
			textTV.setVisibility(View.GONE);
		}

		// build alert dialog
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		// Set the Dialog title
		dialogBuilder.setTitle(R.string.app_label);
		dialogBuilder.setMessage("Would you like to enable push notification?");
		dialogBuilder.setView(checkBoxView);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton("Yes", (dialog, whichButton) -> {
			dialog.dismiss();
			writePrefsBoolean(new String[]{"isPushEnabled", "isPushSetToForget"},
					new boolean[]{true, checkBox.isChecked()});
			isPushOn = true;
			isPushSetToForget = checkBox.isChecked();
			MirivexFCMInstanceIDService.doPushRegistration();
		}).setNegativeButton("No",(dialog, which) -> {
			dialog.dismiss();
			writePrefsBoolean(new String[] {"isPushEnabled", "isPushSetToForget"},
					new boolean[] {false, checkBox.isChecked()});
			isPushOn = false;
			isPushSetToForget = checkBox.isChecked();
		});
		// Create the alert dialog
		final AlertDialog dialogDetails = dialogBuilder.create();
		dialogDetails.setOnCancelListener(DialogInterface::dismiss);
		return dialogDetails;
	}

	///////////////// For Setting Reminder //////////////////

	protected AlertDialog createReminderAlertDialog() {
		// Reads title, text and link from the parsed config, so that data must not be null.
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(configFeedParser.getParsedData().getReminderTitle());
		// The "more info.." suffix is added when the link is non-null but made clickable only when
		// the link is non-empty. The span covers the 11 characters of that suffix, starting where
		// indexOf finds it.
		String text = configFeedParser.getParsedData().getReminderText()
				+ ((configFeedParser.getParsedData().getReminderLink() != null) ? "\nmore info.." : "");
		SpannableString ss = new SpannableString(text);
		if (!TextUtils.isEmpty(configFeedParser.getParsedData().getReminderLink())) {
			final int index = text.indexOf("more info..");
			ss.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					getDetails(configFeedParser.getParsedData().getReminderLink());
				}
			}, index, index + 11, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}

		dialogBuilder.setCancelable(true);
		TextView message = new TextView(this.context);
		message.setText(ss);
		message.setTextSize(Utils.dipConverter(this.context, 15));
		message.setTextColor(ContextCompat.getColor(this.context, R.color.white));
		// left padding for the message text
		message.setPadding(Utils.dipConverter(this.context, 10), 0, 0, 0);
		// LinkMovementMethod is what lets the ClickableSpan respond to taps in a plain TextView.
		message.setMovementMethod(LinkMovementMethod.getInstance());
		dialogBuilder.setView(message);
		dialogBuilder.setPositiveButton("OK", (dialog, whichButton) -> dialog.dismiss());

		// Create the alert dialog
		final AlertDialog dialogDetails = dialogBuilder.create();
		dialogDetails.setOnCancelListener(DialogInterface::dismiss);
		return dialogDetails;
	}

	/**
	 * Dismisses the stored reminder dialog, which showReminderDialog sets, before opening the link
	 * in URLWebView.
	 */
	private void getDetails(String link) {
		reminderAlertDialog.dismiss();
		final Intent urlView = new Intent(this, URLWebView.class);
		urlView.putExtra("Link", link);
		urlView.putExtra("Title", "Details");
		this.startActivityForResult(urlView, 0);
	}

	/**
	 * Returns true while the parsed due date is still in the future. If parsing fails, date keeps
	 * the value taken just before currentDate, so before returns false and no reminder shows.
	 */
	protected boolean checkReminder(String dueDate) {
		Date date = new Date();
		try {
			date = sdf.parse(dueDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// get current
		Date currentDate = Calendar.getInstance().getTime();
		Timber.tag("CurrentDate").d(currentDate.toString());
		if (date != null){
			Timber.tag("ReminderDate").d(date.toString());
		}

		return currentDate.before(date);
	}

	/**
	 * keys and vals are parallel arrays, so vals needs at least keys.length entries. apply makes
	 * the values readable at once but writes them to disk later.
	 */
	protected void writePrefsBoolean(final String[] keys, final boolean[] vals) {
		SharedPreferences sp = this.getSharedPreferences("u360prefs", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sp.edit();
		for (int i = 0; i < keys.length; i++) {
			spEditor.putBoolean(keys[i], vals[i]);
		}
		spEditor.apply();
	}

	/**
	 * Missing keys read as false, so a fresh install counts as push off and not set to forget.
	 */
	private boolean readPrefsBoolean(final String key) {
		SharedPreferences sp = this.getSharedPreferences("u360prefs", MODE_PRIVATE);
		return sp.getBoolean(key, false);
	}

	/**
	 * Loads the cached config into the parser and copies its primary and secondary UI choices.
	 * With at least one enabled module, status 200 is delivered synchronously; otherwise the
	 * config is downloaded with cache mode off and onFeedRetrevied gets the result later.
	 */
	private void retreiveData() {
		String configFeed = "Config";
		final String configFileName = configFeedParser.getCacheFileName();
		this.configFeedParser.setModelData(Utils.readFromCache(ApplicationController.cacheDir,
				configFileName, configFeedParser.getClass()));
		int moduleCount = 0;
		if (this.configFeedParser.getParsedData() != null) {
			// Need to set the UI settings
			ApplicationController.primaryUI = this.configFeedParser.getParsedData().getPrimaryUI();
			ApplicationController.secondaryUI = this.configFeedParser.getParsedData().getSecondaryUI();
			// Module count
			for (final Module module : this.configFeedParser.getParsedData().getModules()) {
				if (module.isEnabled()) {
					moduleCount++;
				}
			}

		}
		if (this.configFeedParser.getParsedData() != null && moduleCount != 0) {
			onFeedRetrevied(200);
		} else {
			this.isFetchDataDialogShown = true;
			final String configFileURL=Utils.buildFeedUrl(this, R.string.configFeed);
			this.downloadTask = new DownloadOrRetreiveTask(
					this,						 // Context
					configFeed,                            // Name to use for caching on the file system.
					null,                                   // JSONObject to send to OOD
					configFileURL,   // URL for the data
					this.configFeedParser,		 // Parser to be used on the data
					(moduleCount == 0),
					this);							 // Listener that handles what to do with the parsed data
			this.downloadTask.setCacheMode(false);
			this.downloadTask.execute();
			Timber.tag(TAG).d("server hit count %s", this.counter);
		}
	}

	/**
	 * Callback that runs when data has been retrieved and parsed from a server
	 *
	 * @param result Indicates the status of the download.
	 */
	@Override
	public void onFeedRetrevied(int result) {

		// 200 means success; any other status shows DIALOG_NO_DATA unless the activity is
		// finishing.
		if (result == 200) {
			// Getting the badgeIndicator

			if (this.configFeedParser != null && this.configFeedParser.getParsedData() != null) {
				this.isBadgeIndicatorOn = this.configFeedParser.getParsedData().isBadgeIndicatorOn();
			}

			// Check if we are getting response for share data, if yes then do not display the progress screen
			if (isShareTask && this.res.getBoolean(R.bool.useShareFeed)) {
				// A share feed result only refreshes the bottom bar share data and rebuilds the
				// share dialog. The flag is cleared so the next result is handled as config again.
				isShareTask = false;
				if (ShareParser.getShareData() != null) {
					BottomBar.setShareData(ShareParser.getShareData());
					final ShareAppData shareAppData = new ShareAppData(this.context, ShareParser.getShareData());
					shareAppDialog = new ShareDialog(this, shareAppData);
				}

			} else {
				// if should set view only once
				if (!isViewSet) {
					// The share feed is requested only after the first setData call, so the first
					// config result always goes through the setup branch.
					setData();
					if (this.res.getBoolean(R.bool.useShareFeed)) {
						reteriveShareData();
					}

				} else{
					// if data is redownloaded
					if(isFetchDataDialogShown) {
						removeDialog(DIALOG_FETCH_DATA);
						isFetchDataDialogShown = false;
					}

				}
			}
		} else {
			if(!isFinishing()) {
				showDialog(DIALOG_NO_DATA);
			}

		}

		// Runs after every result, success or not. District apps without a saved school open
		// DistrictPopup, at most once per process.
		if (ApplicationController.isDistrictApp) {
			//Check if a school has been selected. If not show then show the
			// district dialog
			ApplicationController.isSchoolsSaved = Utils.isSchoolConfigured(this.context);
			if (!ApplicationController.isSchoolsSaved && showDistPopup) {
				final Intent districtPage = new Intent(this, DistrictPopup.class);
				districtPage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(districtPage);
				showDistPopup = false;
			}
		}
	}

	/**
	 * Sets isShareTask before starting, so the callback takes the share branch of onFeedRetrevied.
	 */
	private void reteriveShareData() {
		isShareTask = true;
		this.downloadTask = new DownloadOrRetreiveTask(
				this,						 // Context
				"ShareData",                            // Name to use for caching on the file system.
				null,                                   // JSONObject to send to OOD
				Utils.buildFeedUrl(this, R.string.shareFeed),   // URL for the data
				this.shareFeedParser,		 // Parser to be used on the data
				false,
				this);							 // Listener that handles what to do with the parsed data
		this.downloadTask.setCacheMode(false);
		this.downloadTask.execute();


	}

	/**
	 * Order matters: menu icons and push preferences load before setConfigData, setView runs only
	 * after modules are sorted, and the reminder and push dialogs come after the view exists. An
	 * early return on empty modules leaves isViewSet false, so the next successful result repeats
	 * the setup.
	 */
	private void setData() {

		this.menuIcons.clear();
		insertMenuIcon();

		writePrefsBoolean(new String[]{"isPrimaryUI"}, new boolean[]{ApplicationController.isInPrimaryUI()});
		this.isPushOn = readPrefsBoolean("isPushEnabled");
		this.isPushSetToForget = readPrefsBoolean("isPushSetToForget");

		if (this.configFeedParser.getParsedData() != null) {

			if (!setConfigData()) {
				return;
			}
			// Global settings are copied from config for other screens. D2L values are copied only
			// when the config has D2L; otherwise earlier values stay.
			ApplicationController.bottomBarButtons = configFeedParser.getParsedData().getButtons();
			ApplicationController.strictLevel = configFeedParser.getParsedData().getStrictLevel();
			if (configFeedParser.getParsedData().isHasD2L()) {
				ApplicationController.d2lHostUrl = configFeedParser.getParsedData().getD2lHostUrl();
				ApplicationController.d2lAppId = configFeedParser.getParsedData().getD2lAppId();
				ApplicationController.d2lAppKey = configFeedParser.getParsedData().getD2lAppKey();
			}

			// Register for push if push notifications are enabled
			if (isPushOn && configFeedParser.getParsedData().isPushEnabled()) {
				// Registration repeats on every setup while the user has push on and the config
				// allows it.
				MirivexFCMInstanceIDService.doPushRegistration();

			}
			Timber.tag(TAG).d("push id %s", configFeedParser.getParsedData().getPushId());
		}
		setView();

		if (this.configFeedParser.getParsedData() != null) {
			String dueDate  = this.configFeedParser.getParsedData().getReminderDate();
			ApplicationController.isDirectoryVisible = this.configFeedParser.getParsedData().isDirectoryVisible();
			ApplicationController.isCelsius = this.configFeedParser.getParsedData().isCelsius();
			if (this.configFeedParser.getParsedData().isHasReminder() && checkReminder(dueDate)) {
				showReminderDialog();
				Timber.tag(TAG).d("reminder dialog shown");
			}
		}

		if (!isPushSetToForget && !isPushOn && this.configFeedParser.getParsedData().isPushEnabled()) {
			this.pushAlertDialog = createPushAlertDialog();
			this.pushAlertDialog.show();
			Timber.tag(TAG).d("push dialog shown");
		}


		this.isViewSet = true;

		// if it is after refresh data(see retrieveData)
		if(isFetchDataDialogShown) {
			isFetchDataDialogShown = false;
		}
	}

    /**
     * The dialog is built once and reused on later calls, which also keeps reminderAlertDialog
     * available to getDetails.
     */
    public void showReminderDialog() {
		if (reminderAlertDialog == null) {
			reminderAlertDialog = createReminderAlertDialog();
		}
        reminderAlertDialog.show();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning activity, including the location settings prompt, triggers a redraw.
		setView();
	}

	/**
	 * Draws the screen from sortModules and related state; setData, onActivityResult and the group
	 * broadcast all call it.
	 */
	public abstract void setView();

	/**
	 * Handles the group_list action registered in onResume. It passes the group icon drawable and
	 * badge colour to Utils.addBadgeCountInBitmap, then redraws; the synchronized block locks the
	 * receiver, not the activity.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (this) {
                Utils.addBadgeCountInBitmap(context, Utils.getCustomDrawable(context, R.drawable.cr_bgroup), 8, R.color.badge_color);

				setView();
			}
		}
	};

    /**
     * Static, so it holds no reference to the activity. Its Handler is built in onCreate, so
     * results arrive on the main thread.
     */
    static class NotificationCountResultReceiver extends ResultReceiver {
        public NotificationCountResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // On result code 0, it reads the stored notification count data from GroupDB.
            if (resultCode == 0) {
                NotificationCountResponse response = GroupDB.getInstance().getNotificationCountData();
                if(response != null) {
                    TextUtils.isEmpty(response.getPostcount());
                }
            }
        }
    }

    /**
     * Inner class tied to the activity; on result code 0 it shows a short Success toast.
     */
    class MessagesResultReceiver extends ResultReceiver {
        public MessagesResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 0) {
                Toast.makeText(UIActivity.this, "Success", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
