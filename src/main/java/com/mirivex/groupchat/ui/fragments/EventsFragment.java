/*
 * Shows one group's calendar events in a list that is always rebuilt from the local GroupDB cache.
 * New events are fetched from the events feed when the cache is empty, on pull-to-refresh, and on
 * a matching "new_event" broadcast; older events are fetched when the "Load previous events..."
 * header row is tapped. Feed replies arrive in onGsonReceived, which stores events and the server
 * timestamp, updates the tab badges, and calls setList to redraw. A background update service
 * reports back through BackgroundUpdateResultReceiver, which redraws the list or replaces the
 * group member. Side paths save an iCal URL for the group, copy the group's iCal link, subscribe a
 * device calendar after permission and account checks, or download a PDF report and pass it to a
 * share intent.
 */
package com.mirivex.groupchat.ui.fragments;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.mirivex.groupchat.api.EventsApi;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.mirivex.groupchat.listeners.OnEventFooterItemClickListener;
import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.FooterItem;
import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.mvp.data.GroupEvents;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.HeaderItem;
import com.mirivex.groupchat.mvp.data.ListItem;
import com.mirivex.groupchat.mvp.data.SubscribeItem;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.services.BackgroundUpdateIntentService;
import com.mirivex.groupchat.subscribe.ICAL_Service;
import com.mirivex.groupchat.ui.activities.TabActivity;
import com.mirivex.groupchat.ui.activities.event.EventCreateActivity;
import com.mirivex.groupchat.ui.activities.event.EventDetailActivity;
import com.mirivex.groupchat.ui.activities.event.EventsListActivity;
import com.mirivex.groupchat.ui.adapters.EventsAdapter;
import com.mirivex.groupchat.ui.custom.RecycleViewItemClickListener;
import com.mirivex.groupchat.ui.custom.SimpleDividerItemDecoration;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.FileUtils;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import com.talredex.Mirivex.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

/**
 * The fragment is passed to EventsAdapter as its second argument and implements onSubscribeClick
 * and onShareClick for the footer rows. The flags below carry state from the moment a request
 * starts to the handling of its reply.
 */
public class EventsFragment extends Fragment implements OnGsonRetreivedListener, View.OnClickListener,
        OnEventFooterItemClickListener {
    /**
     * Built from the runtime class, so a subclass would report its own simple name.
     */
    public String TAG = getClass().getSimpleName();
    /**
     * Sent with the calendar permission request and matched in onRequestPermissionsResult to
     * resume subscribeEvents.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_CALENDAR = 167;
    private RecyclerView rvEvents;
    private LinearLayout emptyEvent;
    /**
     * Re-read from GroupDB by loadData and setList rather than taken from a feed reply, so the
     * database is the single source of the rows.
     */
    private List<GroupEvents.Event> eventList;
    private GroupDB groupDb;
    /**
     * The fragment's arguments; onClick writes into it without a null check, so the fragment must
     * be created with arguments.
     */
    private Bundle bundle;
    private ImageView ivEvent;
    private ProgressBar progressBar;
    private TextView tvNewEventMessage, tvNewEvent, tvNewEventLeader;
    private EventsAdapter adapter;
    /**
     * Comes from the arguments under "key_group_members". It is replaced by a type-2 background
     * result and can have its group identifier changed by request code 200. Most methods
     * dereference it directly.
     */
    private GroupMember groupMember;
    /**
     * 0 selects the centre ProgressBar and any other value selects the swipe-refresh spinner.
     * Pull-to-refresh sets it to 1, and hideProgress sets it back to 0.
     */
    private int progressType = 0;
    private TextView tvAddIcal;
    /**
     * Rows given to the adapter, in this order: an optional HeaderItem, the events, an optional
     * FooterItem, then the SubscribeItem. Item-tap positions index straight into this list.
     */
    private List<ListItem> mListItems = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager;
    /**
     * When true, setList scrolls to the first upcoming event. retrieveFeed and type-4 results set
     * it to true; loadPreviousEvents clears it so that prepended older events do not cause a jump.
     */
    private boolean isScroll = true;
    private BackgroundUpdateResultReceiver mResultReceiver;
    /**
     * Overwritten from each events reply and from each type-4 background result that carries
     * counts.
     */
    private int totalEventsCount;
    /**
     * True after loadIcal starts a save, and false once any other request starts or a Group reply
     * is handled.
     */
    private boolean isIcalLoad = false;
    /**
     * Set when the header row is tapped and cleared only by retrieveFeed. While it is true, each
     * non-empty events reply stores its size in receivedCount.
     */
    private boolean isLoadMore = false;
    /**
     * -1 means no older page has been received yet. setList then decides whether to show the
     * header from the total stored count; after a page arrives, it decides from that page's size
     * alone.
     */
    private int receivedCount = -1;
    /**
     * Captured in onCreate. The credential is built from it in onCreateView, which runs after
     * onCreate, so it is already set at that point.
     */
    private Context context;
    /**
     * OAuth2 credential with the calendar scope and exponential back-off. Its selected account
     * name is what ICAL_Service receives.
     */
    private GoogleAccountCredential mCredential;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Request codes for the account picker, authorization, the Play Services error dialog and the
     * GET_ACCOUNTS request, matched in onActivityResult and onRequestPermissionsResult.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    /**
     * A single OAuth scope granting read and write access to the user's calendars.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/calendar"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.groupchat_events, null);
        emptyEvent = (LinearLayout) view.findViewById(R.id.layout_new_event);
        rvEvents = (RecyclerView) view.findViewById(R.id.rv_events);
        // Kept in a field because setList scrolls it to the first upcoming event.
        linearLayoutManager = new LinearLayoutManager(requireActivity().getBaseContext());
        rvEvents.setLayoutManager(linearLayoutManager);
        rvEvents.addItemDecoration(new SimpleDividerItemDecoration(requireActivity(), false));
        rvEvents.setHasFixedSize(true);
        tvNewEventMessage = (TextView) view.findViewById(R.id.tv_new_event_message);
        tvNewEvent = (TextView) view.findViewById(R.id.tv_new_event);
        tvNewEventLeader = (TextView) view.findViewById(R.id.tv_new_event_leader);
        tvAddIcal = (TextView) view.findViewById(R.id.tv_add_ical);
        progressBar = (ProgressBar) view.findViewById(R.id.common_baseframe_Progress);
        // Stays hidden until showProgress is called for a request that uses the bar.
        progressBar.setVisibility(View.GONE);

        tvNewEvent.setOnClickListener(this);
        tvNewEventLeader.setOnClickListener(this);
        // The resource flag R.bool.is_iCal decides whether any iCal entry point is offered at all.
        if (getResources().getBoolean(R.bool.is_iCal)) {
            tvAddIcal.setVisibility(View.VISIBLE);
            tvAddIcal.setOnClickListener(this);
        } else {
            tvAddIcal.setVisibility(View.GONE);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.layout_swipe_refresh);
        // Pull-to-refresh switches progress to the spinner and calls retrieveFeed(true). That
        // sends ts "0" instead of the stored timestamp, asking for the full event set.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            progressType = 1;
            retrieveFeed(true);
        });

        // Built here, after onCreate has set context. Its selected account stays unset until
        // chooseAccount or the account picker fills it.
        mCredential = GoogleAccountCredential.usingOAuth2(
                context, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        // Taps are resolved by position in mListItems. An event row opens its detail screen. The
        // header row (a HeaderItem that is not a SubscribeItem) loads older events when online, or
        // redraws from the cache when offline. Other rows do nothing here.
        rvEvents.addOnItemTouchListener(new RecycleViewItemClickListener(requireActivity(), (itemView, position) -> {
            if (mListItems.get(position) instanceof GroupEvents.Event) {
                GroupEvents.Event event = (GroupEvents.Event) mListItems.get(position);
                Intent intent = new Intent(requireActivity(), EventDetailActivity.class);
                intent.putExtra("key_group_members", groupMember);
                intent.putExtra("event", event);
                intent.putExtra("title", groupMember.getName());
                intent.putExtra("gid", groupMember.getGroupId());
                intent.putExtra("user_role", groupMember.getRoleLabel());
                // onActivityResult has no case for code 0. Returning from the detail screen
                // triggers onResume, which reloads from the cache.
                startActivityForResult(intent, 0);
            } else if (!(mListItems.get(position) instanceof SubscribeItem) && mListItems.get(position) instanceof HeaderItem) {
                if (Constants.isInternetAvailable()) {
                    // Must be set before the request so that the reply records its page size in
                    // receivedCount.
                    isLoadMore = true;
                    loadPreviousEvents();
                } else {
                    Toast.makeText(requireActivity(), "No internet Connection.", Toast.LENGTH_SHORT).show();
                    // Offline, the list is redrawn from the cache so the header tap still gives
                    // visible feedback.
                    hideProgress();
                    setList();
                }
            }
        }));
        // Hides the soft keyboard if some view in the activity still holds focus when this tab's
        // view is created.
        if (requireActivity().getCurrentFocus() != null && requireActivity().getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The only source of groupMember. A missing bundle or missing key leaves it null, and
        // onResume then shows the error toast.
        bundle = getArguments();
        if (bundle != null) {
            groupMember = bundle.getParcelable("key_group_members");
        }
        groupDb = GroupDB.getInstance();
        // Handler() binds to the calling thread's looper, here the main thread, so onReceiveResult
        // runs where views can be touched.
        mResultReceiver = new BackgroundUpdateResultReceiver(new Handler());
        // Screen tracking is sent only when both the group id and name are present, since both
        // fill the format string.
        if (groupMember != null && !TextUtils.isEmpty(groupMember.getGroupId()) && !TextUtils.isEmpty(groupMember.getName())) {
            ApplicationController.sendTrackerAppScreen(requireActivity(),
                    String.format(Constants.GA_GROUP_HOME_SCREEN_EVENTS, groupMember.getGroupId(), groupMember.getName()));
        }
        context = requireActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onPause, so broadcasts are handled only
        // while the tab is in the foreground.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("new_event");
        if (receiver != null) {
            requireActivity().registerReceiver(receiver, intentFilter);
        }
        // Loading requires a group identifier. Without one, only a toast is shown and the list
        // stays as it was.
        if (groupMember == null || TextUtils.isEmpty(groupMember.getGroupIdentifier())) {
            Toast.makeText(requireActivity(), "Something went wrong. Try later.", Toast.LENGTH_SHORT).show();
        } else {
            // Publishes the visible group's identifier while the tab is resumed; onPause and
            // onDestroy clear it.
            ApplicationController.eventsGroupId = groupMember.getGroupIdentifier();
            loadData();
        }
    }

    /**
     * Reacts only to broadcasts whose "gid" extra equals this group's identifier, ignoring case.
     * It bumps the member's unread count, starts a type-2 background update, and fetches changes
     * since the stored timestamp.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String gId = intent.getStringExtra("gid");
            if (groupMember.getGroupIdentifier().equalsIgnoreCase(gId)) {
                int unreadCount = groupMember.getUnreadCount();
                unreadCount = unreadCount + 1;
                groupMember.setUnreadCount(unreadCount);
                startBackgroundUpdateService(2);
                retrieveFeed(false);
            }
        }
    };

    /**
     * Cache first. Stored events are drawn at once, and a type-4 background update is started
     * whose result redraws them. With an empty cache, the feed is fetched if online; otherwise the
     * empty state is drawn.
     */
    private void loadData() {
        eventList = groupDb.getEvents(groupMember.getGroupId());
        if (eventList == null || eventList.isEmpty()) {
            if (Constants.isInternetAvailable()) {
                retrieveFeed(false);
            } else {
                Toast.makeText(requireActivity(), "No internet Connection.", Toast.LENGTH_SHORT).show();
                hideProgress();
                setList();
            }
        } else {
            setList();
            hideProgress();
            startBackgroundUpdateService(4);
        }
    }

    /**
     * isRefresh chooses between a full fetch (ts "0") and an incremental one from the timestamp
     * stored by the last successful reply. Either way, the GroupEvents reply reaches
     * onGsonReceived.
     */
    private void retrieveFeed(boolean isRefresh) {
        showProgress();
        try {
            // Reset here so the reply is treated as a normal fetch: receivedCount is left alone
            // and the list jumps to the first upcoming event.
            isIcalLoad = false;
            isLoadMore = false;
            isScroll = true;
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("uid", Constants.GroupUID));
            params.add(new BasicNameValuePair("gid", groupMember.getGroupId()));
            params.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));
            if (isRefresh) {
                params.add(new BasicNameValuePair("ts", "0"));
            } else {
                // The stored timestamp is the server_timestamp saved by onGsonReceived, so each
                // incremental request continues from the last reply.
                params.add(new BasicNameValuePair("ts", GroupDB.getInstance().getEventTimestamp(groupMember.getGroupId())));
            }
            String url = Constants.buildFeedUrl(requireActivity(), R.string.group_events_feed, params);
            new DownloadOrRetreiveTask(requireActivity(), "group_user_ist", null, "group_user_list",
                    url, new GroupEvents(), GroupEvents.class,
                    true, this).execute();
        } catch (Exception e) {
            // Any failure while building or starting the request is reported only as a toast.
            Toast.makeText(requireActivity(), "Something went wrong, please try later", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the events feed for events older than the oldest stored one by sending its timestamp as
     * "rmets". The reply goes through onGsonReceived like any other events reply. The caller
     * checks connectivity and sets isLoadMore first.
     */
    private void loadPreviousEvents() {
        showProgress();
        isIcalLoad = false;
        // isLoadMore is left as the caller set it. Clearing isScroll keeps setList from jumping to
        // an upcoming event after the older events are merged in.
        isScroll = false;
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("uid", Constants.GroupUID));
        params.add(new BasicNameValuePair("gid", groupMember.getGroupId()));
        params.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));
        params.add(new BasicNameValuePair("rmets", String.valueOf(groupDb.getOldestEventTimestamp(groupMember.getGroupId()))));
        String url = Constants.buildFeedUrl(requireActivity(), R.string.group_events_feed, params);
        new DownloadOrRetreiveTask(requireActivity(), "group_events", null, "group_events",
                url, new GroupEvents(), GroupEvents.class,
                true, this).execute();
    }

    /**
     * Writes groupMember back into the arguments bundle before dispatching, so the fragment needs
     * arguments to handle any click.
     */
    @Override
    public void onClick(View view) {
        bundle.putParcelable("key_group_members", groupMember);

        // The plain button opens event creation when online. The leader button opens the role
        // popup. The iCal button asks for a feed URL.
        if (view.getId() == R.id.tv_new_event) {
            if (Constants.isInternetAvailable()) {
                Intent intent = new Intent(requireActivity(), EventCreateActivity.class);
                intent.putExtra("key_group_members", groupMember);
                intent.putExtra("is_add", true);
                intent.putExtra("group_id", groupMember.getGroupId());
                intent.putExtra("role_label", groupMember.getRoleLabel());
                intent.putExtra("group_name", groupMember.getName());
                startActivity(intent);
            } else {
                Toast.makeText(requireActivity(), "Internet is not available, please try later.", Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.tv_new_event_leader) {
            showRoleSelectionView();

        } else if (view.getId() == R.id.tv_add_ical) {
            showIcalPopUp();
        }

    }

    /**
     * Offers two choices for the group's calendar. "Copy Link" builds the iCal feed URL from gid
     * and time zone and puts it on the clipboard. "Subscribe" continues only if checksPermission
     * reports the calendar permissions as usable; otherwise the permission result later calls
     * subscribeEvents.
     */
    private void subscribeConfirmation() {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.layout_subscribe_popup, null);
        TextView tvMessage = view.findViewById(R.id.tv_message);
        tvMessage.setText("Subscribe to calendar" + "\n or \n" + "Copy iCal feed to clipboard.");
        new AlertDialog.Builder(requireActivity())
                .setView(view)
                .setPositiveButton("Copy Link", (di, i) -> {
                    di.dismiss();
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("gid", groupMember.getGroupId()));
                    params.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));
                    String url = Constants.buildFeedUrl(requireActivity(), R.string.calendarical_feed, params);
                    ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip label "iCal_feed" is only a description; the URL itself is the
                    // copied text.
                    ClipData clip = ClipData.newPlainText("iCal_feed", url);
                    clipboard.setPrimaryClip(clip);
                })
                .setNegativeButton("Subscribe", (dialog, which) -> {
                    dialog.dismiss();
                    if (checksPermission()) {
                        subscribeEvents();
                    }
                })
                .create()
                .show();
    }

    /**
     * Returns true below API 23, or when at least one of WRITE_CALENDAR and READ_CALENDAR is
     * granted. Only when both are missing does it start a request and return false, leaving
     * onRequestPermissionsResult to continue.
     */
    public boolean checksPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR
                ) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR
                        ) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when the system says a rationale is due for both
            // permissions. Its OK button sends the same request that the else branch sends
            // directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(), Manifest.permission.WRITE_CALENDAR
            ) && ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(), Manifest.permission.READ_CALENDAR
                    )) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
                builder.setTitle("Permission necessary");
                builder.setMessage("Read & Write calendar" + " permission is necessary to write event!!!");
                builder.setPositiveButton(android.R.string.ok,
                        (dialog, which) -> requestPermissions(new String[]{
                                Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, MY_PERMISSIONS_REQUEST_WRITE_CALENDAR
                        ));
                builder.create()
                       .show();
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR
                        }, MY_PERMISSIONS_REQUEST_WRITE_CALENDAR
                );
            }
            // False tells the caller to stop; subscribing resumes from onRequestPermissionsResult
            // if WRITE_CALENDAR is granted.
            return false;
        }
        return true;
    }

    /**
     * Shows Google's resolution dialog only for errors the user can fix, such as a missing or
     * outdated Play Services. Other errors are left unhandled here.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }

    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(context);
        // Only ConnectionResult.SUCCESS counts as available; any other status, including ones the
        // user could resolve, returns false.
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The dialog is tagged with REQUEST_GOOGLE_PLAY_SERVICES, the code under which
        // onActivityResult continues to addEventsToCalendar on RESULT_OK.
        Dialog dialog = apiAvailability.getErrorDialog(
                requireActivity(), connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Subscribes the device calendar to this group's events through ICAL_Service, using the
     * account chosen for mCredential. A per-group DataManager flag "key_subscribe"+gid decides
     * between a first-time confirmation dialog and an "already exists" dialog. Both paths record
     * the group under "ical_"+gid in the "ical_prefs" preferences and start the service.
     */
    private void addEventsToCalendar() {
        // Read before any dialog is shown. The lambdas capture this value, so changing the account
        // afterwards does not affect these dialogs.
        String selectedAccountName = mCredential.getSelectedAccountName();
        try {
            if (!DataManager.getInstance().getBoolean("key_subscribe" + groupMember.getGroupId())) {
                // The positive button is labelled "Cancel" and only dismisses; "Subscribe" is the
                // negative button.
                new AlertDialog.Builder(requireActivity())
                        .setTitle("Subscribe to the calendar" + "\n \"" + groupMember.getName() + " Calendar\"?")
                        .setPositiveButton("Cancel", (dialog, which) -> dialog.dismiss())
                        .setNegativeButton("Subscribe", (dialog, which) -> {
                            dialog.dismiss();
                            requireActivity().getSharedPreferences("ical_prefs", Context.MODE_PRIVATE)
                                         .edit()
                                         .putString("ical_" + groupMember.getGroupId(),
                                                 groupMember.getGroupId())
                                         .apply();
                            // Set after the preference write, so a later call takes the "already
                            // exists" branch for this group.
                            DataManager.getInstance().setBoolean("key_subscribe" + groupMember.getGroupId(), true);
                            Intent service = new Intent(requireContext(), ICAL_Service.class);
                            service.putExtra("calenderEmailAddress", selectedAccountName);
                            requireContext().startService(service);
                            new AlertDialog.Builder(requireActivity())
                                    .setTitle("The Calendar" + " \"" + groupMember.getName() + "" + "\" has been added")
                                    .setPositiveButton("View Events", (addedDialog, addedWhich) -> {
                                        addedDialog.dismiss();
                                        // Builds the calendar provider's "time/<millis>" URI for
                                        // the current moment, which calendar apps open as a view
                                        // of that time.
                                        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                                        builder.appendPath("time");
                                        ContentUris.appendId(builder, Calendar.getInstance()
                                                                              .getTimeInMillis());
                                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
                                        // Checking resolveActivity first avoids an
                                        // ActivityNotFoundException when no calendar app handles
                                        // the view intent.
                                        if (requireActivity().getPackageManager()
                                                         .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                            startActivity(intent);
                                        } else {
                                            Toast.makeText(requireActivity(), "Unable to launch Calendar app!", Toast.LENGTH_SHORT)
                                                 .show();
                                        }
                                    })
                                    .setNegativeButton("Done", (addedDialog, addedWhich) -> addedDialog.dismiss())
                                    .create()
                                    .show();
                        })
                        .create()
                        .show();
            } else {
                // Even when the flag says the group is already subscribed, OK rewrites the
                // preference entry and starts ICAL_Service again with the current account.
                new AlertDialog.Builder(requireActivity())
                        .setTitle("Cannot Create Account")
                        .setMessage("An identical Subscribed Calendar" + " account already exist.")
                        .setPositiveButton("OK", (dialog, which) -> {
                            dialog.dismiss();
                            requireActivity().getSharedPreferences("ical_prefs", Context.MODE_PRIVATE)
                                         .edit()
                                         .putString("ical_" + groupMember.getGroupId(),
                                                 groupMember.getGroupId())
                                         .apply();
                            Intent service = new Intent(requireActivity(), ICAL_Service.class);
                            service.putExtra("calenderEmailAddress", selectedAccountName);
                            requireActivity().startService(service);
                        })
                        .create()
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone and returns true only if the
     * event time is strictly before now. A null or unparseable time returns false, so such an
     * event counts as upcoming.
     */
    private boolean checkDateTime(String date) {
        boolean isPastDate = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date currentDate = Calendar.getInstance()
                                       .getTime();
            Date eventDate = sdf.parse(date);
            isPastDate = eventDate.compareTo(currentDate) < 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPastDate;
    }

    /**
     * Rebuilds every row from GroupDB and does nothing if the fragment is detached, which makes it
     * safe to call from late replies. It also stores the group's first event time in DataManager
     * under "<gid>-first_event".
     */
    private void setList() {
        if (isAdded()) {
            eventList = groupDb.getEvents(groupMember.getGroupId());
            int eventsCount = groupDb.getAllEventsCount(groupMember.getGroupId());
            String firstEventTime = GroupDB.getInstance().getFirstEventTime(groupMember.getGroupId());
            DataManager.getInstance().setString(groupMember.getGroupId() + "-first_event", firstEventTime);
            if (eventList != null && !eventList.isEmpty()) {
                mListItems = null;
                mListItems = new ArrayList<>();
                // Header rule. With receivedCount at -1 and 60 stored events, 60 ≥ 48 shows the
                // header. After an older page of 48, the header stays. After a page of 20, it
                // disappears because the feed has run out.
                if ((eventsCount >= 48 && receivedCount == -1) || receivedCount >= 48) {
                    mListItems.add(new HeaderItem("Load previous events..."));
                }
                mListItems.addAll(eventList);
                // A new adapter is created on each rebuild. Footer and Subscribe rows are appended
                // to mListItems after it is attached.
                adapter = new EventsAdapter(mListItems, this);
                rvEvents.setAdapter(adapter);
                rvEvents.setVisibility(View.VISIBLE);
                rvEvents.addItemDecoration(new SimpleDividerItemDecoration(requireActivity(), false));
                emptyEvent.setVisibility(View.GONE);
                if (getResources().getBoolean(R.bool.is_iCal)) {
                    tvAddIcal.setVisibility(View.GONE);
                }
                if (isScroll) {
                    // Jumps to the end first. The loop then finds the first event whose time is
                    // not in the past and scrolls there.
                    linearLayoutManager.scrollToPositionWithOffset(eventList.size(), 0);
                    boolean isFutureEvent = false;
                    int eventPos = 0;
                    for (int i = 0; i < eventList.size(); i++) {
                        if (!checkDateTime(eventList.get(i).getDisplayEventTime())) {
                            eventPos = i;
                            isFutureEvent = true;
                            break;
                        }
                    }
                    // When every event is in the past, the view stops on the last event and a "No
                    // Upcoming Events" footer is added.
                    if (!isFutureEvent) {
                        linearLayoutManager.scrollToPositionWithOffset(eventList.size() - 1, 0);
                        mListItems.add(new FooterItem("No Upcoming Events"));
                    } else {
                        linearLayoutManager.scrollToPositionWithOffset(eventPos, 0);
                    }
                }
                // The Subscribe row is always the last row whenever there are events.
                mListItems.add(new SubscribeItem("Subscribe"));
                // A leader sees the button that opens the role popup instead of the plain create
                // button. Other roles keep whatever the layout set.
                if (groupMember.getRoleLabel()
                               .equalsIgnoreCase("Leader")) {
                    tvNewEventLeader.setVisibility(View.VISIBLE);
                    tvNewEvent.setVisibility(View.GONE);
                }
            } else {
                // Empty state. A leader gets the plain create button, plus the iCal button when
                // enabled. Any other role gets only a "check back later" message.
                emptyEvent.setVisibility(View.VISIBLE);
                rvEvents.setVisibility(View.GONE);
                if (groupMember.getRoleLabel()
                               .equalsIgnoreCase("Leader")) {
                    tvNewEventLeader.setVisibility(View.GONE);
                    tvNewEvent.setVisibility(View.VISIBLE);
                    if (getResources().getBoolean(R.bool.is_iCal)) {
                        tvAddIcal.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvNewEventMessage.setText("No Events on the Group Calendar." + "\n" + "Check back later");
                    tvNewEventLeader.setVisibility(View.GONE);
                    tvNewEvent.setVisibility(View.GONE);
                    if (getResources().getBoolean(R.bool.is_iCal)) {
                        tvAddIcal.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onGsonReceived(Object responseObj, int statusCode) {
        // A reply that arrives after the user has left the tab is dropped; the stored timestamp
        // is then unchanged, so the next visit fetches it again.
        if (statusCode == 200 && responseObj != null && isAdded()) {
            // A Group is the reply of loadIcal, a GroupEvents the events feed's, whichever request
            // was started last.
            if (responseObj instanceof Group) {

                // A Group reply answers loadIcal. Return code 0 means the feed was saved, and
                // events are fetched again from the stored timestamp; any other code shows the
                // server's message.
                isIcalLoad = false;
                Group group = (Group) responseObj;
                if (group.getRc() == 0) {
                    hideProgress();
                    retrieveFeed(false);
                } else {
                    Toast.makeText(requireActivity(), group.getRm(), Toast.LENGTH_SHORT).show();
                }
            } else if (responseObj instanceof GroupEvents) {
                GroupEvents groupEvents = (GroupEvents) responseObj;
                if (groupEvents != null) {
                    if (groupEvents.getRc() == 0) {
                        // The server timestamp is saved even when no events came back, so the next
                        // incremental request starts from this reply's time.
                        GroupDB.getInstance()
                               .addEventTimestamp(groupMember.getGroupId(),
                                       String.valueOf(groupEvents.getServer_timestamp()));
                        if (groupEvents.getEvents() != null && !groupEvents.getEvents()
                                                                          .isEmpty()) {
                            // The page size is recorded only for older-event loads; setList uses
                            // it to decide whether another header is needed.
                            if (isLoadMore) {
                                receivedCount = groupEvents.getEvents()
                                                           .size();
                            }
                            groupDb.addEvents(groupEvents.getEvents());
                        }
                    }
                    // Badge counts are refreshed whenever a GroupEvents reply arrives, even when
                    // its return code is non-zero.
                    totalEventsCount = groupEvents.getEventsCount();
                    TabActivity.BadgeCount badgeCount = new TabActivity.BadgeCount();
                    badgeCount.eventCount = groupEvents.getEventsCount();
                    badgeCount.messageCount = groupEvents.getMessagesCount();
                    badgeCount.photosCount = groupEvents.getPhotosCount();
                    badgeCount.membersCount = groupEvents.getMembersCount();
                    TabActivity.updateBadgeCounts(requireActivity(), badgeCount, R.id.tv_event_badge_count);
                    // Starts the type-2 background update, whose result replaces and saves
                    // groupMember.
                    startBackgroundUpdateService(2);
                }
                // Redraws from the database, so events just added by addEvents show up here.
                setList();
            } else {
                // Any other reply type is treated as an error.
                Toast.makeText(requireActivity(), "Something went wrong, please try later.", Toast.LENGTH_SHORT).show();
            }
        }
        // Runs for every reply, including dropped or failed ones, so the bar or spinner never
        // stays on after a response.
        hideProgress();
    }

    /**
     * A missing Play Services only triggers the resolution dialog. Account selection continues
     * regardless of the outcome.
     */
    private void subscribeEvents() {
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        }
        chooseAccount();
    }

    /**
     * Attempts to set the account used with the API credentials. If an account
     * name was previously saved it will use that one; otherwise an account
     * picker dialog will be shown to the user. Setting the account requires
     * the GET_ACCOUNTS permission, which is requested here if it is not
     * already granted.
     */
    private void chooseAccount() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            // The account picked once is kept in DataManager under "key_account_name" and reused
            // without showing the picker again.
            String accountName = DataManager.getInstance()
                                            .getString("key_account_name", null);
            if (accountName != null) {
                mCredential.setSelectedAccountName(accountName);
                addEventsToCalendar();
            } else {
                // Start a dialog from which the user can choose an account
                startActivityForResult(mCredential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            }
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_PERMISSION_GET_ACCOUNTS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Continues the subscription only if the Play Services resolution finished with
            // RESULT_OK; otherwise it just logs.
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != Activity.RESULT_OK) {
                    Timber.d("This app requires Google Play Services. Please install " + "Google Play Services on your device and relaunch this app.");
                } else {
                    addEventsToCalendar();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // A picked account is saved for later subscriptions, set on the credential, and
                // used at once.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        DataManager.getInstance()
                                   .setString("key_account_name", accountName);
                        mCredential.setSelectedAccountName(accountName);
                        addEventsToCalendar();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                    addEventsToCalendar();
                }
                break;
            // The "group_code" extra is read without a null check on data, so any screen returning
            // with code 200 must return an Intent. A non-empty value replaces the identifier that
            // onResume checks.
            case 200:
                String gId = data.getStringExtra("group_code");
                if (gId != null && !gId.isEmpty()) {
                    groupMember.setGroupIdentifier(gId);
                }
                break;
        }
    }

    /**
     * progressType selects the indicator. For example, pull-to-refresh sets 1, so the spinner is
     * shown instead of the bar.
     */
    private void showProgress() {
        if (progressType == 0) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    private void hideProgress() {
        if (progressType == 0) {
            progressBar.setVisibility(View.GONE);
        } else {
            // Resets to 0 so the next request not started by a pull uses the centre bar again.
            progressType = 0;
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ApplicationController.eventsGroupId = null;
        // Matches the registration in onResume; a receiver that is not registered would make this
        // call throw.
        requireActivity().unregisterReceiver(receiver);
        // Clears the shared events and comments group ids so other code no longer treats this
        // group as on screen.
        ApplicationController.commentsGroupId = null;
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            // Stops the refresh spinner on leaving the tab. progressType is left as is until the
            // next hideProgress.
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ApplicationController.eventsGroupId = null;
    }

    /**
     * Shows a full-screen popup built from a group dialog layout whose three buttons are
     * relabelled. Join becomes "New Event" and opens creation. Create becomes "Duplicate Event"
     * and opens EventsListActivity. The third becomes "+ Add iCal to Calendar" and is shown only
     * when iCal is enabled. Tapping outside the buttons dismisses it.
     */
    private void showRoleSelectionView() {
        LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.groupchat_dialog, null);
        PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        TextView tvJoinGroup = popupView.findViewById(R.id.tv_join_group);
        TextView tvCreateGroup = popupView.findViewById(R.id.tv_create_group);
        TextView tvJoinGroupCancel = popupView.findViewById(R.id.tv_create_group_cancel);
        tvJoinGroup.setText("New Event");
        tvCreateGroup.setText("Duplicate Event");
        if (getResources().getBoolean(R.bool.is_iCal)) {
            tvJoinGroupCancel.setVisibility(View.VISIBLE);
            tvJoinGroupCancel.setText("+ Add iCal to Calendar");
        } else {
            tvJoinGroupCancel.setVisibility(View.GONE);
        }
        int pxPadding = Utils.dipConverter(requireActivity(), 10.0f);
        // Side and bottom padding are 10dp converted to pixels; the top is a raw 100 pixels.
        popupView.setPadding(pxPadding, 100, pxPadding, pxPadding);
        // Alpha 127 of 255 gives a half-transparent background to dim the screen. Drawables loaded
        // from the same resource share state unless mutated, so each dismiss restores 255 to keep
        // other uses of this background from staying dimmed.
        popupView.getBackground()
             .setAlpha(127);
        View rootView = requireView();
        popupWindow.showAtLocation(rootView, Gravity.TOP, 0, 0);
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupView.getBackground()
                     .setAlpha(255);
                popupWindow.dismiss();
            }
        });
        // setOnClickListener replaces the previous listener. This handler is overwritten below, so
        // tapping the iCal row also opens the iCal dialog.
        popupView.findViewById(R.id.tv_create_group_cancel)
             .setOnClickListener(view -> {
                 popupView.getBackground()
                      .setAlpha(255);
                 popupWindow.dismiss();
             });
        popupView.findViewById(R.id.tv_create_group)
             .setOnClickListener(view -> {
                 popupView.getBackground()
                      .setAlpha(255);
                 popupWindow.dismiss();
                 if (Constants.isInternetAvailable()) {
                     Intent intent = new Intent(requireActivity(), EventsListActivity.class);
                     // NO_HISTORY keeps the event list screen off the back stack once the user
                     // leaves it.
                     intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                     intent.putExtra("key_group_members", groupMember);
                     startActivity(intent);
                 } else {
                     Toast.makeText(requireActivity(), "Internet is not available, please try later.",
                             Toast.LENGTH_SHORT)
                          .show();
                 }
             });
        popupView.findViewById(R.id.tv_join_group)
             .setOnClickListener(view -> {
                 popupView.getBackground()
                      .setAlpha(255);
                 popupWindow.dismiss();
                 if (Constants.isInternetAvailable()) {
                     Intent intent = new Intent(requireActivity(), EventCreateActivity.class);
                     intent.putExtra("key_group_members", groupMember);
                     intent.putExtra("is_add", true);
                     intent.putExtra("group_id", groupMember.getGroupId());
                     intent.putExtra("role_label", groupMember.getRoleLabel());
                     intent.putExtra("group_name", groupMember.getName());
                     startActivity(intent);
                 } else {
                     Toast.makeText(requireActivity(), "Internet is not available, please try later.",
                             Toast.LENGTH_SHORT)
                          .show();
                 }
             });
        popupView.findViewById(R.id.tv_create_group_cancel)
             .setOnClickListener(view -> {
                 popupView.getBackground()
                      .setAlpha(255);
                 popupWindow.dismiss();
                 showIcalPopUp();
             });
    }

    /**
     * A dialog that cannot be dismissed by tapping outside it asks for an iCal feed URL. Empty
     * input is ignored; any other text goes to loadIcal without further checks.
     */
    private void showIcalPopUp() {
        try {
            View promptView = LayoutInflater.from(requireActivity())
                                            .inflate(R.layout.layout_ical_dialog, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
            alertDialogBuilder.setView(promptView);
            final EditText userInput = promptView.findViewById(R.id.editTextDialogUserInput);
            alertDialogBuilder.setCancelable(false)
                              .setPositiveButton("Save", (dialog, id) -> {
                                  dialog.dismiss();
                                  String icalFeed = userInput.getText()
                                                             .toString();
                                  if (TextUtils.isEmpty(icalFeed)) {
                                      return;
                                  } else {
                                      loadIcal(icalFeed);
                                  }
                              })
                              .setNegativeButton("Cancel", (dialog, id) -> dialog.dismiss());
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the entered URL to the save-iCal feed along with gid and uid. The Group reply is
     * handled in onGsonReceived, where success triggers a fresh events fetch.
     */
    private void loadIcal(String iCalFeed) {
        isIcalLoad = true;
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("gid", groupMember.getGroupId()));
        params.add(new BasicNameValuePair("uid", Constants.GroupUID));
        params.add(new BasicNameValuePair("icalurl", iCalFeed));
        String feedUrl = Constants.buildFeedUrl(requireActivity(), R.string.group_save_ical_feed, params);
        new DownloadOrRetreiveTask(requireActivity(), "group_chats", null,
                "group_chats", feedUrl, new Group(), Group.class, true, this).execute();
    }

    /**
     * Receives results from BackgroundUpdateIntentService on the main-thread Handler given in
     * onCreate. Only resultCode 0 is acted on, and the "key_update_type" value chooses between a
     * badge-and-list refresh and a group-member update.
     */
    class BackgroundUpdateResultReceiver extends ResultReceiver {

        public BackgroundUpdateResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 0) {
                int updateType = resultData.getInt("key_update_type", -1);
                if (4 == updateType) {
                    // Badge counts are replaced only when the result carries "msgCount". The
                    // shared TabActivity.badgeCount is swapped for a new object, and the tab badge
                    // is drawn only while attached.
                    if (resultData.containsKey("msgCount")) {
                        TabActivity.badgeCount = new TabActivity.BadgeCount();
                        TabActivity.badgeCount.eventCount = resultData.getInt("eCount");
                        TabActivity.badgeCount.messageCount = resultData.getInt("msgCount");
                        TabActivity.badgeCount.photosCount = resultData.getInt("pCount");
                        TabActivity.badgeCount.membersCount = resultData.getInt("mbrCount");
                        totalEventsCount = TabActivity.badgeCount.eventCount;
                        if (isAdded())
                            TabActivity.updateBadgeCounts(requireActivity(), TabActivity.badgeCount, R.id.tv_event_badge_count);
                    }
                    // Forces a scroll to the first upcoming event; setList itself skips the work
                    // if the fragment is detached.
                    isScroll = true;
                    setList();
                } else if (2 == updateType) {
                    // getParcelable returns null for a missing key, so the service must always
                    // return the member under this key. The new value is also stored in GroupDB
                    // and flagged through isGroupUpdated.
                    groupMember = resultData.getParcelable("key_group_members");
                    ApplicationController.isGroupUpdated = true;
                    groupDb.addGroup(Constants.GroupUID, groupMember);
                }
            }
        }
    }

    /**
     * Passes the update type, the result receiver and the current member to the service. The
     * receiver goes under the "androidx.multidex.RECEIVER" key. requireActivity throws when the
     * fragment is detached, and the catch turns that into a silent no-op.
     */
    private void startBackgroundUpdateService(int updateType) {
        try {
            Intent intent = new Intent(requireActivity(), BackgroundUpdateIntentService.class);
            intent.putExtra("key_update_type", updateType);
            intent.putExtra("androidx.multidex.RECEIVER", mResultReceiver);
            intent.putExtra("key_group_members", groupMember);
            requireActivity().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubscribeClick() {
        subscribeConfirmation();
    }

    @Override
    public void onShareClick() {
        // Storage permission is needed only when the "use_internal_storage" preference is false.
        // Request code 101 falls through to continueShare in onRequestPermissionsResult when
        // granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && !ApplicationController.getPrefs().getBoolean("use_internal_storage", false)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        } else {
            continueShare();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial does nothing, so the action that asked for the permission is silently dropped.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only grantResults[0] is inspected, which for the calendar request is
            // WRITE_CALENDAR.
            if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_CALENDAR) {
                subscribeEvents();
            } else if (requestCode == REQUEST_PERMISSION_GET_ACCOUNTS) {
                // Repeats the granted branch of chooseAccount now that GET_ACCOUNTS is allowed.
                String accountName = DataManager.getInstance().getString("key_account_name", null);
                if (accountName != null) {
                    mCredential.setSelectedAccountName(accountName);
                    addEventsToCalendar();
                } else {
                    // Start a dialog from which the user can choose an account
                    startActivityForResult(mCredential.newChooseAccountIntent(),
                            REQUEST_ACCOUNT_PICKER);
                }
            } else {
                // Any other request code, including the storage request 101, continues the PDF
                // share.
                continueShare();
            }
        }
    }

    /**
     * Builds a new Retrofit client on each call. The base URL is the groups feed base plus version
     * plus "/", since Retrofit requires base URLs to end with a slash. The Gson converter and
     * RxJava2 adapter let EventsApi.share return an observable.
     */
    EventsApi getEventApi() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.baseGroupsFeedUrl)+context.getString(R.string.groupsfeedVersion)+"/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        return retrofit.create(EventsApi.class);
    }

    /**
     * The report is requested with headers "i" (instance name), "v" (core version), "a", "gid" and
     * "tz". The file is named after the group, so a group "Choir" with id "42" saves as
     * "Choir_42.pdf".
     */
    private void continueShare() {
        String url = Constants.buildFeedUrlForRetrofit(requireActivity(), R.string.group_event_report_feed);
        Map<String,String> headerStrings = new HashMap<>();
        headerStrings.put("i", ApplicationController.getContext()
                .getString(R.string.instanceName));
        headerStrings.put("v", ApplicationController.getContext()
                .getString(R.string.coreVersion));
        headerStrings.put("a", "1");
        headerStrings.put("gid", groupMember.getGroupId());
        headerStrings.put("tz", TimeZone.getDefault().getID());


        share(groupMember.getName()+"_"+groupMember.getGroupId()+".pdf", url, headerStrings);
    }


    /**
     * The download and file write run in map on the io scheduler; the result is handled on the
     * main thread. On success the file URI goes to bindData; on failure the error is only logged.
     * In both cases the bar is hidden.
     */
    public void share(final String fileName, String feedUrl, Map<String, String> headerMap) {
        progressBar.setVisibility(View.VISIBLE);
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        compositeDisposable.add(getEventApi().share(feedUrl, headerMap)
                .map(new Function<ResponseBody, Uri>() {
                    @Override
                    public Uri apply(ResponseBody responseBody) throws Exception {
                        File mainFolder = Environment.getExternalStorageDirectory();
                        // File(parent, child) resolves the leading slash relative to the external
                        // storage root, so the folder lives under that directory.
                        File folder = new File(mainFolder, "/teamreach/pdf/");
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        File file = new File(folder, fileName);
                        InputStream inputStream = null;
                        OutputStream outputStream = null;

                        try {
                            byte[] fileReader = new byte[4096];

                            // ResponseBody.contentLength returns -1 when the size is unknown; the
                            // value is used only in the progress log.
                            long fileSize = responseBody.contentLength();
                            long fileSizeDownloaded = 0;

                            inputStream = responseBody.byteStream();
                            outputStream = new FileOutputStream(file);

                            // Copies in 4096-byte chunks until read returns -1 at the end of the
                            // stream.
                            while (true) {
                                int read = inputStream.read(fileReader);

                                if (read == -1) {
                                    break;
                                }

                                outputStream.write(fileReader, 0, read);

                                fileSizeDownloaded += read;

                                Timber.d("file download: " + fileSizeDownloaded + " of " + fileSize);
                            }

                            outputStream.flush();

                        } catch (IOException e) {
                            // A missing or partial report goes to the error handler, not to sharing.
                            throw e;
                        } finally {
                            // Close failures are only printed, so a completed copy still returns
                            // its URI.
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                }

                                if (outputStream != null) {
                                    outputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // The URI built by FileUtils for the written file is what the share intent
                        // carries.
                        return FileUtils.getFileUri(context, file);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uri -> {
                            bindData(uri);
                            hideLoading();
                        }, throwable -> {
                            throwable.printStackTrace();
                            hideLoading();
                            showError(throwable.getMessage());
                        }
                ));
    }

    /**
     * Sends the PDF through ACTION_SEND. The grant flags give the receiving app read and write
     * access to the content URI, and an ActivityNotFoundException becomes a toast.
     */
    public void bindData(Uri pdfUri) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_STREAM, pdfUri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivity(share);
        }catch (ActivityNotFoundException e){
            Toast.makeText(requireActivity(), "No application found to share.", Toast.LENGTH_SHORT).show();

        }
    }

    public void showLoading() {
        // Null-checked because progressBar is set only in onCreateView.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Show Error
     */
    public void showError(String errorMessage) {
        // Only logs the message through Timber; nothing is shown to the user.
        Timber.d(errorMessage);
    }
}
