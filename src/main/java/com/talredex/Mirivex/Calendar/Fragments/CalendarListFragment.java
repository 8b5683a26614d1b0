/*
 * Shows a searchable, page-by-page list of calendar events and opens a detail screen for the
 * tapped one. onResume builds a RetrieveEvent task and asks it for the first page starting from
 * today. The task answers through the listener methods: onDataRetreived wraps the rows in an
 * EventAdapter and, outside search, in EndlessCalendarListAdapter, which pulls later pages from
 * the same task as the user scrolls. isSearchMode and isEventSelected decide what the next resume
 * reloads, and a return from the detail screen keeps the list and restores its scroll position.
 * Clearing the search text returns to the normal list by calling onResume directly.
 */
package com.talredex.Mirivex.Calendar.Fragments;

import android.content.Context;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.commonsware.cwac.adapter.EndlessAdapter;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Calendar.Activity.Calendar;
import com.talredex.Mirivex.Calendar.Activity.CalendarCategories;
import com.talredex.Mirivex.Calendar.Activity.CalendarDetails;
import com.talredex.Mirivex.Calendar.Activity.EventCalanderListActivity;
import com.talredex.Mirivex.Calendar.Adapter.EventAdapter;
import com.talredex.Mirivex.Calendar.CalendarFeedRetreivedListener;
import com.talredex.Mirivex.Calendar.Model.CalendarEvent;
import com.talredex.Mirivex.Calendar.Model.Category;
import com.talredex.Mirivex.Calendar.Model.EventMetadata;
import com.talredex.Mirivex.Calendar.Tasks.RetrieveEvent;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.District.Activity.SchoolDataReader;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class CalendarListFragment extends Fragment implements CalendarFeedRetreivedListener {

    private static final String TAG = "CalendarList";

    private BaseFrameActivity context;
    private ListView list;
    private ProgressBar progressBar;
    private TextView emptyText;
    private EditText searchText;
    private View inflatedView;
    private boolean isDistrict;
    private EventAdapter eventAdapter;
    private String categoryId, param, title;
    /**
     * Request code shared by both category-screen launches in onForwardButtonPressed.
     */
    private final static int CATEGORY_REQUEST = 999;
    private int moduleID;
    private TextView imgCancelButton;

    RetrieveEvent eventRetreiveTask;
    private final int currentPageCount = 1;
    /**
     * performClick sets isEventSelected just before the detail screen opens, and the next onResume
     * clears it, so that single resume skips reloading.
     */
    private boolean isSearchEvents = false, isEventSelected = false;
    /**
     * True while rows come from searchEvents; onDataRetreived then shows them without endless
     * paging.
     */
    private boolean isSearchMode;
    /**
     * When set, the fragment fetches events only to open the first one in the detail screen, then
     * finishes its activity.
     */
    private boolean redirectDetail;
    /**
     * Scroll state saved when an event is opened and reapplied when the next data set arrives.
     */
    protected Parcelable listState;
    private boolean showTabs = false;
    /**
     * Categories from the latest load, passed to the category screen.
     */
    private ArrayList<Category> categories = new ArrayList<>();

    public CalendarListFragment() {

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every setting comes from the arguments bundle, which has to be present; ModuleID falls
        // back to 3.
        redirectDetail = getArguments().getBoolean("redirect_detail", false);
        moduleID = getArguments().getInt("ModuleID", 3);
        isDistrict = getArguments().getBoolean("isDistrict", false);
        title = getArguments().getString("Title");
        param = getArguments().getString("Param");
        categoryId = getArguments().getString("categoryId");
        Timber.d("Module ID: " + moduleID);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, and with it the search and scroll fields, across configuration
        // changes.
        setRetainInstance(true);
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.calendarevent_fragment_main, null);
        context = (BaseFrameActivity) getActivity();
        intializeViews();
        // progressBar belongs to the hosting activity and is looked up in intializeViews, which
        // must run first.
        progressBar.setVisibility(View.VISIBLE);
        ThemeManager.changeTheme(context, inflatedView);
        // Redirect mode hides the activity's main calendar layout, since the screen only forwards
        // to a detail view.
        if (redirectDetail) {
            context.findViewById(R.id.calendar_main_layout).setVisibility(View.GONE);
        }
        return inflatedView;
    }

    private void intializeViews() {
        emptyText = (TextView) inflatedView.findViewById(R.id.tv_empty_text);
        emptyText.setVisibility(View.GONE);
        list = (ListView) inflatedView.findViewById(R.id.lazyevents_calendarevent_list);
        // Kept hidden until onDataRetreived supplies rows.
        list.setVisibility(View.INVISIBLE);
        Utils.enableFocusToList(context, list);
        // Built with the categoryId read in onCreate; onResume replaces it before the first load,
        // because isEventSelected starts false.
        eventRetreiveTask = new RetrieveEvent(context, Integer.toString(moduleID), categoryId);
        progressBar = (ProgressBar) getActivity().findViewById(R.id.common_baseframe_Progress);
        imgCancelButton = (TextView) inflatedView.findViewById(R.id.lazyevents_calendarevent_delete);
        imgCancelButton.setOnClickListener(v -> {
            // Emptying the text also runs SearchTextWatcher.afterTextChanged, which clears search
            // mode and calls onResume as well.
            searchText.setText("");
            isSearchMode = false;
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            progressBar.setVisibility(View.VISIBLE);
            onResume();
        });
        searchText = (EditText) inflatedView.findViewById(R.id.lazyevents_calendarevent_searchText);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchText.setCursorVisible(true);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard's search action and the search icon both run performSearch.
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        });
        searchText.addTextChangedListener(new SearchTextWatcher());
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ImageView searchIcon = (ImageView) inflatedView.findViewById(R.id.lazyevents_calendarevent_searchicon);
        searchIcon.setOnClickListener(v -> performSearch());
    }

    /**
     * Hides the keyboard, turns on search mode and asks the task for events matching the typed
     * text. Results return through onDataRetreived with isSearchMode already set, so they are
     * shown without paging.
     */
    protected void performSearch() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        isSearchMode = true;
        progressBar.setVisibility(View.VISIBLE);
        eventRetreiveTask.searchEvents(searchText.getText().toString(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so this overwrites any value given to setCategoryId.
        categoryId = getArguments().getString("categoryId");
        // The task is rebuilt on each resume, except after a detail screen, where the kept list
        // still pages on from the task's current page. The endless adapter pages through whatever
        // task this field currently holds.
        if (!isEventSelected)
            eventRetreiveTask = new RetrieveEvent(context, Integer.toString(moduleID), categoryId);
        // Normal mode loads page 1 from the current date asynchronously, and search mode with text
        // reruns the search. Right after a detail screen neither runs, and the list stays as it
        // was.
        if (!isSearchMode && !isEventSelected) {
            progressBar.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            eventRetreiveTask.retreiveEventsAsync(new Date(), 1, this);
        } else if (isSearchMode && (searchText.getText().length() > 0) && !isEventSelected) {
            performSearch();
        }

        // Reset here so only the resume right after a detail screen is skipped.
        isEventSelected = false;
    }

    @Override
    public void onDataRetreived(EventMetadata metaData, List<CalendarEvent> eventList, ArrayList<Category> calendarCategories) {
        try {
            // Opens the first returned event and closes the activity. An empty list throws here
            // and ends in the catch below.
            if (redirectDetail) {
                performClick(eventList.get(0));
                context.finish();
                return;
            }
            // For district event feeds with no active category id, hides the activity's
            // empty-state view.
            if (ApplicationController.isDistrictApp && ApplicationController.isEventDistrict) {
                String id = SchoolDataReader.getActiveCategorisId(context, moduleID + "");
                if (id == null) {
                    ((TextView) getActivity().findViewById(R.id.empty)).setVisibility(View.GONE);
                }
            }
            progressBar.setVisibility(View.INVISIBLE);
            categories = calendarCategories;
            // The adapter is rebuilt for every load; showTime only hides the rows' times.
            eventAdapter = new EventAdapter(context, eventList, new Date(), metaData.isShowTime(), true);
            // Search results replace the list only when non-empty; an empty result leaves the
            // previous adapter on screen.
            if (isSearchMode) {
                if ((eventAdapter != null) && (!eventAdapter.isEmpty())) {
                    list.setAdapter(eventAdapter);
                }
            } else {
                // Normal loads get the endless wrapper, so reaching the end of the list fetches
                // later pages.
                EndlessCalendarListAdapter adapter = new EndlessCalendarListAdapter(eventAdapter);
                if (!adapter.isEmpty())
                    list.setAdapter(adapter);
            }
            // Restores the scroll position saved in performClick, if there is one.
            if (listState != null)
                list.onRestoreInstanceState(listState);
            // Reads the tapped row from eventAdapter, the unwrapped adapter, at the same position.
            list.setOnItemClickListener((parent, view, position, id) -> performClick((CalendarEvent) eventAdapter.getItem(position)));
            list.setVisibility(View.VISIBLE);
            TextView textView = (TextView) requireActivity().findViewById(R.id.common_topbar_righttext);
            // The top bar's right text shows the schools label for district apps with saved
            // schools. Otherwise it shows blank when the load has more than one category and none
            // is chosen, or when no categories came back but a category id is set.
            if (ApplicationController.isDistrictApp && ApplicationController.isSchoolsSaved) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(getResources().getString(R.string.schools));
            } else {
                if ((calendarCategories != null) && (!calendarCategories.isEmpty())) {
                    if (getActivity() != null) {
                        // This is the app's Calendar activity, not java.util.Calendar; the cast
                        // requires that activity as host.
                        Calendar calendar = (Calendar) getActivity();
                        calendar.setCategories(calendarCategories);
                    }
                    if ((categoryId == null) && !isSearchEvents && (calendarCategories.size() > 1)) {
                        if (textView != null) {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText("");
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(categoryId)) {
                        if (textView != null) {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText("");
                        }
                    }
                }
            }
        } catch (Exception exception) {
            // Any failure while showing the data is printed and otherwise ignored.
            exception.printStackTrace();
        }
    }

    /**
     * Packs the event's fields into extras for CalendarDetails. Dates use the pattern MMM dd yyyy
     * and weekdays the full name (EEEE), both in the default locale.
     */
    protected void performClick(CalendarEvent event) {
        Intent detail = new Intent(context, CalendarDetails.class);
        detail.putExtra("Des", event.getDescription());
        // In redirect mode the title comes from the fragment arguments, not the event.
        if (redirectDetail) {
            detail.putExtra("Title", title);
        } else {
            detail.putExtra("Title", event.getTitle());
        }
        SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy");
        detail.putExtra("EventDate", format.format(event.getDate()));
        // End-date extras are sent only when both the end date and the end time are present.
        if (event.getEndDate() != null && event.getEventendTime() != null) {
            detail.putExtra("EventEndDate", format.format(event.getEndDate()));
            detail.putExtra("EventEndDay", new SimpleDateFormat("EEEE").format(event.getEndDate()));
            detail.putExtra("EventEndTime", event.getEventendTime());
        }
        detail.putExtra("EventDay", new SimpleDateFormat("EEEE").format(event.getDate()));
        detail.putExtra("EventLocation", event.getLocation());
        detail.putExtra("Link", event.getUrl());
        detail.putExtra("EventTime", event.getEventTime());
        detail.putExtra("EventUTCTime", event.getUTCTime());
        detail.putExtra("EventAllDay", event.getAllday());
        detail.putExtra("EventTimeOverride", event.getEventTimeOverride());
        detail.putExtra("uniqueId", event.getGuid());
        // Set before launching, so the resume on return keeps the list instead of reloading it.
        isEventSelected = true;
        startActivityForResult(detail, 0);
        // Saved so onDataRetreived can restore the position when the list is rebuilt.
        listState = list.onSaveInstanceState();

        /**
         * Push the Category and Title
         */
        ApplicationController.sendTrackerEvent(event.getTitle(), event.getTitle(), event.getTitle(), 0);
    }

    @Override
    public void onError(String errorResponse) {
        // Shows the activity's dialog 0 unless the activity is already finishing.
        progressBar.setVisibility(View.INVISIBLE);
        if (!context.isFinishing()) {
            context.showDialog(0);
        }
    }

    @Override
    public void onFeedEmpty() {
        progressBar.setVisibility(View.GONE);
        // Removing the adapter clears stale rows before the empty message shows.
        list.setAdapter(null);
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText("No Data Available");
    }

    /**
     * Retrying after the no-data dialog reruns the resume logic.
     */
    protected void onNoDataDialogOKClicked() {
        onResume();
    }

    /**
     * District mode closes this activity and opens the district calendar list. Otherwise the
     * categories screen opens with the categories from the last load. Both pass the title as a
     * string resource id, not as text.
     */
    protected void onForwardButtonPressed(View view) {
        if (ApplicationController.isDistrictApp && isDistrict) {
            getActivity().finish();
            Intent categoryListIntent = new Intent(context, EventCalanderListActivity.class);
            categoryListIntent.putExtra("ModuleID", moduleID);
            categoryListIntent.putExtra("Param", param);
            categoryListIntent.putExtra("incomingActivity", "List");
            categoryListIntent.putExtra("isDistrict", isDistrict);
            categoryListIntent.putExtra("Title", R.string.schools);
            startActivityForResult(categoryListIntent, CATEGORY_REQUEST);
        } else {
            Intent i = new Intent(context, CalendarCategories.class);
            i.putExtra("ModuleID", moduleID);
            i.putExtra("Title", R.string.categories);
            i.putExtra("Param", param);
            i.putExtra("incomingActivity", "List");
            i.putParcelableArrayListExtra("categories", categories);
            startActivityForResult(i, CATEGORY_REQUEST);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wraps EventAdapter for the cwac EndlessAdapter, which shows a pending row at the bottom and
     * runs cacheInBackground on a background thread. The boolean it returns tells the wrapper
     * whether to keep asking for more pages.
     */
    private class EndlessCalendarListAdapter extends EndlessAdapter {

        private View pendingView = null;
        private List<CalendarEvent> fetchedEvents;

        public EndlessCalendarListAdapter(ListAdapter adapter) {
            super(adapter);
        }

        @Override
        protected View getPendingView(ViewGroup viewGroup) {
            // The pending row is inflated once and reused for every page load.
            if (pendingView == null) {
                pendingView = context.getLayoutInflater().inflate(R.layout.lazyevents_common_pendingrow, null);
            }
            ProgressBar progressBar = (ProgressBar) pendingView.findViewById(R.id.lazyevents_pending_progressBar1);
            progressBar.setVisibility(View.VISIBLE);
            return pendingView;
        }

        @Override
        protected boolean cacheInBackground() {
            // A fresh list for each page, so appendCachedData adds only that page's rows.
            fetchedEvents = new ArrayList<>();
            // Asks synchronously for the page after the task's current one; if
            // getCurrentPageCount() returns 1, page 2 is requested.
            boolean isNewDataAvail = eventRetreiveTask.retreiveEvents(new Date(), eventRetreiveTask.getCurrentPageCount() + 1, fetchedEvents);
            Timber.d("Progressive Caching " + isNewDataAvail + " " + fetchedEvents.size());
            return isNewDataAvail;
        }

        @Override
        protected void appendCachedData() {
            ((EventAdapter) getWrappedAdapter()).add(fetchedEvents);
        }

        @Override
        protected boolean onException(View view, Exception e) {
            return false;
        }
    }

    private class SearchTextWatcher implements TextWatcher {

        public void afterTextChanged(Editable s) {
            // An emptied box hides the clear button, leaves search mode and reloads the normal
            // list through onResume.
            if (s.length() == 0) {
                imgCancelButton.setVisibility(View.GONE);
                isSearchMode = false;
                onResume();
            } else {
                imgCancelButton.setVisibility(View.VISIBLE);
            }
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

        }
    }
}
