package com.talredex.Mirivex.ApplicationController;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityManager;

import com.talredex.Mirivex.Analytics.MirivexGATracker;
import com.talredex.Mirivex.UI.BottomBarListener;

import java.util.ArrayList;

/**
 * The app: screen facts measured at start, settings copied from the config feed, and the
 * analytics calls.
 */
public class ApplicationController extends Application {
    private static ApplicationController instance;

    /** Folder of downloaded app images (set by Mirivex or ResDownloaderTask). */
    public static String ImageCacheDir;
    /** Directory of the feed cache (the downloader writes to getCacheDir()). */
    public static String cacheDir;

    /** Density bucket sent as the "res" feed parameter: ldpi, mdpi, hdpi, xhdpi or xxhdpi. */
    public static String resolution;
    public static float density;
    public static float screenWidth, screenHeight;
    public static boolean isLowResolution, isHighResolution, isXHighResolution, isXXHighResolution;
    public static boolean isWide, is7Tablet, is10Tablet;

    public static boolean isDistrictApp, isGroupFlagOn, isCelsius, isDirectoryVisible, isSchoolsSaved;
    public static boolean isThemesEnabled, isPushCheckDone;
    public static String gaAccountId, primaryUI, secondaryUI, groupAppType;
    public static String d2lHostUrl, d2lAppId, d2lAppKey;
    public static ArrayList<String> bottomBarButtons;
    public static int strictLevel;
    public static BottomBarListener customListener;

    private static boolean inPrimaryUI = true;
    private static boolean inSlideUI;
    private int currentModuleId;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        cacheDir = getCacheDir().getAbsolutePath();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        int dpi = dm.densityDpi;
        isLowResolution = dpi <= DisplayMetrics.DENSITY_LOW;
        isHighResolution = dpi > DisplayMetrics.DENSITY_MEDIUM && dpi <= DisplayMetrics.DENSITY_HIGH;
        isXHighResolution = dpi > DisplayMetrics.DENSITY_HIGH && dpi <= DisplayMetrics.DENSITY_XHIGH;
        isXXHighResolution = dpi > DisplayMetrics.DENSITY_XHIGH;
        resolution = isLowResolution ? "ldpi" : isHighResolution ? "hdpi" : isXHighResolution ? "xhdpi"
                : isXXHighResolution ? "xxhdpi" : "mdpi";
        Configuration config = getResources().getConfiguration();
        isWide = (config.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES;
        is7Tablet = config.smallestScreenWidthDp >= 600 && config.smallestScreenWidthDp < 720;
        is10Tablet = config.smallestScreenWidthDp >= 720;

        customListener = new BottomBarListener();
    }

    public static ApplicationController getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /** The app's preferences file, "u360prefs". */
    public static SharedPreferences getPrefs() {
        return instance.getSharedPreferences("u360prefs", MODE_PRIVATE);
    }

    public static boolean isAccessibilityEnabled() {
        AccessibilityManager am = (AccessibilityManager) instance.getSystemService(ACCESSIBILITY_SERVICE);
        return am.isEnabled() && am.isTouchExplorationEnabled();
    }

    public static boolean isInPrimaryUI() {
        return inPrimaryUI;
    }

    public static void setInPrimaryUI(boolean value) {
        inPrimaryUI = value;
    }

    public static void togglePrimaryUI() {
        inPrimaryUI = !inPrimaryUI;
    }

    public static boolean isInSlideUI() {
        return inSlideUI;
    }

    public static void setInSlideUI(boolean value) {
        inSlideUI = value;
    }

    /** The module last opened from the main screen; 0 when none. */
    public int getCurrentModuleId() {
        return currentModuleId;
    }

    public void setCurrentModuleId(int id) {
        currentModuleId = id;
    }

    public static void sendTrackerAppScreen(Activity activity, String screen) {
        setupTracker();
        MirivexGATracker.dispatchView(screen);
    }

    public static void sendTrackerEvent(String category, String action, String label, long value) {
        setupTracker();
        MirivexGATracker.dispatchEvent(category, action, label, value);
    }

    /** Sets the tracker up once the config has given a GA account id. */
    private static void setupTracker() {
        if (MirivexGATracker.getTracker() == null && !TextUtils.isEmpty(gaAccountId)) {
            MirivexGATracker.getInstance().setupTracker(instance, gaAccountId);
        }
    }

    /** Whether the calendar screen open now belongs to a district. */
    public static boolean isEventDistrict;
    public static int densityDpi = android.content.res.Resources.getSystem().getDisplayMetrics().densityDpi;
    /** Group chat session token (FeedSecurity); null after sign-out. */
    public static String securityToken;
    /** The group whose message list is on screen, or null; push handling reads it. */
    public static String messageListGroupId;
    /** Set when a background update changed the open group's record. */
    public static boolean isGroupUpdated;
    /** The group whose events, members or comments are on screen, or null; push handling reads them. */
    public static String eventsGroupId, membersGroupId, commentsGroupId;
}
