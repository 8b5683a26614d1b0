/*
 * Shows a contact directory, loaded from a remote feed, as an alphabetized list with letter
 * section headers and a side letter index. The user can narrow it either locally through the
 * adapter's filter or through a server query. onCreate wires the search field, the clear and
 * search icons, the category chooser and the filter/logout menu. onResume starts a full load when
 * the whole directory is shown, and otherwise focuses the search field. DownloadOrRetreiveTask
 * fills feedParser and calls back onFeedRetrevied (full load) or fListener (search); a non-empty
 * success ends in setList, which sorts, reorders, computes header positions and installs
 * CustomListAdapter. The static flags noCategory and fromDetails outlive the instance and decide
 * whether retrieveFeed reuses data or stops before downloading.
 */
package com.talredex.Mirivex.Directory.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.Directory.Model.Category;
import com.talredex.Mirivex.Directory.Model.Contact;
import com.talredex.Mirivex.Directory.Parser.DirectoryFeedParser;
import com.talredex.Mirivex.District.Activity.SchoolCategoryListActivity;
import com.talredex.Mirivex.District.Activity.SchoolDataReader;
import com.talredex.Mirivex.District.Model.School;
import org.apache.http.message.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import org.apache.http.NameValuePair;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Directory extends BaseFrameActivity implements OnFeedRetreivedListener,
		View.OnClickListener {

	/**
	 * Request code for the filter screen; onActivityResult matches it to read back the chosen tag
	 * and username.
	 */
	private static final int REQUEST_FILTER = 102;
	private static final String TAG = "Directory";
	/**
	 * Guards findSectionCount's walk and the empty-query copy in DirectoryFilter, which runs off
	 * the UI thread.
	 */
	private final Object mLock = new Object();
	/**
	 * Replaced by a fresh parser before each download. setList hands this parser's data list
	 * itself to the adapter, so clearing getData() also empties the adapter's contacts.
	 */
	private DirectoryFeedParser feedParser = new DirectoryFeedParser();
	private DownloadOrRetreiveTask downloadTask;
	private EditText searchText;
	private Button cancelButton;
	private ListView list;
	/**
	 * Alphabet entries mapped to their first index in the resource array; the keys, in insertion
	 * order, become the side-index labels.
	 */
	private Map<String, Integer> mapIndex;
	/**
	 * True when the showWholeDirectory string is "true" or
	 * ApplicationController.isDirectoryVisible is set. The full feed then loads on resume, and
	 * typing filters locally unless server search is on.
	 */
	private boolean isShowWholeDirectory;
	/**
	 * Set by a server search, cleared by a full load or the clear button; onFeedRetrevied
	 * re-enables the clear button only while it is set.
	 */
	private boolean isSearchMode;
	/**
	 * Scroll state saved when a contact is opened and restored by the next setList, so returning
	 * from details keeps the position.
	 */
	private Parcelable listState;
	private LinearLayout indexLayout;
	/**
	 * Maps list position to header label. The adapter receives this same map as
	 * headerInsertionPoints, so a filter that rebuilds it also changes where onClick jumps.
	 */
	private final LinkedHashMap<Integer, Character> insertionPoints = new LinkedHashMap<Integer, Character>();
	private boolean useDirectoryUserId = false;
	private boolean useDirectoryPassword = false;
	private String userid = null;
	private String password = null;
	private String tagname = null;
	/**
	 * Holds the DirectoryFilter made by the most recent getFilter call; every call replaces it.
	 */
	private static CustomListAdapter.DirectoryFilter filter;
	private ImageView imgSearch;
	private TextView backgroundTextView;
	private String title;
	/**
	 * From useServerSearchOnly. When true, typing never filters locally and searches go to the
	 * server.
	 */
	private boolean useServerSearch = false;
	private boolean isDistrict;
	private String mID;
	/**
	 * Set when a contact is opened. In a district module it stops retrieveFeed from discarding the
	 * loaded parser, so returning from details keeps the list; onForwardButtonPressed resets it.
	 */
	private static boolean fromDetails;
	/**
	 * Set when a district module has no school parameter to send. retrieveFeed then returns before
	 * downloading and callnoSchools shows the empty view; only onForwardButtonPressed clears it.
	 */
	private static boolean noCategory;
	private CustomListAdapter adapter;
	TextView tvCategoryText;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentPane(R.layout.directory_directory_main);
		list = findViewById(R.id.directory_main_listview);
		indexLayout = findViewById(R.id.side_index);
		indexLayout.setBackgroundColor(ThemeManager.getCustomColor("mirivex_blue"));
		if (bottomBarType != R.layout.ui_bottombar_wheel) {
			list.setPadding(0, 0, 0, Utils.dipConverter(context, 40));
		}
		// The launching intent must carry extras; getExtras() is dereferenced here and again below
		// without a null check.
		isDistrict = getIntent().getExtras().getBoolean("isDistrict", false);

		cancelButton = findViewById(R.id.directory_main_imgDelete);
		boolean useDirectoryCategory = getResources().getBoolean(R.bool.useDirectoryCategory);
		tvCategoryText = findViewById(R.id.directory_category_list);

		// With categories enabled, the category label opens the chooser, and in server mode the
		// clear button empties the results instead of reloading them.
		if (useDirectoryCategory) {
			tvCategoryText.setVisibility(View.VISIBLE);
			tvCategoryText.setOnClickListener(v -> showCategoryDialog());

			cancelButton.setOnClickListener(v -> {
				isSearchMode = false;
				searchText.setText("");
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				// True when the list is not loaded in full (neither whole-directory nor
				// accessibility mode) or when server search is on; in those cases there is no
				// local filter to reset.
				if (!(isShowWholeDirectory || ApplicationController.isAccessibilityEnabled()) || useServerSearch) {
					// Server search: clear the results instead of filtering
					if (useServerSearch) {
						// clear the searched data
						feedParser.getData().clear();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						list.setVisibility(View.INVISIBLE);
						backgroundTextView.setVisibility(View.VISIBLE);
						if (noCategory)
							callnoSchools();
					} else {
						list.setVisibility(View.INVISIBLE);
					}
				} else {
					clearFilter();
				}
			});
		} else {
			cancelButton.setOnClickListener(v -> {
				isSearchMode = false;
				searchText.setText("");
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				if (!(isShowWholeDirectory || ApplicationController.isAccessibilityEnabled()) || useServerSearch) {
					// Server search: reload the feed instead of filtering
					if (useServerSearch) {
						// Emptying the data is what lets retrieveFeed() proceed, because it
						// downloads only when the parser's list is null or empty, so this starts a
						// fresh full load.
						feedParser.getData().clear();
						retrieveFeed();
						if (noCategory)
							callnoSchools();
					} else {
						list.setVisibility(View.INVISIBLE);
					}
				} else {
					clearFilter();
				}
			});
		}

		// In accessibility mode the list joins the focus chain between the top bar's left arrow
		// and the bottom bar, and the auto layout view is hidden.
		if (ApplicationController.isAccessibilityEnabled()) {
			list.setNextFocusLeftId(R.id.common_topbar_leftarrow);
			setFocusFlowToBB(list, R.id.directory_main_listview);
			leftarrow.setNextFocusRightId(R.id.directory_main_listview);
			findViewById(R.id.directory_main_autolayout).setVisibility(View.GONE);
		}
		Utils.enableFocusToList(this, list);

		list.setTextFilterEnabled(true);
		searchText = findViewById(R.id.directory_main_searchText);
		// In accessible mode a tap on the field searches at once: locally when the whole directory
		// is loaded without server search, otherwise as a server query with no minimum length.
		searchText.setOnClickListener(v -> {
			if (ApplicationController.isAccessible) {
				if (isShowWholeDirectory && adapter != null && !useServerSearch) {
					adapter.getFilter().filter(searchText.getText().toString());
				} else {
					retrieveFeed(searchText.getText().toString());
					if (noCategory)
						callnoSchools();
				}
			}
		});
		searchText.setInputType(InputType.TYPE_CLASS_TEXT);
		searchText.setCursorVisible(true);
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Search key: local filter when the whole directory is loaded without server search.
		// Otherwise the query needs at least 3 characters; "ab" shows a toast and falls through to
		// hide the keyboard, while "abc" starts a server query and returns true.
		searchText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				if (isShowWholeDirectory && !useServerSearch) {
					filterString(searchText.getText().toString());
				} else {
					if (searchText.getText().toString().length() >= 3) {
						retrieveFeed(searchText.getText().toString());
						if (noCategory)
							callnoSchools();
						return true;
					} else
						Toast.makeText(context,
								"Please enter 3 or more characters to search",
								Toast.LENGTH_SHORT).show();
				}
				// Reached after a local filter or a too-short query: the keyboard is hidden and
				// false is returned.
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				return false;
			}
			return false;
		});
		// Filters the list live as the text changes; see SearchTextWatcher.
		searchText.addTextChangedListener(new SearchTextWatcher());

		progressBar.setVisibility(View.GONE);
		backgroundTextView = findViewById(R.id.directory_main_searchDirectory);
		imgSearch = findViewById(R.id.directory_main_searchicon);
		if (useDirectoryCategory) {
			// Category variant of the search icon: empties the text, then either resets the local
			// filter or, in server mode, drops the results and reloads.
			imgSearch.setOnClickListener(v -> {
				searchText.setText("");
				if (!useServerSearch) {
					clearFilter();
				} else {
					// clear the searched data
					if (feedParser != null) {
						// The reload runs only when an adapter exists, meaning setList has run at
						// least once; otherwise the list stays hidden behind the hint.
						feedParser.getData().clear();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							retrieveFeed();
						} else {
							list.setVisibility(View.INVISIBLE);
							backgroundTextView.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		} else {
			imgSearch.setOnClickListener(v -> {
				// Non-category variant: in server mode the config's isDirectoryVisible decides
				// between showing the hint and reloading. Every mode then clears the text and the
				// filter and hides the keyboard.
				if (useServerSearch) {
					// clear the searched data
					if (feedParser != null) {
						feedParser.getData().clear();
						boolean isDirectoryVisible = configFeedParser.getParsedData().isDirectoryVisible();
						if (!isDirectoryVisible) {
							list.setVisibility(View.INVISIBLE);
							backgroundTextView.setVisibility(View.VISIBLE);
						} else {
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								retrieveFeed();
							} else {
								list.setVisibility(View.INVISIBLE);
								backgroundTextView.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				// Clearing the text also fires SearchTextWatcher, which resets the local filter
				// when server search is off.
				searchText.setText("");
				clearFilter();
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			});
		}


		title = getIntent().getStringExtra("Title");
		if (title == null)
			title = getResources().getString(R.string.directoryheader);
		setActivityTitle(title);
		titleTextView.setContentDescription(title);
		// The resource string is compared with "true" ignoring case, so "TRUE" also enables
		// whole-directory mode.
		if (getResources().getString(R.string.showWholeDirectory).equalsIgnoreCase(
				"true") || ApplicationController.isDirectoryVisible) {
			isShowWholeDirectory = true;
		}
		// Username, password and tag come from the intent and later become URL or POST parameters.
		userid = getIntent().getExtras().getString("username");
		password = getIntent().getExtras().getString("password");
		tagname = getIntent().getExtras().getString("tagname");
		// -1 means the extra is absent; mID then stays null, and Java string concatenation turns
		// the cache key "Directory_" + mID into "Directory_null".
		int module_id_local = getIntent().getIntExtra("ModuleID", -1);
		if (module_id_local != -1) {
			mID = String.valueOf(module_id_local);

		}
		useDirectoryUserId = getResources().getBoolean(R.bool.useDirectoryUser);
		useDirectoryPassword = getResources().getBoolean(R.bool.useDirectoryPassword);
		useServerSearch = getResources().getBoolean(R.bool.useServerSearchOnly);

		// District apps with saved schools get a forward button labelled with the schools string;
		// onForwardButtonPressed opens the school category list.
		if (ApplicationController.isDistrictApp && isDistrict && ApplicationController.isSchoolsSaved) {

			forwardButton.setVisibility(View.VISIBLE);
			forwardTextView.setText(getResources().getString(R.string.schools));
			forwardTextView.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(tagname)) {
			String category;
			// Names longer than 9 characters are shown as their first 8 plus "...". For example
			// "Athletics Staff" becomes "Athletic...", while a 9-character name is shown whole.
			if (tagname.length() > 9) {
				category = tagname.substring(0, 8) + "...";
			} else {
				category = tagname;
			}
			tvCategoryText.setText(category);
		} else {
			tvCategoryText.setVisibility(View.GONE);
		}
		// The menu button appears for private, protected, group or private blackboard modules, or
		// when the config turns on the directory filter.
		if (ActivityPicker.isPrivate() || ActivityPicker.isProtected() || ActivityPicker.isGroup() || ActivityPicker.isIsPrivateBlackBoard() || configFeedParser.getParsedData().isDirectoryFilterOn()) {
			gridButton.setBackground(getDrawable(R.drawable.popup_click));
			gridButton.setVisibility(View.VISIBLE);
			gridButton.setOnClickListener(v -> showFilterLogoutDialog());
		}
	}

	/**
	 * Full-screen dialog over a transparent background; it is not cancelable, so only its three
	 * text buttons close it.
	 */
	private void showFilterLogoutDialog() {

		View dropDownLayout = LayoutInflater.from(context).inflate(R.layout.filter_logout_popup, null);

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(dropDownLayout);
		dialog.getWindow().setBackgroundDrawable(getDrawable(R.color.transparent));
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		dialog.setCancelable(false);
		dialog.show();
		TextView tv_filter, tv_logout, tv_cancel;
		View view1;

		tv_filter = dialog.findViewById(R.id.tv_filters);
		view1 = dialog.findViewById(R.id.view1);
		tv_logout = dialog.findViewById(R.id.tv_logout);
		tv_cancel = dialog.findViewById(R.id.tv_cancel);

		// Private-type modules show both filter and logout; with only the config filter, the
		// divider and logout are hidden. The menu button is only shown under one of these
		// conditions, so one branch applies.
		if (ActivityPicker.isPrivate() || ActivityPicker.isProtected() || ActivityPicker.isGroup() || ActivityPicker.isIsPrivateBlackBoard()) {
			tv_filter.setVisibility(View.VISIBLE);
			view1.setVisibility(View.VISIBLE);
			tv_logout.setVisibility(View.VISIBLE);
		} else if (configFeedParser.getParsedData().isDirectoryFilterOn()) {
			tv_filter.setVisibility(View.VISIBLE);
			view1.setVisibility(View.GONE);
			tv_logout.setVisibility(View.GONE);
		}

		tv_filter.setOnClickListener(view -> {
			getFilterActivity();
			dialog.dismiss();
		});

		// Logout removes the directory credentials that onFeedRetrevied saves in the same
		// preferences file, then starts the main screen with request code 50.
		tv_logout.setOnClickListener(view -> {
			SharedPreferences sharedPref = getSharedPreferences("", MODE_PRIVATE);
			sharedPref.edit().remove("directory_username").apply();
			sharedPref.edit().remove("directory_password").apply();
			startActivityForResult(Utils
					.switchMainScreen((ApplicationController) getApplicationContext(),
							context, ApplicationController.isInPrimaryUI()), 50);
			dialog.dismiss();
		});

		tv_cancel.setOnClickListener(view -> dialog.dismiss());
	}

	/**
	 * Lists the tag names of the intent's "categories" extra; picking one sets tagname, updates
	 * the label and title, and re-queries the server with the current search text.
	 */
	private void showCategoryDialog() {
		View popupLayout = LayoutInflater.from(context).inflate(R.layout.directory_filter_layout, null);
		popupLayout.findViewById(R.id.filter_header_layout).setVisibility(View.GONE);
		popupLayout.findViewById(R.id.directory_filter_list).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		List<Category> categoryList = getIntent().getParcelableArrayListExtra("categories");

		getIntent().getIntExtra("cat_pos", 0);

		// Opening the category list using Dialog Box
		List<String> categories = new ArrayList<>();
		// The intent must carry the "categories" list whenever the category label is clickable,
		// since it is iterated without a null check.
		for (Category category : categoryList) {
			categories.add(category.getTagname());
		}

		ListView groups_list = popupLayout.findViewById(R.id.listView_Groups);
		groups_list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, categories));
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setView(popupLayout);

		final AlertDialog dialog = alert.create();
		dialog.show();
		groups_list.setOnItemClickListener((parent, view, position, id) -> {
			tagname = parent.getItemAtPosition(position).toString();
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			dialog.dismiss();

			// The comparison uses the full name against the possibly truncated label. Picking
			// "Science" again returns early, while picking "Athletics Staff" again compares with
			// "Athletic..." and reloads.
			if (tagname.equals(tvCategoryText.getText().toString())) {
				return;
			}
			if (!TextUtils.isEmpty(tagname)) {
				String category;
				if (tagname.length() > 9) {
					category = tagname.substring(0, 8) + "...";
				} else {
					category = tagname;
				}
				tvCategoryText.setText(category);
			}
			setActivityTitle(tagname);
			ApplicationController.sendTrackerEvent(TAG, "Directory Searched", "Search", 0);
			// Runs a server query even when the search text is empty, sending q as an empty
			// string.
			retrieveFeed(searchText.getText().toString());
		});
	}

	protected void filterString(String string) {
		// Empty input is ignored here; resetting goes through clearFilter.
		if (adapter != null && !TextUtils.isEmpty(string)) {
			adapter.getFilter().filter(string);
		}
	}

	private void clearFilter() {
		if (adapter != null) {
			// An empty query makes performFiltering copy every contact back into the visible list.
			adapter.getFilter().filter("");
		}
	}

	@Override
	protected void onResume() {
		// Every resume, including a return from details or the filter screen, calls retrieveFeed,
		// which reuses the loaded data unless something emptied it first.
		super.onResume();
		cancelButton.setEnabled(true);
		if (isShowWholeDirectory || ApplicationController.isAccessibilityEnabled()) {
			retrieveFeed();
			if (noCategory)
				callnoSchools();
		} else {
			// Without a preloaded directory the screen waits for a query, so the keyboard is
			// requested and the field focused.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			searchText.requestFocus();
		}
	}

	@Override
	protected void onNoDataDialogOKClicked() {
		// Base-class hook for the no-data dialog; a reload makes sense only when the whole
		// directory is shown.
		if (isShowWholeDirectory)
			retrieveFeed();
	}

	void retrieveFeed() {
		// In a district module the parser is discarded on each call, forcing a download, except
		// right after viewing a contact.
		if (ApplicationController.isDistrictApp && isDistrict && !fromDetails)
			feedParser = new DirectoryFeedParser();
		if (ApplicationController.isDistrictApp && isDistrict && fromDetails) {
			list.setVisibility(View.VISIBLE);
		}
		// Downloads only when there is no data; otherwise the current list is left untouched.
		if (feedParser.getData() == null || feedParser.getData().isEmpty()) {
			list.setVisibility(View.INVISIBLE);
			backgroundTextView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			// A fresh parser lets the task fill an empty list.
			feedParser = new DirectoryFeedParser();
			isSearchMode = false;
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			// Building the URL may set noCategory and show the empty view as a side effect, so the
			// check must come after this call.
			String url = getFeedRequestURL();
			if (noCategory) {
				return;
			}
			// A password goes in a POST form, never in the URL.
			ArrayList<NameValuePair> postParms = new ArrayList<>();
			// Credentials are posted only when the user-id flag is on and both values are present;
			// otherwise the task is created without parameters.
			if (useDirectoryUserId && userid != null && password != null) {
				postParms.add(new BasicNameValuePair("user", userid));
				postParms.add(new BasicNameValuePair("password", password));
			}
			downloadTask = postParms.isEmpty()
					? new DownloadOrRetreiveTask(this, "Directory_" + mID,
							null, url, feedParser, false, this)
					: new DownloadOrRetreiveTask(this, "Directory_" + mID,
							null, url, postParms, "POST", feedParser, true, this);
			downloadTask.setGzipMode(true);
			downloadTask.execute();
		}
	}

	/**
	 * Server search: always starts from a fresh parser, disables the clear button until a result
	 * arrives, and reports to fListener rather than onFeedRetrevied.
	 */
	void retrieveFeed(String searchString) {
		isSearchMode = true;
		cancelButton.setEnabled(false);
		feedParser = new DirectoryFeedParser();
		backgroundTextView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		list.setVisibility(View.INVISIBLE);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		// These pairs are built even when the values are null, but they are sent only when both
		// credentials are non-empty.
		ArrayList<NameValuePair> postParms = new ArrayList<>();
		BasicNameValuePair parm1 = new BasicNameValuePair("user", userid);
		BasicNameValuePair parm2 = new BasicNameValuePair("password", password);
		postParms.add(parm1);
		postParms.add(parm2);
		String url = getFeedRequestURL(searchString);
		if (noCategory) {
			return;
		}
		// The cache key grows with the credentials: mID plus userid, plus the password when all
		// three flags are on, or just "Directory_" + mID without credentials. Cache mode is turned
		// off below for searches.
		if (!(TextUtils.isEmpty(userid) || TextUtils.isEmpty(password))) {
			if (useDirectoryUserId && useDirectoryPassword && useServerSearch) {
				downloadTask =
						new DownloadOrRetreiveTask(this, "Directory_" + mID + userid
								+ password, null, url, postParms, "POST", feedParser,
								true, fListener);
			} else {
				downloadTask =
						new DownloadOrRetreiveTask(this, "Directory_" + mID + userid,
								null, url, postParms, "POST", feedParser,
								true, fListener);

			}
		} else {
			downloadTask =
					new DownloadOrRetreiveTask(this, "Directory_" + mID,
							null, url, feedParser, true, fListener);
		}
		downloadTask.setGzipMode(true);
		downloadTask.setCacheMode(false);
		downloadTask.execute();
	}

	/**
	 * Turns freshly downloaded data into the visible list and re-enables the clear button that a
	 * search disabled.
	 */
	void setList() {
		cancelButton.setEnabled(true);
		progressBar.setVisibility(View.GONE);
		backgroundTextView.setVisibility(View.GONE);
		final List<Contact> data = feedParser.getData();
		// Sorting locks on the list itself, using Contact's own ordering.
		synchronized (data) {
			Collections.sort(data);
		}
		insertionPoints.clear();
		// Collects the run of digit-leading names that come before the first letter-leading name;
		// contacts without a first name are skipped.
		List<Contact> tempData = new ArrayList<>();
		for (Contact contact : data) {
			if (TextUtils.isEmpty(contact.getFirstName())) {
				continue;
			}
			if (!Character.isDigit(contact.getFullName().charAt(0))) {
				break;
			}
			tempData.add(contact);
		}
		// Moves that run to the end by removing the head and appending. With [1st Aid, 2nd Office,
		// Adams, Baker], two names are collected and the list becomes [Adams, Baker, 1st Aid, 2nd
		// Office].
		for (int j = 0; j < tempData.size(); j++) {
			data.remove(0);
			data.add(tempData.get(j));
		}
		// Header positions are computed on the reordered list, so '#' comes last.
		findSectionCount(data, insertionPoints);
		adapter = new CustomListAdapter(data, insertionPoints);
		// Restores the scroll state saved when a contact was last opened.
		if (listState != null) {
			list.onRestoreInstanceState(listState);
		}
		if (list != null) {
			list.setAdapter(adapter);
			// The side index is rebuilt on every setList; displayIndex appends labels up to its
			// 27-child cap.
			getIndexList();
			displayIndex();
			// The position includes header rows; getItem maps it back to a contact, and isEnabled
			// keeps header rows from being clicked.
			list.setOnItemClickListener((parent, v, position, id) -> {
				// Marks the next resume as a return from details, so a district module keeps its
				// loaded list.
				fromDetails = true;
				Intent contactIntent = new Intent(context, ContactDetails.class);
				contactIntent.putExtra("contact", (Contact) adapter.getItem(position));
				contactIntent.putExtra("intNatFormatting", feedParser.isInterNationalFormatting());
				startActivityForResult(contactIntent, 0);
				// Saved right after launching details so the next setList can restore the scroll
				// position.
				listState = list.onSaveInstanceState();
				if (getIntent().getBooleanExtra("fromBottom", false)) {
					ApplicationController.sendTrackerEvent(TAG, "Contact Selected", "BottomBar_" +
							((Contact) Objects.requireNonNull(adapter.getItem(position))).getFullName().replace(" ", "_"), 0);
				} else {
					ApplicationController.sendTrackerEvent(TAG, "Contact Selected", ((Contact) Objects.requireNonNull(adapter.getItem(position))).getFullName().replace(" ", "_"), 0);
				}
			});
			list.setVisibility(View.VISIBLE);
			indexLayout.setVisibility(View.VISIBLE);
			list.requestFocus();
		}
		progressBar.setVisibility(View.INVISIBLE);

	}

	/*
	 * This method is responsible to display each letter of index into the view
	 */
	private void displayIndex() {
		// Labels are added in alphabet-resource order and each click goes to onClick; adding stops
		// once the layout holds 27 children.
		ArrayList<String> indexList = new ArrayList<String>(mapIndex.keySet());
		for (String index : indexList) {
			TextView textView = (TextView) this.getLayoutInflater().inflate(R.layout.side_index_item, null);
			textView.setText(index);
			textView.setOnClickListener(this);
			if (indexLayout.getChildCount() < 27)
				indexLayout.addView(textView);
			else
				break;
		}
	}

	/*
	 * Builds the index map from the alphabet resource, keeping the first position of each entry
	 */
	private void getIndexList() {
		String[] chars = getResources().getStringArray(R.array.alphabet);
		// LinkedHashMap keeps the resource order, so the side index reads top to bottom as the
		// array lists it.
		mapIndex = new LinkedHashMap<String, Integer>();
		for (int i = 0; i < chars.length; i++) {
			if (mapIndex.get(chars[i]) == null)
				mapIndex.put(chars[i], i);
		}
	}

	/**
	 * Builds the full-load URL. With the user-id flag and a userid it sends username, optional
	 * tag, mid and the district school parameter. Otherwise it sends the district parameter, then
	 * mid and tag, and with a null mID it returns the bare feed URL without parameters.
	 */
	private String getFeedRequestURL() {
		if (useDirectoryUserId && userid != null) {
			BasicNameValuePair parm1 = new BasicNameValuePair("username", userid);
			ArrayList<NameValuePair> postParms = new ArrayList<>();
			postParms.add(parm1);
			if (tagname != null) {
				BasicNameValuePair tagName = new BasicNameValuePair("tag", tagname);
				postParms.add(tagName);
			}
			if (mID != null) {
				BasicNameValuePair id = new BasicNameValuePair("mid", mID);
				postParms.add(id);
			}
			if (ApplicationController.isDistrictApp && isDistrict) {
				BasicNameValuePair idList = SchoolDataReader.getSchoolFeedParms(context, String.valueOf(mID));
				// No school parameter: the empty view is shown, the adapter is detached and
				// noCategory is set, so retrieveFeed returns before downloading.
				if (idList == null) {
					progressBar.setVisibility(View.GONE);
					TextView empty = findViewById(R.id.empty);
					empty.setText(getResources().getString(R.string.empty_text) + " " + title);
					list.setEmptyView(empty);
					list.setAdapter(null);
					noCategory = true;
				} else {
					postParms.add(idList);
				}
			}
			return Utils.buildFeedUrl(this, R.string.directoryFeed,
					postParms);
		} else {
			ArrayList<NameValuePair> postParms = new ArrayList<>();
			SchoolDataReader schoolReader = new SchoolDataReader(context);
			if (ApplicationController.isDistrictApp && isDistrict) {
				BasicNameValuePair idList = SchoolDataReader.getSchoolFeedParms(context, String.valueOf(mID));

				if (idList == null) {
					progressBar.setVisibility(View.GONE);
					TextView empty = findViewById(R.id.empty);
					empty.setText(getResources().getString(R.string.empty_text) + " " + title);
					list.setEmptyView(empty);
					list.setAdapter(null);
					noCategory = true;
				} else {
					postParms.add(idList);
				}
			}
			if (mID != null) {
				BasicNameValuePair idList = new BasicNameValuePair("mid", mID);
				postParms.add(idList);
				if (tagname != null) {
					BasicNameValuePair tagName = new BasicNameValuePair("tag", tagname);
					postParms.add(tagName);
				}
				return Utils.buildFeedUrl(this, R.string.directoryFeed, postParms);
			} else {
				return Utils.buildFeedUrl(this, R.string.directoryFeed);
			}
		}
	}

	/**
	 * Builds the search URL: q always comes first, then mid. Username and tag are added when the
	 * user-id flag is on and a userid exists; both branches add the same pair. District modules
	 * also get a schools parameter.
	 */
	private String getFeedRequestURL(String query) {
		BasicNameValuePair parm1 = new BasicNameValuePair("q", query);
		ArrayList<NameValuePair> postParms = new ArrayList<>();
		postParms.add(parm1);
		if (mID != null) {
			BasicNameValuePair idList = new BasicNameValuePair("mid", mID);
			postParms.add(idList);
		}
		if (useDirectoryUserId && userid != null && password != null) {
			BasicNameValuePair parm2 = new BasicNameValuePair("username", userid);
			postParms.add(parm2);
			if (tagname != null) {
				BasicNameValuePair tagName = new BasicNameValuePair("tag", tagname);
				postParms.add(tagName);
			}
		} else if (useDirectoryUserId && userid != null) {
			BasicNameValuePair parm2 = new BasicNameValuePair("username", userid);
			postParms.add(parm2);
			if (tagname != null) {
				BasicNameValuePair tagName = new BasicNameValuePair("tag", tagname);
				postParms.add(tagName);
			}
		}
		SchoolDataReader schoolReader = new SchoolDataReader(context);
		if (ApplicationController.isDistrictApp && isDistrict) {
			List<String> schools = schoolReader.getSchoolIds();
			// When school IDs exist, the module's saved categories decide the parameter; for saved
			// ["12", "15"] it becomes schools=12,15.
			if (schools != null && !schools.isEmpty()) {
				List<String> saved = SchoolDataReader.getSavedCategories(context, mID);
				// Nothing saved yet: each school's ID and display name is cached for this module,
				// then the cached IDs are read back; an empty read sets noCategory.
				if (saved == null) {
					List<School> savedSchools = (schoolReader).getSchoolList();
					for (School school : savedSchools) {
						SchoolDataReader.cacheCategoryList(context, mID, "999", "" + school.getSchoolID(), school.getDisplayName());
					}
					List<String> idlist = SchoolDataReader.readCategoryfromCache(context, mID, null, "0");
					if (!idlist.isEmpty()) {
						BasicNameValuePair schoolList = new BasicNameValuePair("schools", TextUtils.join(",", idlist));
						postParms.add(schoolList);
					} else
						noCategory = true;
				} else if (saved.isEmpty()) {
					noCategory = true;
				} else {
					BasicNameValuePair schoolList = new BasicNameValuePair("schools", TextUtils.join(",", saved));
					postParms.add(schoolList);
				}
			} else {
				// Without any school IDs the parameter is sent as "0".
				BasicNameValuePair schoolList = new BasicNameValuePair("schools", "0");
				postParms.add(schoolList);

			}
		}
		return Utils.buildFeedUrl(this, R.string.directoryFeed, postParms);
	}

	@Override
	public void onFeedRetrevied(final int status) {
		if (status == 200) {
			// Saves the credentials only after a successful full load.
			if (userid != null) // the directory answered this sign-in: kept until the logout clears it
				getSharedPreferences("", MODE_PRIVATE).edit().putString("directory_username", userid)
						.putString("directory_password", password).apply();
			if (feedParser.getData().isEmpty()) {
				progressBar.setVisibility(View.GONE);
				Toast.makeText(context, "No data found!", Toast.LENGTH_SHORT).show();
				backgroundTextView.setVisibility(View.VISIBLE);
				if (isDistrict)
					backgroundTextView.setText("Select a school from filter to see Directories");
				else {
					backgroundTextView.setText(getString(R.string.noresults));
					// The side index is hidden only in the non-district empty case.
					indexLayout.setVisibility(View.GONE);
				}
			} else {
				// Re-enable the clear button once search results arrive
				if (isSearchMode) {
					cancelButton.setEnabled(true);
				}
				setList();

			}
		} else {
			progressBar.setVisibility(View.GONE);
			backgroundTextView.setVisibility(View.VISIBLE);
			if (isDistrict)
				backgroundTextView.setText("Select a school from filter to see Directories");
			else
				backgroundTextView.setText(getString(R.string.nodata));
		}
	}

	/**
	 * Maps each header's list position to its label, counting earlier headers into the position.
	 * For [Adams, Allen, Baker, 1st Aid] it stores {0:'A', 3:'B', 5:'#'} and returns 3. Letters
	 * are upper-cased, all digits share one '#', and contacts without a first name add no header
	 * and do not advance countItem.
	 */
	private int findSectionCount(final List<Contact> lst, final LinkedHashMap<Integer, Character> insertionPoints) {
		insertionPoints.clear();
		int countSection = 0;
		synchronized (mLock) {
			int countItem = 0;
			boolean isSpecialCharacter = false;
			for (Contact c : lst) {
				if (!TextUtils.isEmpty(c.getFirstName())) {
					char firstChar = c.getFullName().toUpperCase().charAt(0);
					if (!insertionPoints.containsValue(firstChar) && !Character.isDigit(firstChar)) {
						insertionPoints.put(countItem + countSection, firstChar);
						countSection++;
					} else if (Character.isDigit(firstChar) && !isSpecialCharacter) {
						insertionPoints.put(countItem + countSection, '#');
						isSpecialCharacter = true;
						countSection++;
					}
					countItem++;
				}
			}
		}
		return countSection;
	}

	/**
	 * List positions interleave headers and contacts, so the count is the number of headers plus
	 * the number of filtered contacts.
	 */
	private class CustomListAdapter extends BaseAdapter implements Filterable {

		public static final int TYPE_SECTION = 0;
		public static final int TYPE_TEXT = 1;
		private List<Contact> contacts;
		private LinkedHashMap<Integer, Character> headerInsertionPoints;
		private ArrayList<Contact> filteredContacts;

		public CustomListAdapter(List<Contact> contacts,
								 LinkedHashMap<Integer, Character> sectionPoints) {
			this.contacts = contacts;
			this.headerInsertionPoints = sectionPoints;
			// Starts as a copy of every contact; publishResults replaces it after each filter
			// pass.
			this.filteredContacts = new ArrayList<>(contacts);

		}

		@Override
		public int getCount() {
			return headerInsertionPoints.size() + filteredContacts.size();
		}

		public int getFilteredItemsCount() {
			return filteredContacts.size();
		}

		@Override
		public Object getItem(int i) {
            /*
             * If some header is displayed on the screen we do not count it as item
			 * since we need to fetch real object (Contact)
			 */
			if (headerInsertionPoints != null
					&& headerInsertionPoints.containsKey(i))
				return String.valueOf(headerInsertionPoints.get(i));
			else {
				// Subtracts the headers before position i. With headers at 0, 3 and 5, position 4
				// maps to index 2 (Baker) and position 6 maps to index 3 (1st Aid); an index past
				// the list gives null.
				int set = 0;
				for (int j = 0; j < i; j++) {
					if (headerInsertionPoints != null
							&& headerInsertionPoints.containsKey(j)) {
						set++;
					}
				}
				i = i - set;

				if (i < filteredContacts.size())
					return this.filteredContacts.get(i);
				else
					return null;
			}
		}

		@Override
		public long getItemId(int i) {
			// The position itself is the id, which is why hasStableIds reports false.
			return i;
		}

		@Override
		public int getItemViewType(int position) {
			// Header positions get their own view type, so ListView recycling never hands a header
			// view to a contact row or the reverse.
			if (headerInsertionPoints != null
					&& headerInsertionPoints.containsKey(position))
				return TYPE_SECTION;

			return TYPE_TEXT;
		}

		@Override
		public int getViewTypeCount() {
			return 2; // Text and Section
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int type = getItemViewType(position);

			if (type == TYPE_SECTION) {
				if (convertView == null) {
					LayoutInflater inflator = (LayoutInflater) getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflator.inflate(
							R.layout.directory_common_listheader, parent, false);
				}
				TextView header = convertView
						.findViewById(R.id.directory_listheader_header);
				if (header != null)
					header.setText((String) getItem(position));

			} else if (type == TYPE_TEXT) {

				if (convertView == null) {
					LayoutInflater inflator = (LayoutInflater) getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflator.inflate(
							R.layout.directory_common_listrow, null);
				}
				TextView text = convertView
						.findViewById(R.id.directory_listrow_entry);
				// A position past the contacts yields null and is shown as an empty row.
				if (getItem(position) != null) {
					if (text != null)
						text.setText(((Contact) getItem(position)).getFullName());
				} else {
					if (text != null)
						text.setText("");
				}

			}

			return convertView;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows are disabled, so the list's item-click listener never receives a header
			// position.
			if (headerInsertionPoints != null
					&& headerInsertionPoints.containsKey(position))
				return false;
			return true;
		}

		@Override
		public Filter getFilter() {
			// Each call builds a new DirectoryFilter and keeps it in the static field.
			filter = new DirectoryFilter();
			return filter;
		}

		/**
		 * Android runs performFiltering on a worker thread and publishResults on the UI thread.
		 */
		private class DirectoryFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence target) {
				FilterResults filterResults = new FilterResults();
				List<Contact> filteredContacts = new ArrayList<>();

				// An empty query copies every contact under mLock.
				if (target == null || target.length() == 0) {
					synchronized (mLock) {
						filteredContacts.addAll(contacts);
					}
				} else {
					// Case-insensitive substring match on name, grade, tags, job title, department
					// and children; the first matching field adds the contact once. For example,
					// "math" matches a contact whose department is "Mathematics".
					String targetString = target.toString().toLowerCase();
					for (Contact contact : contacts) {
						String fullName = contact.getFullName().toLowerCase();
						String title = contact.getJobTitle().toLowerCase();
						String department = contact.getDepartment().toLowerCase();
						String children = contact.getChildren().toLowerCase();
						String grade = contact.getGrade().toLowerCase();
						String tags = contact.getTags().toLowerCase();

						if (fullName.contains(targetString)) {
							filteredContacts.add(contact);
							continue;
						} else if (grade.contains(targetString)) {
							filteredContacts.add(contact);
							continue;
						} else if (tags.contains(targetString)) {
							filteredContacts.add(contact);
							continue;
						} else if (title.contains(targetString)) {
							filteredContacts.add(contact);
							continue;
						} else if (department.contains(targetString)) {
							filteredContacts.add(contact);
							continue;
						} else if (children.contains(targetString))
							filteredContacts.add(contact);

					}
				}
				filterResults.values = filteredContacts;
				filterResults.count = filteredContacts.size();
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence charSequence,
										  FilterResults filterResults) {
				// The cast holds because performFiltering always builds an ArrayList. Rebuilding
				// headerInsertionPoints also rebuilds the activity's insertionPoints, so
				// side-index jumps follow the filtered positions.
				filteredContacts = (ArrayList<Contact>) filterResults.values;
				headerInsertionPoints.clear();
				findSectionCount(filteredContacts, headerInsertionPoints);
				notifyDataSetChanged();

			}
		}
	}

	/**
	 * Callback for server searches. Data calls setList; an empty result re-enables the clear
	 * button and shows a toast and the hint; any status other than 200 opens managed dialog 1
	 * through Activity.showDialog.
	 */
	private final OnFeedRetreivedListener fListener = new OnFeedRetreivedListener() {

		@Override
		public void onFeedRetrevied(int status) {
			if (status == 200) {
				if (feedParser.getData().isEmpty()) {
					cancelButton.setEnabled(true);
					progressBar.setVisibility(View.INVISIBLE);
					Toast.makeText(context, "No Results Found", Toast.LENGTH_LONG)
							.show();

					backgroundTextView.setVisibility(View.VISIBLE);
				} else
					setList();

			} else {
				showDialog(1);

			}
		}
	};

	@Override
	protected void onBackButtonPressed(View view) {
		// Reports RESULT_OK to the caller before closing.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onForwardButtonPressed(final View view) {
		super.onForwardButtonPressed(view);
		// District modules reset noCategory and fromDetails so the next resume re-evaluates
		// schools and reloads; Integer.valueOf needs mID to be set here. Other modules open the
		// filter screen.
		if (ApplicationController.isDistrictApp && isDistrict) {
			noCategory = false;
			fromDetails = false;
			searchText.setText("");
			Intent activityIntent = new Intent(context, SchoolCategoryListActivity.class);
			activityIntent.putExtra("ModuleID", Integer.valueOf(mID));
			startActivityForResult(activityIntent, 0);
		} else {
			getFilterActivity();
		}
	}

	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Local mode only: non-blank text filters, while blank or whitespace-only text such as
			// "  " resets the filter. In server mode typing changes nothing until the search key
			// is pressed.
			if (s.length() > 0 && !TextUtils.isEmpty(s.toString().trim()) && adapter != null && !useServerSearch) {
				filterString(s.toString());
			} else if (!useServerSearch) {
				clearFilter();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The clear icon shows only while the field has text.
			imgSearch.setVisibility((s.length() == 0) ? View.GONE : View.VISIBLE);
		}
	}

	private void getFilterActivity() {
		Intent filterIntent = new Intent(this, DirectoryFilterActivity.class);
		filterIntent.putExtra("Title", getResources().getString(R.string.filters));
		filterIntent.putExtra("username", userid);
		// Passes the current username and the module id, falling back to 15 when the extra is
		// missing; the answer comes back under REQUEST_FILTER.
		filterIntent.putExtra("ModuleID", getIntent().getIntExtra("ModuleID", 15));
		startActivityForResult(filterIntent, REQUEST_FILTER);
	}

	/**
	 * Shows the empty view titled with the screen title; detaching the adapter is what makes
	 * ListView display it.
	 */
	void callnoSchools() {
		progressBar.setVisibility(View.GONE);
		TextView empty = findViewById(R.id.empty);
		empty.setText(getResources().getString(R.string.empty_text) + " "
				+ title);
		list.setEmptyView(empty);
		list.setAdapter(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
			case REQUEST_FILTER:
				// The filter screen must return an intent with extras. The new tag and username
				// replace the old ones (null when absent), and emptying the data makes the
				// onResume that follows download again.
				tagname = data.getExtras().getString("tagname", null);
				userid = data.getExtras().getString("username", null);
				feedParser.getData().clear();
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View view) {
		TextView selectedIndex = (TextView) view;
		String character = selectedIndex.getText().toString();
		// '#' jumps to the digit block: to the end when the first loaded contact starts with a
		// letter (digits were moved last), otherwise to the top.
		if (character.equalsIgnoreCase("#")) {
			List<Contact> contacts = feedParser.getData();
			if (contacts != null && contacts.size() > 0) {
				Contact c = contacts.get(0);
				if (!TextUtils.isEmpty(c.getFullName())) {
					if (Character.isLetter(c.getFullName().charAt(0))) {
						list.setSelection(list.getAdapter().getCount());
					} else {
						list.setSelection(0);
					}
				}

			}
			return;
		}
		// Other labels select the first header whose character matches ignoring case; a letter
		// with no contacts has no header, so nothing moves.
		for (Map.Entry<Integer, Character> entry : insertionPoints.entrySet()) {
			if (character.equalsIgnoreCase(String.valueOf(entry.getValue()))) {
				list.setSelection(entry.getKey());
				break;
			}

		}
	}

}
