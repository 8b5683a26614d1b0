package com.talredex.Mirivex.Desire2Learn.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alleria.idkeyauth.D2LAuthenticationSecurity;
import com.alleria.idkeyauth.D2LAuthenticationSecurityFactory;
import com.alleria.idkeyauth.D2LOperationSecurity;
import com.google.gson.Gson;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseActivity;
import com.talredex.Mirivex.Common.Activity.CommonLogin;
import com.talredex.Mirivex.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Base of the Desire2Learn screens: a title, a sub header, a progress bar and a scrolling list
 * layout; the signing context of the signed-in user (from the keys the D2L login stored) and the
 * course of extra "orgId". The D2L host, app id and app key come from the config feed.
 */
public abstract class BaseDesire2Learn extends BaseActivity {
    private static final String TAG = "BaseDesire2Learn";
    private static final String PREF_USER_ID = "d2lUserId";
    private static final String PREF_USER_KEY = "d2lUserKey";

    /** Colours of the next row drawable, top to bottom. */
    private static int[] gradientColors = {0xFFFFFFFF, 0xFFF5F5F5, 0xFFE0E0E0};

    protected D2LOperationSecurity userSecurity;
    protected String orgId;
    protected Context context;
    protected ProgressBar progressBar;
    protected LinearLayout listLayout;
    protected LinearLayout subheader;
    private TextView titleView;
    private boolean loggedOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d2l_main);
        context = this;
        titleView = findViewById(R.id.d2l_main_title);
        progressBar = findViewById(R.id.d2l_main_progress);
        listLayout = findViewById(R.id.d2l_main_list);
        subheader = findViewById(R.id.d2l_main_subheader);
        orgId = getIntent().getStringExtra("orgId");
        userSecurity = restoreSession();
    }

    protected void setActivityTitle(int resId) {
        titleView.setText(resId);
    }

    protected void setActivityTitle(String title) {
        titleView.setText(title);
    }

    protected String getLeUrl(String version, String orgId) {
        return "/d2l/api/le/" + version + "/" + orgId + "/";
    }

    protected void addTrackEvent(String category, String action, String label, int value) {
        ApplicationController.sendTrackerEvent(category, action, label, value);
    }

    /** Drops the stored D2L keys and goes back to the sign-in in front of the D2L module. */
    protected void logout() {
        if (loggedOut) {
            return;
        }
        loggedOut = true;
        ApplicationController.getPrefs().edit().remove(PREF_USER_ID).remove(PREF_USER_KEY).apply();
        Intent login = new Intent(this, CommonLogin.class);
        login.putExtra("activity_name", D2LCourses.class.getName());
        login.putExtra("Title", getString(R.string.d2lcourses));
        startActivity(login);
        finish();
    }

    /** Dialog 0: no data; dialog 1: the call failed. */
    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this).setMessage(id == 0 ? R.string.d2lnodata : R.string.d2lerror)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    /** Adds a list row with text that runs onClick when tapped. */
    protected View addRow(String text, View.OnClickListener onClick) {
        View row = LayoutInflater.from(this).inflate(R.layout.d2l_courses_row, listLayout, false);
        ((TextView) row.findViewById(R.id.d2l_courses_row_Entry)).setText(text);
        row.setBackgroundDrawable(getMiddleRow());
        row.setOnClickListener(onClick);
        listLayout.addView(row);
        return row;
    }

    /**
     * Signed GET of a D2L path, on the calling worker thread. The JSON answer, read as type, goes
     * to into[0]. Returns the HTTP status, 0 when no answer came.
     */
    protected int getJson(String path, Type type, Object[] into) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(userSecurity.createAuthenticatedUri(path, "GET").toString()).openConnection();
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                into[0] = new Gson().fromJson(read(conn.getInputStream()), type);
            }
            return status;
        } catch (Exception e) {
            Log.e(TAG, "getJson " + path, e);
            return 0;
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public void setGradientColors(int[] colors) {
        gradientColors = colors;
    }

    private static Drawable row(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        d.setCornerRadii(new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft});
        d.setStroke(1, 0xFFBDBDBD);
        return d;
    }

    private static float radius() {
        return 10 * ApplicationController.density;
    }

    public static Drawable getSingleRow() {
        return row(radius(), radius(), radius(), radius());
    }

    public static Drawable getTopRow() {
        return row(radius(), radius(), 0, 0);
    }

    public static Drawable getMiddleRow() {
        return row(0, 0, 0, 0);
    }

    public static Drawable getBottomRow() {
        return row(0, 0, radius(), radius());
    }

    public Drawable getLeftCornerRow() {
        return row(radius(), 0, 0, radius());
    }

    public Drawable getRightCornerRow() {
        return row(0, radius(), radius(), 0);
    }

    /** The config's D2L host as a URI; a bare host name means https. */
    private static Uri host() {
        String host = ApplicationController.d2lHostUrl;
        return Uri.parse(host.contains("://") ? host : "https://" + host);
    }

    private static D2LAuthenticationSecurity authentication() {
        return D2LAuthenticationSecurityFactory.createSecurityContext(ApplicationController.d2lAppId, ApplicationController.d2lAppKey);
    }

    /** The signing context of the stored D2L keys, or null when no one is signed in. */
    static D2LOperationSecurity restoreSession() {
        SharedPreferences prefs = ApplicationController.getPrefs();
        String userId = prefs.getString(PREF_USER_ID, null);
        String userKey = prefs.getString(PREF_USER_KEY, null);
        if (userId == null || userKey == null || ApplicationController.d2lHostUrl == null) {
            return null;
        }
        return authentication().createOperationContextFromUserValues(userId, userKey, host().getEncodedAuthority(),
                "https".equals(host().getScheme()));
    }

    /**
     * Signs in on the D2L login page with the user's name and password, as its form does, on the
     * calling worker thread. The page redirects to the callback with the user id and key, which
     * are stored. Returns false when the login is refused or fails.
     */
    static boolean signIn(Context ctx, String userName, String password) {
        try {
            Uri page = authentication().createWebURLForAuthentication(host().getEncodedAuthority(),
                    Uri.parse(ctx.getString(R.string.d2lcallback)));
            // The page is on the configured scheme and host as given (with its port).
            page = page.buildUpon().scheme(host().getScheme()).encodedAuthority(host().getEncodedAuthority()).build();
            HttpURLConnection conn = (HttpURLConnection) new URL(page.toString()).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(("userName=" + URLEncoder.encode(userName, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
            out.close();
            String location = conn.getResponseCode() / 100 == 3 ? conn.getHeaderField("Location") : null;
            Uri result = location == null ? null : Uri.parse(location);
            if (result == null || authentication().createOperationContextFromResult(result, host().getEncodedAuthority(), false) == null) {
                return false;
            }
            ApplicationController.getPrefs().edit().putString(PREF_USER_ID, result.getQueryParameter("x_a"))
                    .putString(PREF_USER_KEY, result.getQueryParameter("x_b")).apply();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "signIn", e);
            return false;
        }
    }
}
