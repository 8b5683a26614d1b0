/*
 * Shows one group's message list and, for leaders or when direct replies are set to "4", a compose
 * bar for new messages with an optional attachment. loadData either shows messages already stored
 * in GroupDB and asks BackgroundUpdateIntentService for a refresh, or fetches the first page
 * through getGroupChats. Every network reply is merged into GroupDB, and the adapter is then
 * rebuilt from the database, not from the reply alone. Picked attachments come back through
 * onActivityResult and are tracked by attachmentType and isAttached. Sending goes through
 * NewMessageTask or PhotoUploader, and on success doCleanUp resets the compose state and
 * getUpdatedMessages pulls the change. onResume registers the broadcast receiver and onPause
 * unregisters it, so the two must stay paired.
 */
package com.mirivex.groupchat.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.mirivex.groupchat.fileupload.PhotoUploader;
import com.mirivex.groupchat.listeners.OnPhotoUploadListener;
import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.CreateMessageResponse;
import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.Messages;
import com.mirivex.groupchat.mvp.data.MessagesList;
import com.mirivex.groupchat.mvp.data.Questions;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.security.FeedSecurity;
import com.mirivex.groupchat.services.BackgroundUpdateIntentService;
import com.mirivex.groupchat.ui.activities.TabActivity;
import com.mirivex.groupchat.ui.activities.event.LocationActivity;
import com.mirivex.groupchat.ui.activities.member.PendingMembersActivity;
import com.mirivex.groupchat.ui.activities.message.AddQuestionActivity;
import com.mirivex.groupchat.ui.activities.message.AddScheduleActivity;
import com.mirivex.groupchat.ui.activities.photo.MultipleImagePickerActivity;
import com.mirivex.groupchat.ui.activities.photo.PendingPhotosActivity;
import com.mirivex.groupchat.ui.adapters.IRefreshView;
import com.mirivex.groupchat.ui.adapters.MessageAdapter;
import com.mirivex.groupchat.ui.custom.CustomDrawable;
import com.mirivex.groupchat.ui.custom.EndlessRecyclerViewScrollListener;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.FileUtils;
import com.mirivex.groupchat.utilities.ImageUtils;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import com.talredex.Mirivex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Fragment to diplay List of Messages, will be part of Tabactivty
 */
public class MessageFragment extends Fragment implements OnGsonRetreivedListener, IRefreshView, View.OnClickListener, OnPhotoUploadListener, OnMapReadyCallback {

    /**
     * Badge numbers cached from the last background type-3 result that carried "msgCount"; the
     * review buttons in showPhotosApproveView reuse it, and it stays null until such a result
     * arrives.
     */
    TabActivity.BadgeCount badgeCount = null;
    /**
     * Shared by every instance of the fragment; used here only to keep the running
     * "key_messages_sent" counter.
     */
    private static final DataManager dataManager = DataManager.getInstance();

    private final String TAG = getClass().getSimpleName();

    /**
     * Read from the "key_group_members" argument in onCreate and replaced by the group member that
     * a background type-2 result carries; nearly every method assumes it is non-null.
     */
    private GroupMember groupMember;

    /**
     * Captured in onCreate so the bottom-bar widgets, which are looked up in the activity's layout
     * rather than the fragment's, can be found before and after the view exists.
     */
    private Activity activity;

    private MessageAdapter adapter;

    /*--Bottom Bar Widgets Start-- */
    private View bottomBar;
    /**
     * The compose widgets are assigned only by initBottomBar, so they stay null when the bottom
     * bar is hidden; doCleanUp null-checks them for that case.
     */
    private EditText etMessage;
    /**
     * tvSchedule and tvScheduleAttachment are both looked up from R.id.tv_schedule, so they name
     * the same label.
     */
    private TextView tvSend, tvMessageCount, tvSchedule, tvScheduleAttachment, tvLocation, tvAddress, tvFileAttachment;
    private ImageView ivCaptureImg, ivMore, ivCamera, ivAttachment, ivLocation, ivPolls, ivEvent, ivDeleteFile, ivImportant;
    private LinearLayout layoutFileAttachment, layoutPhotoAttachment, layoutFileAttachmentBase, layoutLocationAttachment, layoutLocation, layoutMCQAttachment, layoutMessagesHeader;
    /*--Bottom Bar Widgets End--*/

    private List<Messages> totalMessages = new ArrayList<>();
    /**
     * The fragment arguments; onCreate dereferences them without a null check, so the fragment
     * must be created with arguments.
     */
    private Bundle bundle;
    private GroupDB db;
    /**
     * Chooses which indicator showProgress and hideProgress drive: 0 is the centre ProgressBar,
     * anything else is the swipe-refresh spinner; pull-to-refresh sets 1 and hideProgress puts it
     * back to 0.
     */
    private int progressType = 0;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * Banner views for the role-change prompt and the pending-approval notice.
     */
    private LinearLayout layoutPopupView, layoutAcceptReject, layoutPhotoApproval;
    private TextView tvAcceptRejectHeader, tvAccept, tvDecline, tvUnApprovedCount, tvReview, tvChatsMessageHeader;

    /**
     * Set in onMapReady for the location preview.
     */
    private GoogleMap googleMap;

    /**
     * Kind of the pending attachment as this file sets it: 0 none, 6 file, 8 photo, 9 location, 10
     * question. The send route, the preview that toggleAttachment shows and the delete branch in
     * popUp all switch on it.
     */
    private int attachmentType = 0;
    /**
     * While true, tapping camera, location, file or poll opens the delete dialog in popUp instead
     * of a picker, so only one attachment is held at a time.
     */
    private boolean isAttached = false;

    /**
     * The local copy that writeFile makes of a picked document.
     */
    private File file;
    /**
     * Absolute path of the file the camera app is asked to write; set before the camera starts so
     * the request-code-2 result can find it.
     */
    private String mCurrentPhotoPath = null;
    /**
     * Schedule as "date time", sent as "st"; empty means not scheduled.
     */
    private String dateTime = "";
    /**
     * The location fields are volatile because NewMessageTask reads them on its background thread
     * after onActivityResult wrote them on the main thread.
     */
    private volatile String location = "";
    private volatile String address = "";
    private volatile String mapType = "roadmap";
    /**
     * Sent as the "Photo" value by NewMessageTask for type 8 only when non-empty; doCleanUp sets
     * it back to null.
     */
    private String imgProfile64String;
    /**
     * Last schedule picked; handed back to AddScheduleActivity as the preselected value.
     */
    private String date;
    private String time;
    /**
     * MIME type that writeFile reads from the ContentResolver; passed to the file upload.
     */
    private String mimeType;
    /**
     * 0.00 in either coordinate counts as no location in onActivityResult and onMapReady.
     */
    private volatile double lat, lng;

    /**
     * True from NewMessageTask.onPreExecute until doCleanUp runs; while set, the keyboard listener
     * leaves the attachment previews alone.
     */
    private boolean sendingMessage = false;
    private int imageCount = 0;
    /**
     * 190 dp converted to pixels in onCreate; the height Glide scales the camera preview to.
     */
    private int imageAttachmentHeight = 0;
    /**
     * Pending-approval counts, filled from the feed reply or the background result and read by
     * showPhotosApproveView.
     */
    private int unApprovedImageCount;
    private int unApprovedMemberCount;

    /**
     * "1" when a schedule is set, "0" otherwise; sent as "iso" and also keeps the attachment row
     * visible in the keyboard listener.
     */
    private String isScheduleOn = "0";

    /**
     * images is what the gallery upload sends; imagesPath holds the URIs the preview grid loads.
     * Both come from the picker result.
     */
    private ArrayList<String> images;
    private ArrayList<String> imagesPath;

    /**
     * isPhoto routes Send to createNewMessage; isCamera picks the single-file upload there;
     * isImportant is sent as "imp".
     */
    private boolean isPhoto = false;
    private boolean isCamera = false;
    private boolean isImportant = false;

    private boolean isFromDb = false;

    /**
     * "ua" for accept or "ud" for decline, set by the banner buttons and sent as "rt" by
     * submitRequest.
     */
    private String roleUpdate;

    /**
     * Id the adapter gets through setCommentMessageId; only overwritten when a reply carries a
     * non-empty value.
     */
    private String latestCommentMsgId;

    /**
     * Target message from the "key_message_id" argument; messageValidation clears it once the
     * message is in the database or a fetch for it has returned.
     */
    String messageId;
    /**
     * Path of the copied document; the upload sends it and onPhotoUpload deletes it.
     */
    private String mCurrentFilePath = "";

    private String fileName;

    // Regular scroll position
    public static int recyclerViewScrollPos = 0;

    //holds network response temporarily
    private MessagesList messagesList;

    //to hold and perform UI operations in Messages Fragment
    private BackgroundUpdateResultReceiver mResultReceiver;

    /**
     * The poll or question built by AddQuestionActivity; non-null only while a type-10 attachment
     * is pending.
     */
    private Questions questions;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The keyboard listener loadData adds to the window; onPause removes it and the next resume
     * adds it again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    /**
     * Caches the activity and arguments, creates the result receiver, and adds the group's unread
     * count to the database.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // The Handler is made on the thread that runs onCreate, so onReceiveResult is delivered on
        // the main thread and may touch views.
        mResultReceiver = new BackgroundUpdateResultReceiver(new Handler());
        imageAttachmentHeight = Utils.dipConverter(activity, 190);
        bundle = getArguments();
        groupMember = bundle.getParcelable("key_group_members");
        messageId = bundle.getString("key_message_id");
        db = GroupDB.getInstance();

        // Adds the argument's unread count to the stored count, but skips it when
        // Constants.isPhotoUpload is set.
        if ((groupMember != null) && (!TextUtils.isEmpty(groupMember.getGroupId())) && (groupMember.getUnreadCount() > 0) && !Constants.isPhotoUpload) {
            db.incrementUnreadCount(groupMember.getGroupId(), groupMember.getUnreadCount(), false);
        }

        // Cleared so the next creation counts unread messages again.
        Constants.isPhotoUpload = false; // Reset this flag
        // The scroll position is static and shared by all instances, so a new fragment starts at
        // the top instead of where an earlier one stopped.
        recyclerViewScrollPos = 0;
    }

    /**
     * Inflates the list layout, finds the banner and list views, and wires pull-to-refresh and
     * paging.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_messages, container, false);
        layoutMessagesHeader = parentView.findViewById(R.id.layout_messages_header);
        recyclerView = parentView.findViewById(R.id.rv_data);

        progressBar = parentView.findViewById(R.id.progress);

        bottomBar = parentView.findViewById(R.id.message_bottom_bar);
        layoutPopupView = parentView.findViewById(R.id.layout_popup_view);
        layoutAcceptReject = parentView.findViewById(R.id.layout_accept_reject);
        layoutPhotoApproval = parentView.findViewById(R.id.layout_photo_approval);
        tvAcceptRejectHeader = parentView.findViewById(R.id.tv_accept_reject_header);
        tvAccept = parentView.findViewById(R.id.tv_accept);
        tvDecline = parentView.findViewById(R.id.tv_decline);
        tvUnApprovedCount = parentView.findViewById(R.id.tv_unapproved_count);
        tvReview = parentView.findViewById(R.id.tv_review);
        tvChatsMessageHeader = parentView.findViewById(R.id.tv_chats_message_header);
        // Needs the banner views found just above, so it has to follow those lookups.
        showAcceptRejectView();
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireActivity().getBaseContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        // Refresh data when Pull from top is done
        mSwipeRefreshLayout = parentView.findViewById(R.id.layout_swipe_refresh);
        // Pull-to-refresh switches the indicator to the swipe spinner and resets the saved
        // position before reloading.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            progressType = 1;
            recyclerViewScrollPos = 0;
            loadData();
        });

        // The adapter survives view recreation; it starts empty and is filled by setView or
        // onGsonReceived.
        if (adapter == null) {
            adapter = new MessageAdapter(requireActivity(), groupMember, new ArrayList<>(), this, "");
        }

        recyclerView.setAdapter(adapter);

        recyclerView.scrollToPosition(recyclerViewScrollPos);

        // Code To load More data
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager, groupMember.getGroupId()) {
            @Override
            public void onLoadMore(int totalItemsCount, int hitApis) {
                // Call for api load data
                getGroupChats(totalItemsCount, hitApis);
            }
        });
        return parentView;
    }

    /**
     * Shows the compose bar only to leaders or when direct replies equal "4"; otherwise
     * initBottomBar never runs and the compose widgets stay null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (groupMember.getRoleLabel().equalsIgnoreCase("leader") || groupMember.getIsDirectRepliesOn().equals("4")) {
            bottomBar.setVisibility(View.VISIBLE);
            initBottomBar();
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        ApplicationController.sendTrackerAppScreen(requireActivity(), String.format(Constants.GA_GROUP_HOME_SCREEN_MESSAGES, groupMember.getGroupId(), groupMember.getName()));
        // Resets all compose state; it runs after initBottomBar so the views it touches exist when
        // the bar is shown.
        doCleanUp();
    }

    /**
     * Binds the compose bar from the activity's layout, installs the length watcher and click
     * listeners, and narrows margins on low-density screens.
     */
    private void initBottomBar() {
        etMessage = activity.findViewById(R.id.et_message);
        tvSend = activity.findViewById(R.id.tv_send_message);
        tvMessageCount = activity.findViewById(R.id.tv_message_count);
        ivCaptureImg = activity.findViewById(R.id.tv_message_reply);
        ivMore = activity.findViewById(R.id.imageView_dots);
        ivCaptureImg.setOnClickListener(this);
        ivMore.setOnClickListener(this);

        layoutFileAttachmentBase = activity.findViewById(R.id.layout_file_attachment_base);
        layoutFileAttachment = activity.findViewById(R.id.layout_file_attachment);
        layoutLocationAttachment = activity.findViewById(R.id.layout_location_attachment);
        layoutMCQAttachment = activity.findViewById(R.id.layout_message_row_mcq);
        layoutMCQAttachment.setVisibility(View.GONE);
        layoutPhotoAttachment = activity.findViewById(R.id.layout_photo_attachment);
        tvScheduleAttachment = activity.findViewById(R.id.tv_schedule);
        tvSchedule = activity.findViewById(R.id.tv_schedule);
        layoutLocation = activity.findViewById(R.id.layout_location);
        tvLocation = activity.findViewById(R.id.tv_location);
        tvAddress = activity.findViewById(R.id.tv_address);
        tvFileAttachment = activity.findViewById(R.id.tv_file_attachment);
        ivDeleteFile = activity.findViewById(R.id.iv_delete_file);

        ivCamera = activity.findViewById(R.id.iv_camera);
        ivAttachment = activity.findViewById(R.id.iv_attachment);
        ivLocation = activity.findViewById(R.id.iv_location);
        ivPolls = activity.findViewById(R.id.iv_polls);
        ivEvent = activity.findViewById(R.id.iv_event);
        ivImportant = activity.findViewById(R.id.iv_important);

        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Send is enabled by non-blank text or by a photo, location or question (types
                    // 8, 9 and 10); a file attachment (type 6) is not in this test, so with only a
                    // file attached, typing and then clearing text turns Send off.
                    if ((s.toString().trim().length() > 0) || (attachmentType == 8) || (attachmentType == 10) || (attachmentType == 9)) {
                        tvSend.setTextColor(getResources().getColor(R.color.blue));
                        tvSend.setEnabled(true);

                    } else {
                        tvSend.setTextColor(getResources().getColor(R.color.gray));
                        tvSend.setEnabled(false);
                    }

                    // The counter appears from 2000 characters and shows 2500 minus the length;
                    // 2100 characters show 400, and 2500 show 0.
                    if (s.length() >= 2000) {
                        int characters = 2500 - s.length();
                        tvMessageCount.setText(String.valueOf(characters));
                        tvMessageCount.setVisibility(View.VISIBLE);
                    } else {
                        tvMessageCount.setVisibility(View.GONE);
                    }

                    // The watcher does not cut the text, so the dialog opens again on every edit
                    // while the length stays at 2500 or more.
                    if (s.length() >= 2500) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("Message length cannot exceed 2500 characters.")
                                .setNeutralButton("OK", (dialog, which) -> dialog.dismiss());

                        builder.create().show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tvSend.setOnClickListener(this);
        tvScheduleAttachment.setOnClickListener(this);
        ivCamera.setOnClickListener(this);
        ivAttachment.setOnClickListener(this);
        ivLocation.setOnClickListener(this);
        ivPolls.setOnClickListener(this);
        ivEvent.setOnClickListener(this);
        ivImportant.setOnClickListener(this);

        // The schedule button is shown only to leaders, compared case-insensitively.
        if (groupMember.getRoleLabel().equalsIgnoreCase("Leader")) {
            ivEvent.setVisibility(View.VISIBLE);
            ivEvent.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_groupchat_messages_events));
        } else {
            ivEvent.setVisibility(View.GONE);
        }

        isPhoto = isCamera = false;

        //Adjust typing area margins and bottom bar padding for low-density devices.
        if (!getResources().getBoolean(R.bool.is_teamreach)) {
            Resources resources = getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();

            LinearLayout layoutTypingArea = activity.findViewById(R.id.layout_typing_area);
            LinearLayout layoutBottomBar = activity.findViewById(R.id.bottom_bar);

            if (metrics.densityDpi < 250) {
                if (layoutTypingArea.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams lpar = (LinearLayout.LayoutParams) layoutTypingArea.getLayoutParams();
                    lpar.setMargins(13, 5, 13, 5);
                    layoutTypingArea.setLayoutParams(lpar);
                } else if (layoutTypingArea.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams lpar = (RelativeLayout.LayoutParams) layoutTypingArea.getLayoutParams();
                    lpar.setMargins(13, 5, 13, 5);
                    layoutTypingArea.setLayoutParams(lpar);
                }

                layoutBottomBar.setPadding(25, 0, 0, 3);
            }
        }
    }

    /**
     * Shows stored messages at once when GroupDB has any for the group and asks the background
     * service for newer ones (type 3); with none stored it fetches the first page from the
     * network. Members also get a role check (type 2) unless the accept/reject prompt is already
     * visible. Offline, either path ends in the network-error dialog.
     */
    private void loadData() {
        if (db.isMessagesAvailable(groupMember.getGroupId())) {
            setView();
            isFromDb = true;

            // Stored data is already on screen, so the indicator is hidden; this also clears the
            // paging loading flag.
            hideProgress();

            if (Constants.isInternetAvailable()) {
                if (groupMember.getRoleLabel().equalsIgnoreCase("Member") && layoutAcceptReject.getVisibility() != View.VISIBLE)
                    startBackgroundUpdateService(2);

                startBackgroundUpdateService(3);
            } else {
                networkError("There is network connection down, Please try later.");
            }
        } else {
            if (Constants.isInternetAvailable()) {
                if (groupMember.getRoleLabel().equalsIgnoreCase("Member") && layoutAcceptReject.getVisibility() != View.VISIBLE)
                    startBackgroundUpdateService(2);

                isFromDb = false;
                getGroupChats(0, 0);
            } else {
                networkError("There is network connection down, Please try later.");
            }
        }

        // Only users who can see the compose bar get the keyboard listener. It is posted a second
        // later, and if the activity has no fragment_messages view at that time no listener is
        // added.
        if (groupMember.getRoleLabel().equalsIgnoreCase("leader") || groupMember.getIsDirectRepliesOn().equals("4")) {
            new Handler().postDelayed(() -> {
                final View rootView = activity.findViewById(R.id.fragment_messages);
                if (rootView != null) {
                    ViewTreeObserver observer = rootView.getViewTreeObserver();
                    // One listener at a time: the one a previous loadData added goes first.
                    observer.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
                    mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Acts only while the message field has focus.
                            View view = activity.getCurrentFocus();
                            if (view != null && view.getId() == R.id.et_message) {
                                int standardSizeDp = 200; // Standard Screen size difference in DP
                                int standardSizePx = Utils.dipConverter(activity, standardSizeDp); // Standard Screen size difference in pixels
                                // Keyboard test: root height minus (fragment height plus density ×
                                // 133) must exceed 200 dp in pixels. At density 2 the threshold is
                                // 400 px and the offset 266 px; a 2000 px root and a 1200 px
                                // fragment give 534, so the keyboard counts as shown.
                                float screenSizeDiff = rootView.getRootView().getHeight() - (rootView.getHeight() + (ApplicationController.density * 133));

                                boolean keyPadShown = !(screenSizeDiff <= standardSizePx);
                                // The capture and more icons give way to the attachment row when
                                // the keyboard is up, a schedule is set, something is attached or
                                // text is typed.
                                boolean toggleIcon = (keyPadShown || isScheduleOn.equals("1") || isAttached || etMessage.getText().toString().length() > 0);

                                ivCaptureImg.setVisibility(toggleIcon ? View.GONE : View.VISIBLE);
                                ivMore.setVisibility(toggleIcon ? View.GONE : View.VISIBLE);
                                ((View) ivCamera.getParent()).setVisibility(toggleIcon ? View.VISIBLE : View.GONE);

                                // Previews are hidden while the keyboard is up and shown when it
                                // goes down, except during a send.
                                if (!sendingMessage) {
                                    toggleAttachment(!keyPadShown);
                                }
                            }
                        }
                    };
                    observer.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
                }
            }, 1000);
        }
    }

    /**
     * Puts the compose bar back to "nothing typed, nothing attached". It runs from
     * onActivityCreated, after a successful send and when a file is too large. Each view is
     * null-checked because the bar may never have been initialised.
     */
    private void doCleanUp() {
        if (etMessage != null) {
            etMessage.setText("");
            // Also puts back the narrow left margin that attachFile widened.
            setMessageMargin(false);
        }

        if (tvSend != null) {
            tvSend.setEnabled(false);
            tvSend.setTextColor(ContextCompat.getColor(getContext(), R.color.group_textview_gray));
        }

        location = "";
        address = "";
        // Zero coordinates are what the location checks treat as "no location".
        lat = 0.00;
        lng = 0.00;
        questions = null;
        attachmentType = 0;
        isAttached = false;
        imgProfile64String = null;
        mCurrentPhotoPath = null;
        date = "";
        time = "";
        dateTime = "";
        isScheduleOn = "0";
        // Lets the keyboard listener manage previews again after a send.
        sendingMessage = false;

        if (layoutPhotoAttachment != null)
            layoutPhotoAttachment.setVisibility(View.GONE);

        if (tvScheduleAttachment != null)
            tvScheduleAttachment.setVisibility(View.GONE);

        if (layoutMCQAttachment != null)
            layoutMCQAttachment.setVisibility(View.GONE);

        if (layoutLocationAttachment != null)
            layoutLocationAttachment.setVisibility(View.GONE);

        // The three file views are looked up together in initBottomBar, so one null check covers
        // them all.
        if (layoutFileAttachment != null) {
            layoutFileAttachmentBase.setVisibility(View.GONE);
            layoutFileAttachment.setVisibility(View.GONE);
            ivDeleteFile.setVisibility(View.GONE);
        }

        if (ivCamera != null)
            ivCamera.setVisibility(View.VISIBLE);

        if (ivLocation != null)
            ivLocation.setVisibility(View.VISIBLE);

        if (ivPolls != null)
            ivPolls.setVisibility(View.VISIBLE);

        if (ivEvent != null) {
            if (groupMember.getRoleLabel().equalsIgnoreCase("Leader")) {
                ivEvent.setVisibility(View.VISIBLE);
                ivEvent.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_groupchat_messages_events));
            } else {
                ivEvent.setVisibility(View.GONE);
            }
        }

        if (ivAttachment != null)
            ivAttachment.setVisibility(View.VISIBLE);

        // ivImportant can only be non-null here, because isImportant becomes true only through its
        // own click.
        if (isImportant) {
            ivImportant.setImageResource(R.drawable.ic_important_inactive);
            etMessage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            isImportant = false;
        }

        isPhoto = false;
        isCamera = false;
    }

    /**
     * Reloads data on every resume, including a return from a picker, and registers the receiver
     * that onPause unregisters.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadData();
        IntentFilter intentFilter = new IntentFilter();
        // Restores the position that onPause saved in the static field.
        recyclerView.scrollToPosition(recyclerViewScrollPos);
        intentFilter.addAction("message_received");
        activity.registerReceiver(receiver, intentFilter);
        // Marks this group's list as visible app-wide; onPause and onStop clear it.
        ApplicationController.messageListGroupId = groupMember.getGroupIdentifier();
        // Always asks for a role check here, even when loadData already did.
        startBackgroundUpdateService(2);
    }

    /**
     * Saves the first visible row, unregisters the receiver, removes the keyboard listener and
     * hides the keyboard, undoing what onResume and loadData set up.
     */
    @Override
    public void onPause() {
        super.onPause();
        recyclerViewScrollPos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        Constants.isMessageUpdate = false;
        // Must match the registerReceiver in onResume; calling it without that registration throws
        // IllegalArgumentException.
        activity.unregisterReceiver(receiver);
        ApplicationController.messageListGroupId = null;
        if (getView() != null) {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }

        if (etMessage != null && etMessage.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
        }

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationController.messageListGroupId = null;
    }

    /**
     * Receiver class to handle incoming messages from the server.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String groupId = intent.getStringExtra("gid");

            if (groupMember.getGroupIdentifier().equalsIgnoreCase(groupId)) {
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
                    // getRingtone can return null or playback can fail; the catch keeps the
                    // counting and refresh below running.
                    ringtone.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int unreadCount = groupMember.getUnreadCount() + 1;
                groupMember.setUnreadCount(unreadCount);

                GroupDB.incrementUnreadCount(groupMember.getGroupId(), unreadCount, false);
                Constants.isMessageUpdate = true;
                getUpdatedMessages();
                startBackgroundUpdateService(2);
            }
        }
    };

    /**
     * Dispatches the compose-bar clicks by view id.
     */
    @Override
    public void onClick(View view) {
        int componentId = view.getId();

        if (componentId == R.id.tv_send_message) {
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (activity.getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Send route: a file goes to the multipart upload, photos to createNewMessage, and
                // text, location or question to NewMessageTask.
                if (attachmentType == 6) { //Indicates attach file is present.
                    createAttachmentMessage();
                } else if (isPhoto) { //Indicates photo is present.
                    createNewMessage();
                } else {
                    new NewMessageTask().execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (componentId == R.id.iv_camera || componentId == R.id.tv_message_reply) {
            // With an attachment pending, the attach buttons offer deletion instead of a second
            // attachment.
            if (isAttached) {
                popUp();
            } else {
                ivCaptureImg.setVisibility(View.GONE);
                ivMore.setVisibility(View.GONE);
                ((View) ivCamera.getParent()).setVisibility(View.VISIBLE);

                selectImage();
            }
        } else if (componentId == R.id.imageView_dots) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Forces the keyboard open from the more (dots) icon.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else if (componentId == R.id.iv_location) {
            if (isAttached) {
                popUp();
            } else {
                Intent intent = new Intent(activity, LocationActivity.class);
                intent.putExtra("is_event", false);
                // The picked place comes back as request code 9.
                startActivityForResult(intent, 9);
            }
        } else if (componentId == R.id.iv_attachment) {
            if (isAttached) {
                popUp();
            } else {
                Intent intent;

                // From KitKat on, the document picker is limited to plain text, images and
                // application types; older versions use GET_CONTENT for application types only.
                // Either result arrives as request code 6.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/plain", "image/*", "application/*"});
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("application/*");
                }

                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, 6);
            }
        } else if (componentId == R.id.iv_polls) {
            if (isAttached) {
                popUp();
            } else {
                Intent intent = new Intent(activity, AddQuestionActivity.class);
                intent.putExtra("key_group_members", groupMember);
                startActivityForResult(intent, 3);
            }
        } else if (componentId == R.id.iv_event) {
            // Scheduling does not check isAttached, so a schedule can sit alongside any
            // attachment; the earlier choice is passed in as the preselection.
            Intent intent = new Intent(activity, AddScheduleActivity.class);

            if (date != null && !date.isEmpty())
                intent.putExtra("selected_date", date);

            if (time != null && !time.isEmpty())
                intent.putExtra("selected_time", time);

            startActivityForResult(intent, 5);
        } else if (componentId == R.id.iv_important) {
            // Toggles the important flag, shown by the field's yellow background and sent as
            // "imp".
            if (!isImportant) {
                ivImportant.setImageResource(R.drawable.ic_important_active);
                etMessage.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.important_yellow));
                isImportant = true;
            } else {
                ivImportant.setImageResource(R.drawable.ic_important_inactive);
                etMessage.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white));
                isImportant = false;
            }
        }
    }

    /**
     * Method to make web service request to fetch new Messages and update Database and UI
     *
     * @param page - starting point of a record from the server
     */
    private void getGroupChats(int page, int recordCount) {
        messagesList = null;
        showProgress();

        if (isAdded()) {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("uid", Constants.GroupUID));
            nameValuePairs.add(new BasicNameValuePair("gid", groupMember.getGroupId()));
            nameValuePairs.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));
            nameValuePairs.add(new BasicNameValuePair("nords", "20"));
            nameValuePairs.add(new BasicNameValuePair("pn", String.valueOf(page)));
            nameValuePairs.add(new BasicNameValuePair("trc", String.valueOf(recordCount)));

            String feedUrl = Constants.buildFeedUrl(activity, R.string.group_chats_feed, nameValuePairs);

            // A fresh holder for this request; the badge update in onGsonReceived reads this
            // field.
            messagesList = new MessagesList();
            DownloadOrRetreiveTask task = new DownloadOrRetreiveTask(
                    requireActivity(),
                    "group_chats",
                    null,
                    "group_chats",
                    feedUrl,
                    messagesList,
                    MessagesList.class,
                    true,
                    this);

            task.execute();
        }
    }

    /**
     * Fetches only what changed since the newest modified time stored for the group ("mon"),
     * through the same feed and cache key as getGroupChats and the same onGsonReceived callback.
     */
    private void getUpdatedMessages() {
        messagesList = null;
        showProgress();
        db = GroupDB.getInstance();
        String latestUpdateTime = db.getMessageModifiedOn(groupMember.getGroupId());

        if (isAdded()) {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

            nameValuePairs.add(new BasicNameValuePair("uid", Constants.GroupUID));
            nameValuePairs.add(new BasicNameValuePair("gid", groupMember.getGroupId()));
            nameValuePairs.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));
            nameValuePairs.add(new BasicNameValuePair("mon", latestUpdateTime));

            String feedUrl = Constants.buildFeedUrl(activity, R.string.group_chats_feed, nameValuePairs);

            messagesList = new MessagesList();
            DownloadOrRetreiveTask task = new DownloadOrRetreiveTask(
                    requireActivity(),
                    "group_chats",
                    null,
                    "group_chats",
                    feedUrl,
                    messagesList,
                    MessagesList.class,
                    true,
                    this);

            task.execute();
        }
    }

    /**
     * Shared callback for getGroupChats, getUpdatedMessages and onRefresh. On HTTP 200 it stores
     * any returned messages, then rebuilds the adapter from the whole database list, so pages and
     * single-message updates add up. It then checks the target message and updates the tab badges
     * from whatever messagesList holds, even after a non-200 status.
     */
    @Override
    public void onGsonReceived(Object obj, int httpStatusCode) {
        hideProgress();

        if (httpStatusCode == 200) {
            List<Messages> messages = new ArrayList<>();
            messagesList = (MessagesList) obj;

            if (messagesList != null) {
                if (!TextUtils.isEmpty(messagesList.getLatestCommentMsgId())) {
                    latestCommentMsgId = messagesList.getLatestCommentMsgId();
                }

                if (messagesList.getRc() == 0) {
                    // The approval banner is refreshed only when the reply has at least one count;
                    // a photo count of "3" and an empty member count give 3 and 0, so the photo
                    // notice shows.
                    if (((messagesList.getUnApprovePhotoCount() != null) && (!messagesList.getUnApprovePhotoCount().isEmpty())) ||
                            ((messagesList.getUnApproveMemberCount() != null) && (!messagesList.getUnApproveMemberCount().isEmpty()))) {
                        // A count the reply leaves out counts as 0.
                        unApprovedImageCount = TextUtils.isEmpty(messagesList.getUnApprovePhotoCount()) ? 0 : Integer.parseInt(messagesList.getUnApprovePhotoCount());
                        unApprovedMemberCount = TextUtils.isEmpty(messagesList.getUnApproveMemberCount()) ? 0 : Integer.parseInt(messagesList.getUnApproveMemberCount());

                        showPhotosApproveView();
                    }

                    // Messages are taken only when rc is 0; any other rc leaves the list empty and
                    // the stored messages are shown as they are.
                    messages = messagesList.getMessages();
                }
            }

            if ((messages != null) && !messages.isEmpty()) {
                db.addMessages(messages);
            }

            // Reads back the full list for the group, filtered by the user's role, instead of
            // showing only the reply.
            List<Messages> dbMessages = db.getMessages(groupMember.getGroupId(), groupMember.getRoleLabel());

            if ((dbMessages != null) && !dbMessages.isEmpty()) {
                adapter.clearAll();
                adapter.addAll(dbMessages);
                adapter.setCommentMessageId(latestCommentMsgId);
                adapter.notifyDataSetChanged();
                Constants.isMessageUpdate = false;

                recyclerView.setVisibility(View.VISIBLE);
                layoutMessagesHeader.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                layoutMessagesHeader.setVisibility(View.VISIBLE);

                // The empty-list text depends on whether the user can post, using the same test as
                // onActivityCreated.
                if (groupMember.getRoleLabel().equalsIgnoreCase("leader") || groupMember.getIsDirectRepliesOn().equals("4")) {
                    tvChatsMessageHeader.setText("Create a message \nfor the group.");
                } else {
                    tvChatsMessageHeader.setText("No new Messages \nCheck back later.");
                }
            }
        }

        messageValidation();

        if (messagesList != null) {
            TabActivity.BadgeCount badgeCount = new TabActivity.BadgeCount();
            badgeCount.eventCount = messagesList.getEventsCount();
            badgeCount.messageCount = messagesList.getMessagesCount();
            badgeCount.photosCount = messagesList.getPhotosCount();
            badgeCount.membersCount = messagesList.getMembersCount();
            TabActivity.updateBadgeCounts(activity, badgeCount, R.id.tv_message_badge_count);
        }
    }

    /**
     * Rebuilds the list from GroupDB with a new adapter each time, replacing the one created in
     * onCreateView, and restores the saved scroll position. Called from loadData and from
     * background type-3 results.
     */
    private void setView() {
        totalMessages = null;
        totalMessages = db.getMessages(groupMember.getGroupId(), groupMember.getRoleLabel());

        if ((totalMessages != null) && !totalMessages.isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);
            layoutMessagesHeader.setVisibility(View.GONE);
            adapter = new MessageAdapter(activity, groupMember, totalMessages, this, latestCommentMsgId);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(recyclerViewScrollPos);
        } else {
            recyclerView.setVisibility(View.GONE);
            layoutMessagesHeader.setVisibility(View.VISIBLE);

            if (groupMember.getRoleLabel().equalsIgnoreCase("leader") || groupMember.getIsDirectRepliesOn().equals("4")) {
                tvChatsMessageHeader.setText("Create a message \nfor the group.");
            } else {
                tvChatsMessageHeader.setText("No new Messages \nCheck back later.");
            }
        }

        // Each rebuild checks whether the target message from the arguments has arrived.
        messageValidation();
        System.gc();
    }

    /**
     * Mehtod to select the image by tking from gallery or camera
     */
    public void selectImage() {
        try {
            final CharSequence[] options = {"Take Photo", "Choose from Library", "Cancel"};

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Attach Photo!");

            builder.setItems(options, (dialog, item) -> {
                switch (item) {
                    case 0: {
                        initCamera();
                        break;
                    }

                    case 1: {
                        Intent multiIntent = new Intent(requireActivity(), MultipleImagePickerActivity.class);
                        // The picker is opened with KEY_UPLOAD false and the current group member.
                        multiIntent.putExtra(Constants.KEY_UPLOAD, false);
                        multiIntent.putExtra("key_group_members", groupMember);
                        startActivityForResult(multiIntent, 200);
                        break;
                    }

                    case 2: {
                        dialog.dismiss();
                        break;
                    }
                }
            });

            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the camera only when an app can handle the capture intent. The output file is created
     * first and its path stored so the request-code-2 result can load it; if creating the file
     * throws, the error is logged and nothing is launched.
     */
    private void initCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            File photoFile = null;

            try {
                photoFile = Constants.createImageFile(requireActivity());
                mCurrentPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                Log.e("selectImage", String.valueOf(ex));
            }

            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(requireActivity(), photoFile));
                startActivityForResult(takePictureIntent, 2);
            }
        }
    }

    /**
     * Acts only on request code 1006, and only when the first result is granted and the camera
     * permission is actually held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1006) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    initCamera();
                }
            }
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled picker leaves the compose state as it was.
     * etMessage is used without a check because every picker is started from the compose bar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etMessage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Any result except the schedule (code 5) enables Send, since the schedule alone is
            // not a message.
            if (requestCode != 5) {
                tvSend.setEnabled(true);
                tvSend.setTextColor(getResources().getColor(R.color.blue));
            }

            // Old photo previews are removed on every OK result, before the branch for the code
            // runs.
            layoutPhotoAttachment.removeAllViews();

            // Gallery result: shows the grid, hides the other attach buttons but keeps the camera
            // button as the way to delete, and marks a type-8 attachment.
            if (requestCode == 200) {
                if (intent != null) {
                    isPhoto = true;
                    isCamera = false;

                    images = intent.getStringArrayListExtra("images");
                    imagesPath = intent.getStringArrayListExtra("images_path");

                    if ((images != null) && !images.isEmpty()) {
                        imageCount = images.size();
                        layoutPhotoAttachment.setVisibility(View.VISIBLE);
                        layoutPhotoAttachment.addView(getImageGrid());
                        ivCamera.setVisibility(View.VISIBLE);
                        layoutPhotoAttachment.invalidate();
                        ivLocation.setVisibility(View.GONE);
                        ivPolls.setVisibility(View.GONE);
                        ivAttachment.setVisibility(View.GONE);
                        isAttached = true;
                        attachmentType = 8;
                        layoutPhotoAttachment.setOnClickListener(v -> {
                            if (isAttached) {
                                popUp();
                            }
                        });
                    }
                }
            } else if (requestCode == 2) {
                isPhoto = true;
                isCamera = true;

                if (mCurrentPhotoPath != null) {
                    File file = new File(mCurrentPhotoPath);

                    try {
                        Uri uri = FileUtils.getFileUri(requireActivity(), file);
                        imageCount = 1;

                        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

                        ImageView imgView = new ImageView(activity);
                        imgView.setLayoutParams(imageParams);
                        imgView.setPadding(0, 0, 0, Utils.dipConverter(activity, 5));
                        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                        layoutPhotoAttachment.addView(imgView);

                        Glide.with(activity)
                                .load(uri)
                                .placeholder(R.drawable.imageprogress)
                                .override((int) ApplicationController.screenWidth, imageAttachmentHeight)
                                .fitCenter()
                                .into(imgView);

                        layoutPhotoAttachment.setVisibility(View.VISIBLE);
                        ivCamera.setVisibility(View.VISIBLE);
                        ivLocation.setVisibility(View.GONE);
                        ivPolls.setVisibility(View.GONE);
                        ivAttachment.setVisibility(View.GONE);
                        isAttached = true;
                        attachmentType = 8;
                        imgView.setOnClickListener(v -> {
                            if (isAttached) {
                                popUp();
                            }
                        });
                    } catch (Exception e) {
                        showAlert(e.getMessage());
                    }
                }
            } else if (requestCode == 3) {
                questions = (Questions) intent.getSerializableExtra("question");

                if (questions != null) {
                    updateQuestionAttachment();
                    ivCamera.setVisibility(View.GONE);
                    ivLocation.setVisibility(View.GONE);
                    ivPolls.setVisibility(View.VISIBLE);
                    ivAttachment.setVisibility(View.GONE);
                    attachmentType = 10;
                    isAttached = true;
                }
            } else if (requestCode == 9) {
                location = intent.getStringExtra("loc");
                address = intent.getStringExtra("address");
                lat = intent.getDoubleExtra("latitude", 0.00);
                lng = intent.getDoubleExtra("longitude", 0.00);
                mapType = intent.getStringExtra("map_type");

                if (mapType == null || mapType.isEmpty()) mapType = "roadmap";

                if (lat != 0.00 && lng != 0.00) {
                    attachLocation();

                    isAttached = true;
                    ivCamera.setVisibility(View.GONE);
                    ivLocation.setVisibility(View.VISIBLE);
                    ivPolls.setVisibility(View.GONE);
                    ivAttachment.setVisibility(View.GONE);
                    attachmentType = 9;
                } else {
                    Toast.makeText(activity, "Please select proper location.", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 5) {
                date = intent.getStringExtra("date");
                time = intent.getStringExtra("time");

                if ((date == null || date.isEmpty()) || (time == null || time.isEmpty())) {
                    date = null;
                    ivEvent.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_groupchat_messages_events));
                    tvSchedule.setVisibility(View.GONE);
                    tvSchedule.setText("");
                    isScheduleOn = "0";
                } else {
                    dateTime = date + " " + time;
                    ivEvent.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_groupchat_messages_events_sel));
                    tvSchedule.setVisibility(View.VISIBLE);
                    tvSchedule.setText("* Scheduled: " + formatDate(date) + " " + time);
                    tvSchedule.setTextSize(14);

                    isScheduleOn = "1";
                }
            } else if (requestCode == 6) {
                attachmentType = 6;
                isAttached = true;

                fileName = FileUtils.getFileName(requireActivity(), intent.getData());
                double sizeMb = writeFile(intent.getData());

                //Reject files at or above the configured max upload size (in MB).
                if (sizeMb < DataManager.getInstance().getInt("key_post_max_size", 8)) {
                    ivCamera.setVisibility(View.GONE);
                    ivLocation.setVisibility(View.GONE);
                    ivPolls.setVisibility(View.GONE);
                    ivAttachment.setVisibility(View.VISIBLE);
                    attachFile();
                } else {
                    doCleanUp();

                    if (!TextUtils.isEmpty(mCurrentFilePath)) {
                        File file = new File(mCurrentFilePath);
                        if (file.exists()) file.delete();
                        mCurrentPhotoPath = null;
                    }

                    showAlert("Files larger than " + DataManager.getInstance().getInt("key_post_max_size", 8) + "MB are not supported");
                }
            }
        }
    }

    /**
     * Single-button dialog; errors while building it, such as a detached fragment making
     * requireActivity throw, are printed and ignored.
     */
    private void showAlert(String msg) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the photo preview: one path uses the two-image layout with the second slot hidden,
     * two to four use their own layouts, and five or more use the five-image layout. Seven paths
     * therefore give the five-image layout with the first five loaded. Slots are found by the
     * resource names image_1 to image_5. With no paths it returns null.
     */
    private View getImageGrid() {
        if ((imagesPath != null) && imagesPath.size() != 0) {

            activity.getLayoutInflater();

            LayoutInflater inflater;

            inflater = LayoutInflater.from(activity);

            View view = inflater.inflate(R.layout.stagged_grid_image_layout, null);

            View parentView = null;

            switch (imagesPath.size()) {
                case 1:
                    parentView = view.findViewById(R.id.layout_two_images);
                    parentView.findViewById(R.id.image_2).setVisibility(View.GONE);
                    break;

                case 2:
                    parentView = view.findViewById(R.id.layout_two_images);
                    break;

                case 3:
                    parentView = view.findViewById(R.id.layout_three_images);
                    break;

                case 4:
                    parentView = view.findViewById(R.id.layout_four_images);
                    break;

                default:
                    parentView = view.findViewById(R.id.layout_five_images);
                    break;
            }

            parentView.setVisibility(View.VISIBLE);

            for (int i = 0; i < Math.min(imagesPath.size(), 5); i++) {
                Uri uri = Uri.parse(imagesPath.get(i));
                ImageView img = parentView.findViewById(activity.getResources().getIdentifier("image_" + (i + 1), "id", activity.getPackageName()));

                Glide.with(activity)
                        .load(uri)
                        .placeholder(R.drawable.default_image_landscape)
                        .fitCenter()
                        .into(img);
            }

            return view;
        }

        return null;
    }

    /**
     * Shows the location preview: the place name row only when a name exists, the trimmed address,
     * and a map that onMapReady fills once getMapAsync delivers it from the location_map child
     * fragment.
     */
    private void attachLocation() {
        layoutLocationAttachment.setVisibility(View.VISIBLE);
        tvSend.setEnabled(true);
        tvSend.setTextColor(getResources().getColor(R.color.blue));

        if (location != null && !location.isEmpty()) {
            layoutLocation.setVisibility(View.VISIBLE);
            tvLocation.setText(location.trim());
        } else {
            layoutLocation.setVisibility(View.GONE);
        }

        tvAddress.setText(address.trim());

        //get Map fragment from mapholder frame layout
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.location_map);

        //initialize map object
        mapFragment.getMapAsync(this);

        layoutLocationAttachment.setOnClickListener(v -> {
            if (isAttached) {
                popUp();
            }
        });
    }

    /**
     * Shows the picked file as a rounded chip with an icon for its extension. Names over 26
     * characters are shortened to the first 12, "..." and the last 7, so a 30-character name is
     * shown as 22 characters. The delete icon clears the file at once, while tapping the name
     * opens the usual delete dialog.
     */
    private void attachFile() {
        setMessageMargin(true);
        layoutFileAttachmentBase.setVisibility(View.VISIBLE);
        layoutFileAttachment.setVisibility(View.VISIBLE);
        tvFileAttachment.setVisibility(View.VISIBLE);
        ivDeleteFile.setVisibility(View.VISIBLE);

        // Set custom background for attach file
        int[] colorRange = {
                ContextCompat.getColor(requireActivity(), android.R.color.transparent),
                ContextCompat.getColor(requireActivity(), android.R.color.transparent),
                ContextCompat.getColor(requireActivity(), android.R.color.transparent)
        };

        Drawable gradient = CustomDrawable.getGradientRoundRect(CustomDrawable.RowType.SINGLEROW,
                ContextCompat.getColor(requireActivity(), R.color.file_attachment), 30, colorRange, 3);

        layoutFileAttachment.setBackground(gradient);

        tvSend.setEnabled(true);
        tvSend.setTextColor(ContextCompat.getColor(requireContext(), R.color.blue));

        if (!TextUtils.isEmpty(fileName)) {
            String extension = FileUtils.getFileExtension(fileName);
            StringBuilder formattedString = new StringBuilder();

            if (fileName.length() > 26) {
                formattedString.append(fileName.substring(0, 12))
                        .append("...")
                        .append(fileName.substring(fileName.length() - 7));
            } else {
                formattedString.append(fileName);
            }

            tvFileAttachment.setText(formattedString.toString());
            tvFileAttachment.setCompoundDrawablesWithIntrinsicBounds(ImageUtils.getFileAttachmentDrawable(requireActivity(), extension), null, null, null);
        }

        tvFileAttachment.setOnClickListener(v -> {
            if (isAttached) {
                setMessageMargin(false);
                popUp();
            }
        });

        // Undoes the file attachment without a dialog; the file button is already visible, so only
        // the other three are restored.
        ivDeleteFile.setOnClickListener(v -> {
            if (isAttached) {
                setMessageMargin(false);
                mCurrentFilePath = null;
                layoutFileAttachment.setBackground(null);
                ivDeleteFile.setVisibility(View.GONE);
                tvFileAttachment.setText("");
                tvFileAttachment.setCompoundDrawables(null, null, null, null);
                tvFileAttachment.setBackground(null);
                tvFileAttachment.setVisibility(View.GONE);
                attachmentType = 0;
                layoutFileAttachmentBase.setVisibility(View.GONE);
                layoutFileAttachment.setVisibility(View.GONE);
                isAttached = false;
                ivCamera.setVisibility(View.VISIBLE);
                ivLocation.setVisibility(View.VISIBLE);
                ivPolls.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sets the field's left margin to 10 × density with a file attached and 2 × density otherwise.
     * Density is cast to int before the multiply, so 2.75 gives 20 px, not 27.
     */
    private void setMessageMargin(boolean set) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) etMessage.getLayoutParams();
        params.leftMargin = set ? (int) ApplicationController.density * 10 : (int) ApplicationController.density * 2;
        etMessage.setLayoutParams(params);
    }

    /**
     * Fills the poll preview from questions, which must be non-null. Vote counts, arrows, comment
     * box and send button are hidden because this is a draft, and empty options hide their rows.
     * For the "comments" type every option text is hidden.
     */
    private void updateQuestionAttachment() {
        TextView tvQuestion = layoutMCQAttachment.findViewById(R.id.tv_question);

        RelativeLayout layoutOptionOne = layoutMCQAttachment.findViewById(R.id.layout_option_one);
        RelativeLayout layoutOptionTwo = layoutMCQAttachment.findViewById(R.id.layout_option_two);
        RelativeLayout layoutOptionThree = layoutMCQAttachment.findViewById(R.id.layout_option_three);
        RelativeLayout layoutOptionFour = layoutMCQAttachment.findViewById(R.id.layout_option_four);

        TextView tvOptionOne = layoutMCQAttachment.findViewById(R.id.tv_option_one);
        TextView tvOptionTwo = layoutMCQAttachment.findViewById(R.id.tv_option_two);
        TextView tvOptionThree = layoutMCQAttachment.findViewById(R.id.tv_option_three);
        TextView tvOptionFour = layoutMCQAttachment.findViewById(R.id.tv_option_four);

        TextView tvOptionOneCount = layoutMCQAttachment.findViewById(R.id.tv_option_one_count);
        TextView tvOptionTwoCount = layoutMCQAttachment.findViewById(R.id.tv_option_two_count);
        TextView tvOptionThreeCount = layoutMCQAttachment.findViewById(R.id.tv_option_three_count);
        TextView tvOptionFourCount = layoutMCQAttachment.findViewById(R.id.tv_option_four_count);

        ImageView ivOptionOneArrow = layoutMCQAttachment.findViewById(R.id.iv_option_one_arrow);
        ImageView ivOptionTwoArrow = layoutMCQAttachment.findViewById(R.id.iv_option_two_arrow);
        ImageView ivOptionThreeArrow = layoutMCQAttachment.findViewById(R.id.iv_option_three_arrow);
        ImageView ivOptionFourArrow = layoutMCQAttachment.findViewById(R.id.iv_option_four_arrow);

        TextView tvAddComment = layoutMCQAttachment.findViewById(R.id.tv_add_comment);
        tvAddComment.setVisibility(View.GONE);
        tvOptionOneCount.setVisibility(View.GONE);
        tvOptionTwoCount.setVisibility(View.GONE);
        tvOptionThreeCount.setVisibility(View.GONE);
        tvOptionFourCount.setVisibility(View.GONE);
        ivOptionOneArrow.setVisibility(View.GONE);
        ivOptionTwoArrow.setVisibility(View.GONE);
        ivOptionThreeArrow.setVisibility(View.GONE);
        ivOptionFourArrow.setVisibility(View.GONE);

        View commentLayout = layoutMCQAttachment.findViewById(R.id.layout_comment);
        commentLayout.setVisibility(View.GONE);

        View sendMessage = layoutMCQAttachment.findViewById(R.id.tv_send);
        sendMessage.setVisibility(View.GONE);

        if (questions.getQuestion() != null && !questions.getQuestion().isEmpty()) {
            tvQuestion.setText(questions.getQuestion());
        }

        if (questions.getOption1() != null && !questions.getOption1().isEmpty()) {
            tvOptionOne.setVisibility(View.VISIBLE);
            tvOptionOne.setText(questions.getOption1());
        } else {
            layoutOptionOne.setVisibility(View.GONE);
        }

        if (questions.getOption2() != null && !questions.getOption2().isEmpty()) {
            tvOptionTwo.setVisibility(View.VISIBLE);
            tvOptionTwo.setText(questions.getOption2());
        } else {
            layoutOptionTwo.setVisibility(View.GONE);
        }

        if (questions.getOption3() != null && !questions.getOption3().isEmpty()) {
            tvOptionThree.setVisibility(View.VISIBLE);
            tvOptionThree.setText(questions.getOption3());
        } else {
            layoutOptionThree.setVisibility(View.GONE);
        }

        if (questions.getOption4() != null && !questions.getOption4().isEmpty()) {
            tvOptionFour.setVisibility(View.VISIBLE);
            tvOptionFour.setText(questions.getOption4());
        } else {
            layoutOptionFour.setVisibility(View.GONE);
        }

        if (questions.getType().equalsIgnoreCase("comments")) {
            tvOptionOne.setVisibility(View.GONE);
            tvOptionTwo.setVisibility(View.GONE);
            tvOptionThree.setVisibility(View.GONE);
            tvOptionFour.setVisibility(View.GONE);
        }

        layoutMCQAttachment.setVisibility(View.VISIBLE);
        layoutMCQAttachment.setOnClickListener(v -> {
            if (isAttached) {
                popUp();
            }
        });
    }

    /**
     * Method to pop up the alert asking whether the user
     * wants to delete the current attachment
     */
    private void popUp() {
        try {
            final CharSequence[] items = new String[]{"Delete", "Cancel"};

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Attachment");

            builder.setItems(items, (dialog, item) -> {
                if (items[item].equals("Delete")) {
                    if (etMessage.getText().toString().isEmpty()) {
                        tvSend.setEnabled(false);
                        tvSend.setTextColor(getResources().getColor(R.color.group_textview_gray));
                    }

                    isAttached = false;
                    ivCamera.setVisibility(View.VISIBLE);
                    ivLocation.setVisibility(View.VISIBLE);
                    ivPolls.setVisibility(View.VISIBLE);
                    ivAttachment.setVisibility(View.VISIBLE);

                    if (attachmentType == 8) {
                        isPhoto = false;
                        isCamera = false;
                        layoutPhotoAttachment.removeAllViews();
                        layoutPhotoAttachment.setVisibility(View.GONE);
                        images = null;
                    } else if (attachmentType == 9) { //Location
                        location = "";
                        address = "";
                        layoutLocationAttachment.setVisibility(View.GONE);
                    } else if (attachmentType == 10) { //Question/Comments
                        if (layoutMCQAttachment != null) layoutMCQAttachment.setVisibility(View.GONE);
                    } else if (attachmentType == 5) { //Event
                        tvScheduleAttachment.setText("");
                        dateTime = "";
                        tvScheduleAttachment.setVisibility(View.GONE);
                    } else if (attachmentType == 6) { //File/Document
                        mCurrentFilePath = null;
                        layoutFileAttachment.setBackground(null);
                        ivDeleteFile.setVisibility(View.GONE);
                        tvFileAttachment.setText("");
                        tvFileAttachment.setCompoundDrawables(null, null, null, null);
                        tvFileAttachment.setBackground(null);
                        tvFileAttachment.setVisibility(View.GONE);
                        layoutFileAttachmentBase.setVisibility(View.GONE);
                        layoutFileAttachment.setVisibility(View.GONE);
                    }

                    attachmentType = 0;
                    dialog.dismiss();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            });

            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reformats a yyyy-MM-dd date with an English ordinal suffix: day 1 becomes "1st", 11 "11th",
     * 22 "22nd" and 13 "13th". An unparsable date falls back to the current date.
     */
    private String formatDate(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date parsedDate = new Date();

        try {
            parsedDate = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("d");
        String dayOfMonth = sdf.format(parsedDate);

        SimpleDateFormat inFormatter;

        if (dayOfMonth.endsWith("1") && !dayOfMonth.endsWith("11"))
            inFormatter = new SimpleDateFormat("EE, MMM, d'st' yyyy");
        else if (dayOfMonth.endsWith("2") && !dayOfMonth.endsWith("12"))
            inFormatter = new SimpleDateFormat("EE, MMM, d'nd' yyyy");
        else if (dayOfMonth.endsWith("3") && !dayOfMonth.endsWith("13"))
            inFormatter = new SimpleDateFormat("EE, MMM, d'rd' yyyy");
        else
            inFormatter = new SimpleDateFormat("EE, MMM, d'th' yyyy");

        return inFormatter.format(parsedDate);
    }

    /**
     * Shows only the preview that matches attachmentType, and only when show is true; false hides
     * all four.
     */
    private void toggleAttachment(boolean show) {
        layoutPhotoAttachment.setVisibility(((attachmentType == 8) && show) ? View.VISIBLE : View.GONE);
        layoutMCQAttachment.setVisibility(((attachmentType == 10) && show) ? View.VISIBLE : View.GONE);
        layoutLocationAttachment.setVisibility(((attachmentType == 9) && show) ? View.VISIBLE : View.GONE);
        layoutFileAttachmentBase.setVisibility(((attachmentType == 6) && show) ? View.VISIBLE : View.GONE);
    }

    /* As soon as Web service call made this method will be get called so that to represent the user that
     * previous call still in progress, so that user will not perform other task
     */
    private void showProgress() {
        // Only the centre ProgressBar is null-checked; the swipe layout is assumed to exist once
        // the view is created.
        if (progressType == 0) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    /* once web service call is completed this method will be get called, so that to represent the user that
     * previous call is completed , so that user can perform other tasks
     */
    private void hideProgress() {
        if (progressType == 0) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            // Puts the mode back to the ProgressBar after a swipe refresh ends.
            progressType = 0;
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // Clears the paging listener's loading flag so the next scroll to the end can request
        // another page.
        EndlessRecyclerViewScrollListener.loading = false;
    }

    /**
     * Blocking POST of the accept or decline choice in roleUpdate; it must run off the main
     * thread, as AcceptRejectTask does.
     */
    private String submitRequest(String groupId) {
        Map<String, String> map = new HashMap<>();

        map.put("gid", groupId);
        map.put("uid", Constants.GroupUID);
        map.put("rt", roleUpdate);

        String url = Constants.buildFeedUrl(requireActivity(), R.string.group_member_role_update_feed);

        return NetworkUtils.getNetworkResponse(url, NetworkUtils.getEntity(map));
    }

    /**
     * Replaces this fragment with a new one built from the updated group member, without back
     * stack, and runs the transaction at once. The new fragment gets no message id argument.
     */
    private void reloadTabActivity() {
        if (requireActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("key_group_members", groupMember);

            FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
            ft.disallowAddToBackStack();

            MessageFragment messageFragment = new MessageFragment();
            messageFragment.setArguments(bundle);
            ft.replace(R.id.fragment_container, messageFragment);
            ft.commitAllowingStateLoss();

            requireActivity().getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Sends a message with photos through PhotoUploader: mode 4 uploads the single camera file,
     * mode 3 the gallery list, and mode 6 sends with no photo. "phcount" is first a placeholder
     * and is then replaced by the real count, for example "3" for three gallery images. The reply
     * arrives in onPhotoUpload.
     */
    private void createNewMessage() {
        Map<String, String> map = new HashMap<>();

        map.put("i", getResources().getString(R.string.instanceName));
        map.put("uid", Constants.GroupUID);
        map.put("gid", groupMember.getGroupId());
        map.put("iso", isScheduleOn);
        map.put("tz", TimeZone.getDefault().getID());
        // This uses the one-argument getEncodedValue, while NewMessageTask uses the two-argument
        // form.
        map.put("ms", Constants.getEncodedValue(etMessage.getText().toString()));
        map.put("idm", "0");
        map.put("loca", location);
        map.put("addr", address);
        map.put("imp", isImportant ? "1" : "0");
        map.put("token", FeedSecurity.getToken());

        if (attachmentType == 8) {
            map.put("mat", "photo");
            map.put("Photo", "image");
            map.put("phcount", "image");
        }

        map.put("st", dateTime);
        map.put("msid", "0");
        map.put("islph", "0");

        String url = Constants.buildFeedUrl(activity, R.string.group_messages_create_feed);

        if (isPhoto) {
            if (isCamera) {
                map.put("phcount", "1");
                PhotoUploader photoUploader = new PhotoUploader(requireActivity(), this, 4, url, map, mCurrentPhotoPath, null, "0");
                photoUploader.execute();
            } else {
                map.put("phcount", String.valueOf(images.size()));
                PhotoUploader photoUploader = new PhotoUploader(requireActivity(), this, 3, url, map, images, true, "0");
                photoUploader.execute();
            }
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            PhotoUploader photoUploader = new PhotoUploader(requireActivity(), this, 6, url, map, "0");
            photoUploader.execute();
        }
    }

    /**
     * Sends the copied document with its MIME type through PhotoUploader mode 5, with "mat" set to
     * "file"; the reply arrives in onPhotoUpload.
     */
    private void createAttachmentMessage() {
        Map<String, String> map = new HashMap<>();

        map.put("i", getResources().getString(R.string.instanceName));
        map.put("uid", Constants.GroupUID);
        map.put("gid", groupMember.getGroupId());
        map.put("iso", this.isScheduleOn);
        map.put("tz", TimeZone.getDefault().getID());
        map.put("ms", Constants.getEncodedValue(etMessage.getText().toString()));
        map.put("idm", "0");
        map.put("loca", location);
        map.put("addr", address);
        map.put("imp", isImportant ? "1" : "0");
        map.put("mat", "file");
        map.put("att", "image");
        map.put("phcount", "image");
        map.put("st", dateTime);
        map.put("msid", "0");
        map.put("islph", "0");
        map.put("token", FeedSecurity.getToken());

        String url = Constants.buildFeedUrl(activity, R.string.group_messages_create_feed);

        PhotoUploader photoUploader = new PhotoUploader(requireActivity(), this, 5, url, map, mCurrentFilePath, mimeType, "0");
        photoUploader.execute();
    }

    /**
     * Handles a PhotoUploader reply. rc 0 counts the message as sent, clears the compose state and
     * fetches changes; rc 1 shows the server message in a dialog; any other rc shows it as a
     * toast. Unparsable replies are printed and ignored.
     */
    @Override
    public void onPhotoUpload(String result) {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        isPhoto = false;
        isCamera = false;

        try {
            CreateMessageResponse response = new Gson().fromJson(result, CreateMessageResponse.class);

            if (response != null) {
                if (response.getRc() == 0) {
                    // Running total of sent messages kept in DataManager.
                    int messagesSent = dataManager.getInt("key_messages_sent", 0);
                    dataManager.setInt("key_messages_sent", ++messagesSent);

                    etMessage.setText("");

                    Constants.IS_GROUP_LIST_LOAD = true;
                    int unreadCount = groupMember.getUnreadCount() + 1;
                    groupMember.setUnreadCount(unreadCount);
                    GroupDB.incrementUnreadCount(groupMember.getGroupId(), unreadCount, false);
                    doCleanUp();
                    Constants.isMessageUpdate = true;
                    getUpdatedMessages();
                } else if (response.getRc() == 1) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setMessage(response.getRm()).setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(activity, response.getRm(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, "Unable to send new message. Please try after some time.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isCamera) {
            File file = new File(mCurrentPhotoPath);
            if (file.exists())
                file.delete();

            mCurrentPhotoPath = null;
        } else {
            // Deletes the local copy of a sent document, if one exists.
            if (!TextUtils.isEmpty(mCurrentFilePath)) {
                File file = new File(mCurrentFilePath);

                if (file.exists())
                    file.delete();

                mCurrentPhotoPath = null;
            }
        }

        // After success the type is 0 and every preview is hidden; after a failure the pending
        // preview comes back.
        toggleAttachment(true);
    }

    /**
     * Text sends. The text is captured and the field cleared on the main thread before the
     * request, and it is put back only when the reply parses to null or is not JSON.
     */
    class NewMessageTask extends AsyncTask<Void, Void, String> {

        /**
         * The text as captured on the main thread; doInBackground sends this copy, not the field.
         */
        String txtMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);

            // Previews are hidden and the keyboard listener is held off while the request runs.
            toggleAttachment(false);
            sendingMessage = true;
            txtMessage = etMessage.getText().toString().trim();
            etMessage.setText("");
        }

        @Override
        protected String doInBackground(Void... args) {
            return submitRequest();
        }

        /**
         * rc 0 follows the same success path as onPhotoUpload; rc 1 shows the message and finishes
         * the activity; other rc values show it without restoring the text.
         */
        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            try {
                CreateMessageResponse response = new Gson().fromJson(json, CreateMessageResponse.class);

                if (response != null) {
                    if (response.getRc() == 0) {
                        int messagesSent = dataManager.getInt("key_messages_sent", 0);
                        dataManager.setInt("key_messages_sent", ++messagesSent);

                        Constants.IS_GROUP_LIST_LOAD = true;
                        int unreadCount = groupMember.getUnreadCount() + 1;
                        groupMember.setUnreadCount(unreadCount);
                        GroupDB.incrementUnreadCount(groupMember.getGroupId(), unreadCount, false);
                        doCleanUp();
                        Constants.isMessageUpdate = true;
                        getUpdatedMessages();
                    } else if (response.getRc() == 1) {
                        Toast.makeText(activity, response.getRm(), Toast.LENGTH_SHORT).show();
                        activity.finish();
                    } else {
                        Toast.makeText(activity, response.getRm(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    etMessage.setText(txtMessage);
                    Toast.makeText(activity, "Unable to send new message. Please try after some time.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // A reply that is not JSON: the typed text is restored as for an empty one.
                e.printStackTrace();
                etMessage.setText(txtMessage);
                Toast.makeText(activity, "Unable to send new message. Please try after some time.", Toast.LENGTH_SHORT).show();
            }

            toggleAttachment(true);
        }

        /**
         * Builds the form from attachmentType. Type 8 adds photo fields only when a base64 string
         * exists; type 9 sends coordinates, map type and "Onsite"; type 10 sends "q" for
         * comment-type questions or "mcq" with four options, plus the comments flag "ico".
         * Everything else, including 0 and 6, is sent as "a". Runs on the background thread and
         * blocks until the response arrives.
         */
        private String submitRequest() {
            String msg = Constants.getEncodedValue(txtMessage, true);
            Map<String, String> map = new HashMap<>();

            map.put("gid", groupMember.getGroupId());
            map.put("uid", Constants.GroupUID);
            map.put("iso", isScheduleOn);
            map.put("tz", TimeZone.getDefault().getID());
            map.put("ms", msg);
            map.put("idm", "0");
            map.put("loca", location);
            map.put("addr", address);
            // Empty coordinates by default; only the location case fills them.
            map.put("lat", "");
            map.put("lon", "");
            map.put("imp", isImportant ? "1" : "0");
            map.put("token", FeedSecurity.getToken());

            switch (attachmentType) {
                case 8: {
                    if (imgProfile64String != null && !imgProfile64String.isEmpty()) {
                        map.put("mat", "photo");
                        map.put("Photo", imgProfile64String);
                        map.put("phcount", String.valueOf(imageCount));
                    }
                    break;
                }

                case 9: { //Location
                    map.put("mat", "location");
                    map.put("lat", String.valueOf(lat));
                    map.put("lon", String.valueOf(lng));
                    map.put("osl", "Onsite");
                    map.put("mapt", mapType);
                    break;
                }

                case 10: { //Questions
                    if (questions.getType().equalsIgnoreCase("Comments")) {
                        map.put("mat", "q");
                        map.put("q", questions.getQuestion());
                    } else {
                        map.put("mat", "mcq");
                        map.put("q", questions.getQuestion());
                        map.put("op1", questions.getOption1());
                        map.put("op2", questions.getOption2());
                        map.put("op3", questions.getOption3());
                        map.put("op4", questions.getOption4());
                    }

                    if (questions.isCommentsOn()) {
                        map.put("ico", "1");
                    } else {
                        map.put("ico", "0");
                    }

                    break;
                }

                default: {
                    map.put("mat", "a");
                    break;
                }
            }

            map.put("st", dateTime);

            //returns the full url
            String url = Constants.buildFeedUrl(activity, R.string.group_messages_create_feed);

            return NetworkUtils.getNetworkResponse(url, NetworkUtils.getEntity(map));
        }
    }

    /**
     * Called through IRefreshView; forces the centre ProgressBar before the adapter's request.
     */
    @Override
    public void initRefresh() {
        progressType = 0;
        showProgress();
    }

    /**
     * Re-fetches one message by id for the adapter and saves the scroll position first; the reply
     * goes to onGsonReceived, which merges it and rebuilds the list.
     */
    @Override
    public void onRefresh(String messageId, boolean isRefresh) {
        if (isAdded()) {
            recyclerViewScrollPos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            ArrayList<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("uid", Constants.GroupUID));
            parameters.add(new BasicNameValuePair("gid", groupMember.getGroupId()));
            parameters.add(new BasicNameValuePair("msid", messageId));
            parameters.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));

            if (ApplicationController.getContext() != null) {
                String url = Constants.buildFeedUrl(ApplicationController.getContext(), R.string.group_message_byid, parameters);

                DownloadOrRetreiveTask task = new DownloadOrRetreiveTask(
                        requireActivity(),
                        "group_polls_update",
                        null,
                        "group_polls_update",
                        url,
                        new MessagesList(),
                        MessagesList.class,
                        true,
                        this);
                task.execute();
            }
        }
    }

    /**
     * Shows the role-change prompt when getIsUpdateRole is "1". The text before " has changed your
     * status to Leader." is made bold; if that phrase is missing, split returns the whole text and
     * all of it is bold. Accept and decline both run AcceptRejectTask with "ua" or "ud".
     */
    private void showAcceptRejectView() {
        try {
            if ((groupMember != null) && !TextUtils.isEmpty(groupMember.getIsUpdateRole())) {
                if (groupMember.getIsUpdateRole().equalsIgnoreCase("1")) {
                    layoutPopupView.setVisibility(View.VISIBLE);
                    layoutAcceptReject.setVisibility(View.VISIBLE);
                    tvAcceptRejectHeader.setText(groupMember.getRolePendingText());
                    String str = tvAcceptRejectHeader.getText().toString();
                    String[] result = str.split(" has changed your status to Leader.");

                    if (result[0] != null && !result[0].isEmpty()) {
                        Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(str);
                        wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, result[0].length(), 0);
                        tvAcceptRejectHeader.setText(wordToSpan);
                    }

                    tvAccept.setOnClickListener(v -> {
                        roleUpdate = "ua";
                        new AcceptRejectTask().execute(groupMember.getGroupId());
                    });

                    tvDecline.setOnClickListener(v -> {
                        roleUpdate = "ud";
                        new AcceptRejectTask().execute(groupMember.getGroupId());
                    });
                } else {
                    layoutAcceptReject.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaders only: pending members take priority over pending photos, so 2 members and 5 photos
     * show the member notice with 2. Review applies the cached badge counts and opens the matching
     * pending list.
     */
    private void showPhotosApproveView() {
        if (isAdded() && groupMember.getRoleLabel().equalsIgnoreCase("Leader")) {
            if (unApprovedMemberCount > 0) {
                tvUnApprovedCount.setText(String.valueOf(unApprovedMemberCount));
                layoutPopupView.setVisibility(View.VISIBLE);

                String text = getResources().getQuantityString(R.plurals.member_pending_approval, unApprovedMemberCount, unApprovedMemberCount);
                TextView tvText = layoutPhotoApproval.findViewById(R.id.tv_approval_text);
                tvText.setText(text);

                layoutPhotoApproval.setVisibility(View.VISIBLE);
                tvReview.setOnClickListener(v -> {
                    if (badgeCount != null) {
                        TabActivity.updateBadgeCounts(activity, badgeCount, R.id.tv_members_badge_count);
                    }

                    Intent intent = new Intent(activity, PendingMembersActivity.class);
                    intent.putExtra("key_group_members", groupMember);
                    startActivity(intent);
                });
            } else if (unApprovedImageCount > 0) {
                tvUnApprovedCount.setText(String.valueOf(unApprovedImageCount));
                layoutPopupView.setVisibility(View.VISIBLE);

                String text = getResources().getQuantityString(R.plurals.photo_pending_approval, unApprovedImageCount, unApprovedImageCount);
                TextView tvText = layoutPhotoApproval.findViewById(R.id.tv_approval_text);
                tvText.setText(text);

                layoutPhotoApproval.setVisibility(View.VISIBLE);
                tvReview.setOnClickListener(v -> {
                    if (badgeCount != null) {
                        TabActivity.updateBadgeCounts(activity, badgeCount, R.id.tv_photos_badge_count);
                    }

                    Intent intent = new Intent(activity, PendingPhotosActivity.class);
                    intent.putExtra("key_group_members", groupMember);
                    startActivity(intent);
                });
            } else {
                layoutPhotoApproval.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts the role choice off the main thread. On rc 0, accepting makes the user Leader and
     * reloads the fragment, and either choice hides the prompt. A null reply, which Gson returns
     * for null input, shows a retry toast.
     */
    class AcceptRejectTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... groupIds) {
            return submitRequest(groupIds[0]);
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            Group group = new Gson().fromJson(json, Group.class);

            if (group != null) {
                if (group.getRc() == 0) {
                    if (roleUpdate.equalsIgnoreCase("ua")) {
                        groupMember.setRoleLabel("Leader");
                        groupMember.setIsUpdateRole("0");
                        reloadTabActivity();
                    }

                    layoutAcceptReject.setVisibility(View.GONE);
                } else {
                    Toast.makeText(requireActivity(), group.getRm(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(requireActivity(), "Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sets up the location preview: "hybrid" is shown as satellite and every other type as normal.
     * With both coordinates non-zero it centres on the pin and zooms to 14.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        if (googleMap == null) {
            Toast.makeText(requireActivity(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
        } else {
            //disable zoom controls and my-location button
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            if (mapType.equalsIgnoreCase("hybrid")) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }

            //add marker if a location is set
            if ((lat != 0.00) && (lng != 0.00)) {
                LatLng latLng = new LatLng(lat, lng);
                MarkerOptions marker = new MarkerOptions().position(latLng);
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_pin));
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(14));
                googleMap.addMarker(marker);
            }
        }
    }

    /**
     * Receives BackgroundUpdateIntentService results on the main thread and acts only on
     * resultCode 0.
     */
    class BackgroundUpdateResultReceiver extends ResultReceiver {

        public BackgroundUpdateResultReceiver(Handler handler) {
            super(handler);
        }

        // Called when the background task is done.
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 0) {
                int update = resultData.getInt("key_update_type", -1);

                // Type 3 (messages): refreshes the approval counts and banner, passes on the
                // comment message id, rebuilds the list and, when the bundle has "msgCount",
                // caches and shows the tab badges.
                if ((3 == update)) { //Messages
                    unApprovedImageCount = resultData.getInt("unapproved_count", 0);
                    unApprovedMemberCount = resultData.getInt("unapproved_member_count", 0);
                    showPhotosApproveView();
                    latestCommentMsgId = resultData.getString("latest_comments_message_id", "");
                    adapter.setCommentMessageId(latestCommentMsgId);
                    //Set View
                    setView();

                    if (resultData.containsKey("msgCount")) {
                        badgeCount = new TabActivity.BadgeCount();
                        badgeCount.eventCount = resultData.getInt("eCount");
                        badgeCount.messageCount = resultData.getInt("msgCount");
                        badgeCount.photosCount = resultData.getInt("pCount");
                        badgeCount.membersCount = resultData.getInt("mbrCount");

                        TabActivity.updateBadgeCounts(activity, badgeCount, R.id.tv_message_badge_count);
                    }
                } else if (2 == update) { //Role Update Accept/Reject
                    ApplicationController.isGroupUpdated = true;
                    groupMember = resultData.getParcelable("key_group_members");
                    showAcceptRejectView();
                }
            }
        }

    }

    /**
     * Starts the background service with the update type, this fragment's result receiver under
     * "androidx.multidex.RECEIVER" and the group member. Failures to start are printed and
     * ignored.
     */
    private void startBackgroundUpdateService(int type) {
        try {
            if (activity != null) {
                Intent intent = new Intent(activity, BackgroundUpdateIntentService.class);
                intent.putExtra("key_update_type", type);
                intent.putExtra("androidx.multidex.RECEIVER", mResultReceiver);
                intent.putExtra("key_group_members", groupMember);
                activity.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void networkError(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(message).setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When a target message id came in the arguments, scans the stored messages for it, ignoring
     * case. If it is found the id is cleared; if not, it is fetched. Runs after each list build
     * and again in onDestroy.
     */
    private void messageValidation() {
        if (!TextUtils.isEmpty(messageId)) {
            List<Messages> messages = db.getMessages(groupMember.getGroupId(), groupMember.getRoleLabel());
            boolean isValid = false;

            if ((messages != null) && !messages.isEmpty()) {
                for (Messages msg : messages) {
                    if (msg.getMessageId().equalsIgnoreCase(messageId)) {
                        isValid = true;
                        break;
                    }
                }
            }

            if (!isValid) {
                fetchMissingMessage();
            } else {
                messageId = "";
            }
        }
    }

    /**
     * Fetches the target message ("mid") with the newest stored modified time ("mon") through its
     * own listener. The listener clears messageId first so later checks do not fetch again, stores
     * any returned messages, and rebuilds the list only when the database then has messages.
     */
    private void fetchMissingMessage() {
        try {
            String messageModifiedOn = db.getMessageModifiedOn(groupMember.getGroupId());

            ArrayList<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("uid", Constants.GroupUID));
            parameters.add(new BasicNameValuePair("gid", groupMember.getGroupId()));
            parameters.add(new BasicNameValuePair("mid", messageId));
            parameters.add(new BasicNameValuePair("mon", messageModifiedOn));
            parameters.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));

            String url = Constants.buildFeedUrl(requireActivity(), R.string.group_message_log, parameters);

            DownloadOrRetreiveTask task = new DownloadOrRetreiveTask(
                    requireActivity(),
                    "group_comments_ist",
                    null,
                    "group_comments_ist",
                    url,
                    new MessagesList(),
                    MessagesList.class,
                    true,
                    new OnGsonRetreivedListener() {
                        @Override
                        public void onGsonReceived(Object obj, int httpStatusCode) {
                            hideProgress();

                            try {
                                messageId = "";

                                if (httpStatusCode == 200) {
                                    List<Messages> messages = new ArrayList<>();
                                    messagesList = (MessagesList) obj;

                                    if (messagesList != null) {
                                        if (!TextUtils.isEmpty(messagesList.getLatestCommentMsgId()))
                                            latestCommentMsgId = messagesList.getLatestCommentMsgId();

                                        if (messagesList.getRc() == 0) {
                                            messages = messagesList.getMessages();
                                        }
                                    }

                                    if ((messages != null && !messages.isEmpty())) {
                                        db.addMessages(messages);
                                    }

                                    List<Messages> dbMessages = db.getMessages(groupMember.getGroupId(), groupMember.getRoleLabel());

                                    if ((dbMessages != null) && !dbMessages.isEmpty()) {
                                        adapter.clearAll();
                                        adapter.addAll(dbMessages);
                                        adapter.setCommentMessageId(latestCommentMsgId);
                                        adapter.notifyDataSetChanged();
                                        Constants.isMessageUpdate = false;

                                        recyclerView.setVisibility(View.VISIBLE);
                                        layoutMessagesHeader.setVisibility(View.GONE);
                                    }
                                }
                            } catch (Exception e) {
                                Toast.makeText(activity, "Something went wrong, try later.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
            if (!requireActivity().isFinishing())
                Toast.makeText(requireActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A last check for the target message before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        messageValidation();
    }

    /**
     * Copies the picked content into the app's external Downloads folder and returns its size from
     * FileUtils.getFileSize, the value the caller compares to the upload limit. getName strips
     * directories, so "a/b/report.pdf" is saved as "report.pdf"; an empty name, "." or ".."
     * becomes "file_" plus a yyyyMMdd_HHmmss timestamp. A file of the same name is overwritten.
     * Any exception is logged and 0 is returned.
     */
    private double writeFile(Uri uri) {
        double size = 0;
        FileOutputStream outputStream;
        InputStream inputStream;
        File directory;
        final byte[] buffer = new byte[1024];

        if (uri != null) {
            ContentResolver cr = requireActivity().getContentResolver();
            mimeType = cr.getType(uri);
        }

        try {
            if (!TextUtils.isEmpty(fileName)) {
                fileName = new File(fileName).getName();
            }

            if (TextUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
                Date currentDate = new Date();
                fileName = "file_" + formatter.format(currentDate);
            }

            directory = requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

            if (directory != null) {
                if (!directory.exists()) {
                    directory.mkdir();
                }
            } else {
                directory = requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            }

            file = new File(directory, fileName);

            if (!file.exists()) file.createNewFile();

            inputStream = requireActivity().getContentResolver().openInputStream(uri);
            outputStream = new FileOutputStream(file);
            int read;

            // Copies in 1 KB chunks until read returns 0 or -1, writing exactly the bytes read
            // each time.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(Arrays.copyOfRange(buffer, 0, Math.max(0, read)));
            }

            size = FileUtils.getFileSize(file.length());
            // Set only after a full copy, so a failed copy leaves the previous path.
            mCurrentFilePath = file.getAbsolutePath();

            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
            Log.e("Something went wrong.", String.valueOf(e));
            e.printStackTrace();
        }

        return size;
    }

    /**
     * Method to display errors and success message in a snackbar at bottom of the screen.
     *
     * @param message    to be displayed in snackbar.
     * @param withAction if true message displays with action else alone.
     * @param action     title for action.
     */
    protected void showSnackBar(String message, boolean withAction, String action) {
        View parentLayout = requireActivity().getWindow().getDecorView().findViewById(android.R.id.content);

        if (parentLayout != null) {
            Snackbar snackbar = Snackbar.make(parentLayout, message, Snackbar.LENGTH_LONG);

            if (withAction) {
                snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction((TextUtils.isEmpty(action)) ? "Dismiss" : action, v -> snackbar.dismiss());
            }

            snackbar.setActionTextColor(Color.WHITE);

            View view = snackbar.getView();
            TextView textView = view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        } else {
            Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only calls the superclass; nothing is released here.
     */
    @Override
    public void onDetach() {
        super.onDetach();

    }

}
