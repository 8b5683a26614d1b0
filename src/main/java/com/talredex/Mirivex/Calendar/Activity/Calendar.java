/*
 * Hosts three event views (a list, a today view and a month view) that swap in and out of one
 * content pane, driven by tabs through displayFragment. onCreate reads the intent extras and sets
 * the page size used by RetrieveEvent. It then rewrites the stored event date and time columns
 * into the device time zone, picks the starting view and may open or offer the category screen.
 * For district apps with saved schools, onResume fetches or reads cached categories, and the view
 * is shown only once categoryId is known. Category screens report back through onActivityResult,
 * which updates title, param and categoryId and redraws the current view.
 */
package com.talredex.Mirivex.Calendar.Activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Calendar.Fragments.CalendarListFragment;
import com.talredex.Mirivex.Calendar.Fragments.MonthViewFragment;
import com.talredex.Mirivex.Calendar.Fragments.TodayViewFragment;
import com.talredex.Mirivex.Calendar.Model.Category;
import com.talredex.Mirivex.Calendar.Parser.CalendarCategoryFeedParser;
import com.talredex.Mirivex.Calendar.Tasks.RetrieveEvent;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.District.Activity.SchoolDataReader;
import org.apache.http.message.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.DatabaseHelper;
import com.talredex.Mirivex.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * 
 * <p>
 * Handles Activity operations for Calendar Module
 * </p>
 * 
 */
@SuppressWarnings("deprecation")
public class Calendar extends BaseFrameActivity implements View.OnClickListener {
	private static final String TAG = "Calendar";

	/**
	 * Tab indices passed to displayFragment and accepted in the "selTab" extra; defaultfragment
	 * remembers the one last shown.
	 */
	public static final int EVENTSLIST = 0, TODAYVIEW = 1, MONTHVIEW = 2;
	/**
	 * Request code for both category screens; onActivityResult acts only on results carrying it.
	 */
	private static final int CATEGORY_REQUEST = 999;

	/**
	 * Each fragment is created once and reused; later displays merge fresh arguments into its
	 * existing bundle.
	 */
	private CalendarListFragment listFragment;
	private Fragment todayviewFragment, monthviewFragment;

	/**
	 * moduleID falls back to 3 when the extra is absent, and 3 is handled specially for tabs and
	 * for the today-view default.
	 */
	private int defaultfragment, moduleID;
	private boolean redirectDetail;
	/**
	 * categoryId can come from the intent, saved preferences, the SchoolDataReader cache or a
	 * category screen result, and is handed to every fragment.
	 */
	private String title, param, categoryId;

	private ImageButton categoriesView;
	private boolean isDistrict;
	private DatabaseHelper dbHelper;
	boolean isInitialCategoryOn;
	private boolean isNoEventPopUp;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		redirectDetail = getIntent().getBooleanExtra("redirect_detail",
				false);
		moduleID = getIntent().getIntExtra("ModuleID", 3);
		Bundle bundle = getIntent().getExtras();
		title = bundle.getString("Title");
		param = getIntent().getStringExtra("Param");
		isDistrict = bundle.getBoolean("isDistrict", false);
		categoryId = getIntent().getStringExtra("categoryId");
		defaultfragment = getIntent().getIntExtra("selTab", Calendar.EVENTSLIST);
		boolean showEventTabs = getResources().getBoolean(R.bool.showEventTabs);
		boolean isSearchEvent = getIntent().getBooleanExtra("SearchEvents", false);
		boolean isTodayView = getIntent().getBooleanExtra("isTodayView", false);

		findViewById(com.talredex.Mirivex.R.id.header_view_line).setVisibility(View.GONE);
		Timber.d("Module ID: %s", moduleID);
		// PAGE_SIZE is static, so this choice applies to every later RetrieveEvent load: one item
		// when jumping to a detail, otherwise 25 per page.
		if (redirectDetail) {
			RetrieveEvent.PAGE_SIZE = 1;
		} else {
			RetrieveEvent.PAGE_SIZE = 25;
		}

		ApplicationController.isEventDistrict = isDistrict;

		setContentPane(R.layout.calendar_layout_main);
		categoriesView = (ImageButton) findViewById(R.id.common_event_categories);

		ImageView searchEvent = (ImageView) findViewById(R.id.calendarevent_searchevents);
		searchEvent.setOnClickListener(this);
		if (title != null) {
			setActivityTitle(title);
		} else {
			setActivityTitle(getResources().getString(R.string.events));
		}

		// Both tables are rewritten before any fragment is created, so the views read dates and
		// times already converted to the device zone.
		updateDBTimeZone("event");
		updateDBTimeZone("event_category");

		// Later checks override earlier ones: accessibility, isTodayView or showTodayEventDefault
		// (for modules other than 3) each force the today view, even over a "selTab" of MONTHVIEW.
		if (defaultfragment == -1) {
			defaultfragment = EVENTSLIST;
		}
		if (ApplicationController.isAccessibilityEnabled()) {
			defaultfragment = Calendar.TODAYVIEW;
		}
		if (isTodayView) {
			defaultfragment = Calendar.TODAYVIEW;
			showEventTabs = false;
		}

		if (getResources().getBoolean(R.bool.showTodayEventDefault) && moduleID != 3)
			defaultfragment = Calendar.TODAYVIEW;

		isInitialCategoryOn = getIntent().getBooleanExtra("isInitialCategory",
				false);

		isNoEventPopUp = getIntent().getBooleanExtra("noPopUp", false);

		// With noPopUp the category screen opens at once; with an initial category the category
		// button is shown and saved categories are loaded from preferences.
		if (isNoEventPopUp) {
			onForwardButtonPressed(null);
		} else if (isInitialCategoryOn) {
			categoriesView.setVisibility(View.VISIBLE);
			categoriesView.setOnClickListener(this::onForwardButtonPressed);
			// This replaces any categoryId from the intent; when nothing is saved it becomes null
			// and the user is asked whether to customize.
			categoryId = mPrefs.getString("savedCategories", null);
			if (categoryId == null) {
				new AlertDialog.Builder(context)
						.setMessage("Would you like to customize your events?")
						.setCancelable(false)
						.setNegativeButton("Not Now", (dialog, which) -> dialog.dismiss())
						.setPositiveButton("Sure!", (dialog, which) -> {
							dialog.dismiss();
							onForwardButtonPressed(null);
						}).create().show();
			}

		} else {
			forwardTextView.setVisibility(View.GONE);
		}

		// Tabs appear for module 3 unless searching, or for other modules when showEventTabs is
		// set; isTodayView has already cleared that flag.
		if (((moduleID == 3) && !isSearchEvent)
				|| ((moduleID != 3) && showEventTabs)) {
			if (ApplicationController.isAccessibilityEnabled()) {
				// No tabs for accessibility build,
			} else {
				View tab = findViewById(R.id.calendar_tab_borderline);
				tab.setVisibility(View.VISIBLE);

				TextView eventsTab = (TextView) findViewById(R.id.calendarevent_listEvents);
				// Initial highlight of the list tab; displayFragment resets and reapplies tab
				// colors on every call anyway.
				eventsTab.setBackground(ContextCompat.getDrawable(context, R.color.tab_bg_color));
				eventsTab.setTextColor(ContextCompat.getColor(context,R.color.white));

				TextView todayTab = (TextView) findViewById(R.id.calendarevent_todayEvents);
				todayTab.setOnClickListener(view -> displayFragment(TODAYVIEW));
				eventsTab.setOnClickListener(view -> displayFragment(EVENTSLIST));
				findViewById(R.id.calendarevent_monthEvents)
						.setOnClickListener(view -> displayFragment(MONTHVIEW));
			}
		} else {
			findViewById(R.id.calendar_tab_layout).setVisibility(View.GONE);
			findViewById(R.id.calendar_tab_borderline).setVisibility(View.GONE);
		}

		// A district app with saved schools defers showing a view to onResume, which shows it
		// after categories are resolved; otherwise the default view is shown now.
		if (ApplicationController.isDistrictApp && isDistrict && ApplicationController.isSchoolsSaved) {
			forwardTextView.setVisibility(View.VISIBLE);
			forwardTextView.setText(getResources().getString(R.string.schools));
			forwardButton.setVisibility(View.VISIBLE);
		} else {
			displayFragment(defaultfragment);
		}

		// The title with spaces turned into underscores, for example "School Events" becoming
		// "School_Events", is sent as all three tracker strings.
		ApplicationController.sendTrackerEvent(getActivityTitle().toString()
				.replace(" ", "_"), getActivityTitle()
				.toString().replace(" ", "_"), getActivityTitle()
				.toString().replace(" ", "_"), 0);
	}

	/**
	 * calling this method to update timezone of table
	 *
	 * @param tableName
	 */

	private void updateDBTimeZone(String tableName) {

		// The helper is created lazily and kept for later calls.
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(context);
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Reads every row, so the table must have eventutctime and guid columns; both tables
		// passed from onCreate are read this way.
		String selectQuery = "select * from " + tableName;
		Cursor cursor = db.rawQuery(selectQuery, null);
		Date timeZoneDate;
		HashMap<String, String> guidEventDate = new HashMap<>();
		HashMap<String, String> guidEventTime = new HashMap<>();
		if (cursor.moveToFirst()) {

			do {
				String dbDateFormat = cursor.getString(cursor.getColumnIndex("eventutctime"));
				// The stored UTC value is converted to the device zone, then split into a
				// yyyy-MM-dd date and a 12-hour time such as 03:05 PM.
				timeZoneDate = Utils.getDeviceTimeZoneDate(dbDateFormat);

				// Keyed by guid: when rows share a guid, the last row's values win and all of
				// those rows get the same date and time.
				guidEventDate.put(cursor.getString(cursor.getColumnIndex("guid")), timezoneDateFormat.format(timeZoneDate));
				guidEventTime.put(cursor.getString(cursor.getColumnIndex("guid")), timezoneTimeFormat.format(timeZoneDate));

			} while (cursor.moveToNext());
		}
		// The cursor is closed before the updates so the table is not being read while it is
		// written.
		cursor.close();
		for (String key : guidEventDate.keySet()) {
			ContentValues updateValues = new ContentValues();
			updateValues.put("eventdate", guidEventDate.get(key));
			updateValues.put("eventtime", guidEventTime.get(key));

			db.update(tableName, updateValues, "guid=?", new String[]{key});
		}
		// Closed after each call; the next call opens it again through getWritableDatabase.
		db.close();

	}



	/**
	 * Field initializers run at construction, so both formats exist before onCreate calls
	 * updateDBTimeZone.
	 */
	SimpleDateFormat timezoneDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	SimpleDateFormat timezoneTimeFormat = new SimpleDateFormat("hh:mm aa", Locale.US);

	//Loads Categories from category list
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume in district mode, so returning to this screen resolves categories
		// again before a view is shown.
		if (ApplicationController.isDistrictApp && isDistrict) {
			featchCategoryList();
		}
	}

	/**
	 * The parser is shared with DownloadOrRetreiveTask; the listener reads its feed once the task
	 * reports back.
	 */
	CalendarCategoryFeedParser parser = new CalendarCategoryFeedParser();
	private ArrayList<Category> categories = new ArrayList<>();

	// caches the downloaded categories and shows the current fragment
	OnFeedRetreivedListener listner = new OnFeedRetreivedListener() {
		@Override
		public void onFeedRetrevied(int status) {
			// Only a 200 status caches each downloaded category under the module id and reloads
			// the active ids; any other status keeps categoryId as it is, yet the view is still
			// shown.
			progressBar.setVisibility(View.GONE);
			if (status == 200) {
				if (parser.getFeed() != null && !parser.getFeed().isEmpty()) {
					for (Category category : parser.getFeed()) {
						SchoolDataReader.cacheCategoryList(context, "" + moduleID,
								category.getSchoolid(), category.getId(), category.getName());
					}
				}
				categoryId = SchoolDataReader.getActiveCategorisId(context, "" + moduleID);
			}
			displayFragment(defaultfragment);
		}
	};

	/**
	 * fetch category list
	 */
	private void featchCategoryList() {
		// Three paths: schools saved with a category cache present, schools saved without a cache,
		// or no schools at all.
		String moduleIDString = moduleID + "";
		SchoolDataReader dataReader = new SchoolDataReader(context);
		ArrayList<BasicNameValuePair> extraParams = new ArrayList<>();
		extraParams.add(new BasicNameValuePair("mid", moduleID + ""));
		List<String> schoolIds = dataReader.getSchoolIds();
		if (schoolIds != null && !schoolIds.isEmpty()) {
			// With a cache present no download happens; active categories become categoryId, and
			// if none is active only the empty view is shown.
			if (!TextUtils.isEmpty(SchoolDataReader.getAllCategorisId(context, moduleIDString))) {
				String savedCategories = SchoolDataReader.getActiveCategorisId(context, moduleIDString);
				if (!TextUtils.isEmpty(savedCategories)) {
					progressBar.setVisibility(View.GONE);
					categoryId = savedCategories;
					displayFragment(defaultfragment);
				} else {
					progressBar.setVisibility(View.GONE);
					((TextView) findViewById(R.id.empty)).setVisibility(View.VISIBLE);
				}
			} else {
				// School ids are sent as one comma-joined value, for example ids 4 and 9 give
				// "4,9".
				extraParams.add(new BasicNameValuePair("schools", TextUtils.join(",", schoolIds)));
				String feedUrl = Utils.buildFeedUrl(this, R.string.calendarCategoryFeed, extraParams);
				progressBar.setVisibility(View.VISIBLE);
				new DownloadOrRetreiveTask(Calendar.this, "event_category_" + moduleID, null, feedUrl, parser, true, listner).execute();
			}
		} else {
			// Without saved schools, the request uses "0" as the schools value and a different
			// cache key and flag.
			extraParams.add(new BasicNameValuePair("schools", "0"));
			String feedUrl = Utils.buildFeedUrl(context, R.string.calendarCategoryFeed, extraParams);
			new DownloadOrRetreiveTask(Calendar.this, "News_" + moduleIDString, null, feedUrl, parser, false, listner).execute();
		}
	}

	/**
	 * display selected fragment
	 *
	 * @param fragment
	 */
	void displayFragment(int fragment) {
		// Arguments are rebuilt from the current fields, so updates from onActivityResult or the
		// listener reach the fragment.
		Bundle extras = new Bundle();
		extras.putString("Title", title);
		extras.putString("Param", param);
		extras.putString("categoryId", categoryId);
		extras.putInt("ModuleID", moduleID);
		extras.putBoolean("redirect_detail", redirectDetail);

		// All three tabs are reset to white with tab-colored text; the chosen case below inverts
		// its own tab.
		TextView eventsTab = (TextView) findViewById(R.id.calendarevent_listEvents);
		eventsTab.setBackground(ContextCompat.getDrawable(context, R.color.white));

		TextView monthTab = (TextView) findViewById(R.id.calendarevent_monthEvents);
		monthTab.setBackground(ContextCompat.getDrawable(context, R.color.white));

		findViewById(R.id.calendarevent_todayEvents).setBackground(ContextCompat.getDrawable(context, R.color.white));

		eventsTab.setTextColor(ContextCompat.getColor(context, R.color.tab_bg_color));
		monthTab.setTextColor(ContextCompat.getColor(context, R.color.tab_bg_color));

		((TextView) findViewById(R.id.calendarevent_todayEvents)).setTextColor(ContextCompat.getColor(context, R.color.tab_bg_color));

		FragmentTransaction ft;

		// A value other than the three tab indices shows no fragment, yet the tabs are still reset
		// and defaultfragment is still overwritten.
		switch (fragment) {
			case EVENTSLIST:

				eventsTab.setBackground(ContextCompat.getDrawable(context, R.color.tab_bg_color));
				eventsTab.setTextColor(ContextCompat.getColor(context, R.color.white));

				ft = getSupportFragmentManager().beginTransaction();
				ft.disallowAddToBackStack();
				if (listFragment == null) {
					listFragment = new CalendarListFragment();
					listFragment.setArguments(extras);
				} else {
					// putAll overwrites the five keys and removes nothing, so a null categoryId is
					// stored as null.
					listFragment.getArguments().putAll(extras);
				}

				ft.replace(R.id.calendar_content_layout, listFragment);
				// Allowing state loss lets the listener's asynchronous callback commit after state
				// is saved; executePendingTransactions applies the swap immediately.
				ft.commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions();
				break;

			case TODAYVIEW:
				findViewById(R.id.calendarevent_todayEvents).
						setBackground(ContextCompat.getDrawable(context, R.color.tab_bg_color));

				((TextView) findViewById(R.id.calendarevent_todayEvents)).setTextColor(ContextCompat.getColor(context, R.color.white));

				ft = getSupportFragmentManager().beginTransaction();
				ft.disallowAddToBackStack();

				if (todayviewFragment == null) {
					todayviewFragment = new TodayViewFragment();
					todayviewFragment.setArguments(extras);
				} else {
					todayviewFragment.getArguments().putAll(extras);
				}

				ft.replace(R.id.calendar_content_layout, todayviewFragment);
				ft.commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions();
				break;

			case MONTHVIEW:
				monthTab.setBackground(ContextCompat.getDrawable(context, R.color.tab_bg_color));
				monthTab.setTextColor(ContextCompat.getColor(context, R.color.white));

				ft = getSupportFragmentManager().beginTransaction();
				ft.disallowAddToBackStack();
				if (monthviewFragment == null) {
					monthviewFragment = new MonthViewFragment();
					monthviewFragment.setArguments(extras);
				} else {

					monthviewFragment.getArguments().putAll(extras);
				}
				ft.replace(R.id.calendar_content_layout, monthviewFragment);
				ft.commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions();
				break;
		}
		defaultfragment = fragment;
	}

	/**
	 * Display categories icons
	 *
	 * @param show
	 */
	public void showCategories(boolean show) {
		// The forward button and its text are always hidden; the category button is only shown,
		// never hidden here.
		forwardButton.setVisibility(View.GONE);
		forwardTextView.setVisibility(View.GONE);

		if (show) {
			categoriesView.setVisibility(View.VISIBLE);
			categoriesView.setOnClickListener(this::onForwardButtonPressed);
		}
	}

	public ImageView getForwardButton() {
		return forwardButton;
	}

	@Override
	public TextView getForwardTextView() {
		return forwardTextView;
	}

	public void setCategories(ArrayList<Category> categories) {
		this.categories = categories;
		// The category button is offered only for more than one category, so a single category
		// leaves it hidden.
		showCategories(categories != null && categories.size() > 1);
	}

	@Override
	protected void onNoDataDialogOKClicked() {
		// Repeats the resume work so a district category fetch is retried.
		onResume();
	}

	@Override
	protected void onForwardButtonPressed(View v) {
		// District mode closes this screen and opens the school-based list; other modes open the
		// category screen with the current category list.
		if (ApplicationController.isDistrictApp && isDistrict) {
			Calendar.this.finish();
			Intent intent = new Intent(Calendar.this,
					EventCalanderListActivity.class);
			intent.putExtra("ModuleID", moduleID);
			intent.putExtra("Param", param);
			intent.putExtra("incomingActivity", 0);
			intent.putExtra("isDistrict", isDistrict);
			intent.putExtra("Title", title);
			startActivityForResult(intent, CATEGORY_REQUEST);
		} else {
			Intent intent = new Intent(Calendar.this,
					CalendarCategories.class);
			intent.putExtra("ModuleID", moduleID);
			intent.putExtra("Title", title);
			intent.putExtra("Param", param);
			intent.putExtra("incomingActivity", "List");
			intent.putExtra("isInitialCategoryOn", isInitialCategoryOn);
			intent.putExtra("isNoPopUp", isNoEventPopUp);
			intent.putParcelableArrayListExtra("categories", categories);
			startActivityForResult(intent, CATEGORY_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results and results without data change nothing; missing extras keep the
		// current values as defaults.
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == CATEGORY_REQUEST && data != null) {
			title = data.getExtras().getString("Title", title);
			param = data.getExtras().getString("Param", param);
			categoryId = data.getExtras().getString("categoryId", categoryId);
			setActivityTitle(title);
			// Redraws the last shown view so it picks up the new categoryId and param.
			displayFragment(defaultfragment);
		}
	}

	@Override
	public void onClick(View v) {
		LinearLayout searchbar = (LinearLayout) findViewById(R.id.lazyevents_calendarevent_linerlayout3);
		TextView searchevents = (TextView) findViewById(R.id.lazyevents_calendarevent_delete);
		// Only the search icon is handled, and only while the list fragment is resumed; hiding
		// also hides the delete text and the keyboard, while showing reveals only the bar.
		switch (v.getId()) {

			case R.id.calendarevent_searchevents:
				if (listFragment != null && listFragment.isResumed()) {
					if (searchbar.getVisibility() == View.VISIBLE) {
						searchbar.setVisibility(View.GONE);
						searchevents.setVisibility(View.GONE);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					} else {
						searchbar.setVisibility(View.VISIBLE);
					}
				}
				break;
		}
	}
}
