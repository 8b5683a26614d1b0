/*
 * Runs the launch screen: it picks where images are cached, resets group event timestamps when the
 * device time zone changes, then loads three things in order: the theme feed, the resource images
 * and the config feed. Each step starts the next one when it succeeds. While this runs, a Timer
 * animates loading dots on the UI thread until the config is accepted. A usable, active config
 * sets globals on ApplicationController, opens the main screen and sometimes the category screen,
 * then closes this activity. An inactive config shows a dialog that ends the process. A failed
 * step offers Retry, which repeats that step, or Cancel, which finishes the activity.
 */
package com.talredex.Mirivex;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.utilities.Constants;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Tasks.ResDownloaderTask;
import com.talredex.Mirivex.Config.Model.Config;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.District.Activity.DistrictCategoryActivity;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.ThemeManager.ThemeLoader;
import com.talredex.Mirivex.ThemeManager.Themes;
import com.talredex.Mirivex.Utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class Mirivex extends AppCompatActivity {
    private final String TAG = "Launcher Activity";

    /**
     * Static, so one Timer is shared by every instance; startTimer always cancels the previous one
     * before it makes a new one.
     */
    private static Timer timer;
    /**
     * These are the animation frames, chosen by dotCounter; the tick runnable only indexes them
     * with values from 1 to 8.
     */
    private final int[] loadingDotImages = new int[]{R.drawable.dot_a, R.drawable.dot_b, R.drawable.dot_c,
            R.drawable.dot_d, R.drawable.dot_e, R.drawable.dot_f, R.drawable.dot_g,
            R.drawable.dot_h, R.drawable.dot_i};
    /**
     * Set to true once the config feed is accepted; the tick runnable reads it to stop the
     * animation, so it is volatile.
     */
    private volatile boolean feedDataRetrieved;

    private Context context;
    private int dotCounter;
    private ImageView loadingDots;
    private final Handler progressHandler = new Handler();
    /**
     * Holds whichever download (theme or config) was started last, so that onDestroy can cancel
     * it.
     */
    private DownloadOrRetreiveTask downloadTask;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
        context = this;
        RelativeLayout main = (RelativeLayout) findViewById(R.id.main_mainlayout);
        loadingDots = (ImageView) findViewById(R.id.main_image);

        // Runs before the storage and feed work on every launch.
        checkGroupsTimeZone();

        // The storage check only applies when the checkPermissions resource is true and external
        // storage is accessible; otherwise ImageCacheDir is left as it is.
        if ((getResources().getBoolean(R.bool.checkPermissions) && Utils.isSDCardAccessible())) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // The cache is a dot-prefixed folder under the external storage root, for example
                // <root>/.a.b for a package named a.b.
                ApplicationController.ImageCacheDir = Environment.getExternalStorageDirectory() + File.separator + "."
                        + ApplicationController.getContext().getPackageName();
            } else {
                // This preference is set after a denial, so once storage has been refused the
                // request is not repeated and the feeds start at once.
                if (!ApplicationController.getPrefs().getBoolean("use_internal_storage", false)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            102);
                    // Returning here defers the feed chain to onRequestPermissionsResult; the ecs
                    // credential cleanup and the launch tracker call are also skipped on this
                    // pass.
                    return;
                }
            }
        }
        InstanceFeedDownloaderTask instanceFeedDownloaderTask = new InstanceFeedDownloaderTask();
        // Starts the chain: theme, then images, then config.
        instanceFeedDownloaderTask.retrieveData(InstanceFeedDownloaderTask.REQUEST_THEME);

        // The flag makes this cleanup run at most once, and only for the ecs instance (compared
        // ignoring case).
        if (!DataManager.getInstance().getBoolean("clear_directory_credential")
                && getResources().getString(R.string.instanceName).equalsIgnoreCase("ecs")) {
            DataManager.getInstance().setBoolean("clear_directory_credential", true);
            SharedPreferences prefs = getSharedPreferences("", MODE_PRIVATE);
            prefs.edit().remove("directory_username").apply();
            prefs.edit().remove("directory_password").apply();
        }

        ApplicationController.sendTrackerAppScreen(this,"App-Launched");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting on every resume restarts the animation from the first indexed frame, index 1.
        this.dotCounter = 0;
        startTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array, as from an interrupted request, counts as a denial.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ApplicationController.ImageCacheDir = Environment.getExternalStorageDirectory() + File.separator + "."
                    + ApplicationController.getContext().getPackageName();
        } else {
            // Saved so that later launches take the internal-storage path and do not ask again.
            ApplicationController.getPrefs().edit().putBoolean("use_internal_storage", true).apply();
        }

        // Always fetch theme feed, irrespective of the permission result
        InstanceFeedDownloaderTask instanceFeedDownloaderTask = new InstanceFeedDownloaderTask();
        instanceFeedDownloaderTask.retrieveData(InstanceFeedDownloaderTask.REQUEST_THEME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
        if (this.progressHandler != null) this.progressHandler.removeCallbacks(runnable);
        // cancel(true) also asks the download to interrupt a running task, so its callback should
        // not open screens after this activity is gone.
        if (downloadTask != null) downloadTask.cancel(true);
    }

    private void checkGroupsTimeZone() {
        // Only runs for a signed-in group user, meaning a non-empty GroupUID.
        if (!TextUtils.isEmpty(Constants.GroupUID)) {
            String timeZoneID = DataManager.getInstance().getString("key_timezone", TimeZone.getDefault().getID());
            // The stored zone is compared with the current zone ignoring case. For example, if
            // "Asia/Kolkata" is stored and the device is now on "Europe/London", the new zone is
            // saved and every group is reset. The fallback passed in is the current zone, so a
            // fallback value compares as equal.
            if (TextUtils.isEmpty(timeZoneID) || !timeZoneID.equalsIgnoreCase(TimeZone.getDefault().getID())) {
                DataManager.getInstance().setString("key_timezone", TimeZone.getDefault().getID());
                List<GroupMember> allGroupMembers = GroupDB.getInstance().getAllGroups(Constants.GroupUID);

                if (allGroupMembers != null && !allGroupMembers.isEmpty()) {
                    for (GroupMember groupMember : allGroupMembers) {
                        // Every group returned for this user gets "0" as its event timestamp.
                        GroupDB.getInstance().addEventTimestamp(groupMember.getGroupId(), "0");
                    }
                }
            } else {
                // Here the stored value already matches, so this writes the same zone ID again.
                DataManager.getInstance().setString("key_timezone", TimeZone.getDefault().getID());
            }
        }
    }

    private void startTimer() {
        stopTimer();
        timer = new Timer("tickTimer");
        // The first tick fires after 1000 ms, then one every 300 ms. TimerTask runs on the timer's
        // own thread, so it posts to progressHandler to change the ImageView on the main thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                progressHandler.post(runnable);
            }
        }, 1000L, 300L);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Post-increment compares the old value and then advances it. Starting from 0, the
            // ticks show frames 1, 2 and so on up to 8; at 8 the counter resets to 0, so the next
            // frame is 1 again.
            if (dotCounter++ < 8 && !feedDataRetrieved) {
                loadingDots.setImageDrawable(ContextCompat.getDrawable(context, loadingDotImages[dotCounter]));
                loadingDots.invalidate();
                if (dotCounter == 8) dotCounter = 0;
            } else {
                // Because the counter resets at 8, this branch is reached once feedDataRetrieved
                // is true; it stops the timer and drops any tick already posted.
                stopTimer();
                progressHandler.removeCallbacks(runnable);
            }
        }
    };

    /**
     * Runs the three-step load. Each call to retrieveData records the step it runs, so a retry
     * repeats that same step.
     */
    private class InstanceFeedDownloaderTask {
        private static final int REQUEST_THEME = 0;
        private static final int REQUEST_APP_IMAGES = 1;
        private static final int REQUEST_CONFIG = 2;

        private ConfigFeedParser configFeedParser;
        /**
         * Last step passed to retrieveData; the Retry button reads it.
         */
        private int requestedFeed;

        void retrieveData(int feedToRequest) {
            requestedFeed = feedToRequest;
            final Context context = ApplicationController.getContext();

            switch (feedToRequest) {
                case REQUEST_CONFIG:
                    // The parser is created once per task object and reused when the config step
                    // is retried.
                    if (configFeedParser == null) configFeedParser = new ConfigFeedParser();

                    // The URL is the base feed URL and version, then the config path, then the
                    // query parameters a=1, i=instance, v=core version, res=resolution and
                    // ltime=last modified time of the cached Config.
                    String configFeedUrl = context.getResources().getString(R.string.baseFeedUrl)
                            + context.getResources().getString(R.string.feed_version)
                            + "/" + context.getString(R.string.configFeed)
                            + "?a=1&i=" + getString(R.string.instanceName)
                            + "&v=" + context.getResources().getString(R.string.coreVersion)
                            + "&res=" + ApplicationController.resolution
                            + "&ltime=" + Utils.getLastModifiedTime("Config");
                    downloadTask = new DownloadOrRetreiveTask(context, "Config", "Config", configFeedUrl,
                            configFeedParser, true, responseStatusCode -> {
                        // Does nothing if the activity is already closing, so no screens or
                        // dialogs open on a finishing activity.
                        if (isFinishing()) return;
                        // Success needs HTTP 200, parsed data and at least one module; anything
                        // else shows the retry dialog for the config step.
                        if (responseStatusCode == 200
                                && configFeedParser != null
                                && configFeedParser.getParsedData() != null
                                && !configFeedParser.getParsedData().getModules().isEmpty()) {
                            feedDataRetrieved = true;
                            Log.i(TAG, "Config Feed Retrieved");

                            Config config = configFeedParser.getParsedData();
                            // Set before the inactive check, so isDistrictApp is updated even for
                            // an inactive config.
                            ApplicationController.isDistrictApp = config.getAppType().equalsIgnoreCase("districtlimited");
                            if (!config.isInActive()) {
                                ApplicationController.gaAccountId = config.getGaAccountCode();
                                ApplicationController.primaryUI = configFeedParser.getParsedData().getPrimaryUI();
                                ApplicationController.secondaryUI = configFeedParser.getParsedData().getSecondaryUI();
                                ApplicationController.isGroupFlagOn = configFeedParser.getParsedData().isGroupFlagOn();
                                ApplicationController.groupAppType = configFeedParser.getParsedData().getGroupAppType();
                                DataManager.getInstance().setBoolean("isBadgeIndicatorOn", configFeedParser.getParsedData().isBadgeIndicatorOn());
                                DataManager.getInstance().setString("InstanceId", configFeedParser.getParsedData().getInstanceID());

                                ApplicationController ctrlr = ApplicationController.getInstance();
                                boolean isPrimaryUI = ApplicationController.getPrefs().getBoolean("isPrimaryUI", true);
                                // The primary UI is used when there is no secondary UI or the
                                // saved isPrimaryUI preference is true (true by default). For
                                // example, with a secondary UI present and the preference false,
                                // the secondary screen opens.
                                ApplicationController.setInPrimaryUI(TextUtils.isEmpty(configFeedParser.getParsedData().getSecondaryUI()) || isPrimaryUI);
                                startActivity(Utils.switchMainScreen(ctrlr, context, ApplicationController.isInPrimaryUI()));
                                boolean showCategory = ApplicationController.getPrefs().getBoolean("showCategory", true);
                                // This is started after the main screen, so the category screen
                                // sits on top of it; the showCategory preference defaults to true.
                                if (config.hasCategory() && showCategory) {
                                    startActivity(new Intent(context, DistrictCategoryActivity.class));
                                }
                                // Closes the launch screen so Back does not return to it.
                                finish();
                            } else {
                                showRenewalDialog(config.getInactiveLink());
                            }
                        } else {
                            AlertDialog errorDialog = getRetryAlertDialog();
                            if (errorDialog != null) errorDialog.show();
                        }
                    });
                    downloadTask.setCacheMode(true);
                    downloadTask.execute();
                    break;
                case REQUEST_APP_IMAGES:
                    ResDownloaderTask resDownloaderTask = new ResDownloaderTask();
                    // isCompleted is checked straight after execute. Only a true result moves on
                    // to the config feed; otherwise the retry dialog repeats this images step.
                    resDownloaderTask.execute(context);
                    if (resDownloaderTask.isCompleted()) {
                        Log.i(TAG, "Res Image Download complete");
                        retrieveData(REQUEST_CONFIG);
                    } else {
                        AlertDialog errorDialog = getRetryAlertDialog();
                        if (errorDialog != null) errorDialog.show();
                    }
                    break;
                case REQUEST_THEME:
                    final Map<String, String> params = new HashMap<>();
                    params.put("platform", "android");
                    final String themeFeedUrl = Utils.buildFeedUrl(context, R.string.themefeed, params);
                    // This Handler's callback runs when ThemeLoader posts to it and starts the
                    // images step; returning true marks the message as handled.
                    final ThemeLoader themeLoader = new ThemeLoader(context, new Handler(msg -> {
                        Log.i(TAG, "Theme Feed Retrieved");
                        retrieveData(REQUEST_APP_IMAGES);
                        return true;
                    }));
                    downloadTask = new DownloadOrRetreiveTask(context, "Theme", "Theme",
                            "Theme", themeFeedUrl, new Themes(), Themes.class, false, themeLoader);
                    downloadTask.setCacheMode(true);
                    downloadTask.execute();
            }
        }

        private AlertDialog getRetryAlertDialog() {
            // Reads the activity's context field, which onCreate sets. If it is null the method
            // returns null and callers show nothing.
            if (context == null) return null;

            DialogInterface.OnClickListener cancelListener = (dialogInterface, i) -> finish();
            // Retries whichever step was requested last, for example the config step after a bad
            // config response.
            DialogInterface.OnClickListener okListener = (dialog, which) -> retrieveData(requestedFeed);
            return new AlertDialog.Builder(context).setMessage("Unable to retrieve data from server! Please try again").setCancelable(false)
                    .setPositiveButton("Retry", okListener).setNegativeButton("Cancel", cancelListener).create();
        }

        private void showRenewalDialog(final String inActiveLink) {
            new android.app.AlertDialog.Builder(context)
                    .setMessage(configFeedParser.getParsedData().getInactiveText())
                    .setTitle(getString(R.string.update))
                    .setPositiveButton("Ok", (dialog, which) -> {
                        if (!TextUtils.isEmpty(inActiveLink)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(inActiveLink));
                            startActivity(intent);
                        }
                        // The process is killed whether or not a link was opened, and also when
                        // the dialog is cancelled, so the app cannot go past an inactive config.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    })
                    .setOnCancelListener(dialog -> android.os.Process.killProcess(android.os.Process.myPid()))
                    .create().show();
        }
    }
}
