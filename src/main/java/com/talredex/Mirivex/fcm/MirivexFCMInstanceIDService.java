/*
 * Registers the device's Firebase push token with two backend feeds. doPushRegistration runs
 * submitToken on an RxJava IO thread and logs its result string on the main thread. submitToken
 * collects device, location, school, user and active-category values into one parameter list. When
 * push is enabled it sends the token and that list by HTTP GET to the push feed. It then passes
 * the same list to registerGCMForGroups when a group user id is stored, and onTokenRefresh starts
 * no registration.
 */
package com.talredex.Mirivex.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.utilities.Constants;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.District.Activity.SchoolDataReader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.DatabaseHelper;
import com.talredex.Mirivex.Utils.DeviceUuidFactory;
import com.talredex.Mirivex.Utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MirivexFCMInstanceIDService extends FirebaseInstanceIdService {
    private static String TAG = MirivexFCMInstanceIDService.class.getSimpleName();

    /**
     * Runs when Firebase issues a new token; it reads the token but sends nothing, so the backend
     * learns of it only through doPushRegistration.
     */
    @Override
    public void onTokenRefresh() {
        //Get hold of the registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Log only whether a token was received, never the token itself
        Timber.d("Refreshed token received: " + !TextUtils.isEmpty(refreshedToken));

    }

    /**
     * The callable runs off the main thread so the database read and network calls don't block the
     * UI. submitToken turns exceptions in its main block into "FAILED", so most failures arrive as
     * a normal result rather than through the error callback.
     */
    public static void doPushRegistration() {
        Observable
                .fromCallable(MirivexFCMInstanceIDService::submitToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> Log.i(TAG, "RESULT: " + result), err -> err.printStackTrace(), () -> Log.i(TAG, "Push registration completed"));
    }

    /**
     * Returns "SUCCESS", "FAILED token is null" when Firebase has no token yet (empty counts too),
     * or "FAILED" when anything in the outer try throws, including an HTTP error status, which
     * makes getInputStream throw.
     */
    private static String submitToken() {
        String device = new DeviceUuidFactory(ApplicationController.getContext()).getDeviceUuid();
        Context context = ApplicationController.getContext();
        String pushToken = FirebaseInstanceId.getInstance().getToken();

        // Checked first so no request is ever sent without a token; isPushCheckDone stays
        // unchanged on this path.
        if (TextUtils.isEmpty(pushToken))
            return "FAILED token is null";

        try {
            ArrayList<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("device", device));
            parameters.add(new BasicNameValuePair("a", "1"));
            parameters.add(new BasicNameValuePair("i", context.getResources().getString(R.string.instanceName)));
            parameters.add(new BasicNameValuePair("v", context.getResources().getString(R.string.coreVersion)));
            parameters.add(new BasicNameValuePair("fcm", "1"));
            parameters.add(new BasicNameValuePair("gcm", "1"));
            parameters.add(new BasicNameValuePair("kn", context.getString(R.string.key_no)));
            parameters.add(new BasicNameValuePair("latitude", DataManager.getInstance().getString("key_latitude", "0") + ""));
            parameters.add(new BasicNameValuePair("longitude", DataManager.getInstance().getString("key_longitude", "0") + ""));

            // The instance is discarded, so the constructor runs only for what it sets up before
            // the static loadSavedSchoolIds call.
            new SchoolDataReader(context);
            List<String> schoolIds = SchoolDataReader.loadSavedSchoolIds();
            // Saved ids go out as one comma-joined value, e.g. [12, 40] becomes "12,40"; a null or
            // empty list omits the schools parameter.
            if (schoolIds != null && !schoolIds.isEmpty()) {
                parameters.add(new BasicNameValuePair("schools", TextUtils.join(",", schoolIds)));
            }

            SharedPreferences mPrefs = context.getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
            // The stored uid both adds a uid parameter and later decides whether the groups
            // registration runs.
            String groupUserId = mPrefs.getString("key_uid", null);
            if (groupUserId != null) {
                parameters.add(new BasicNameValuePair("uid", groupUserId));
            }

            SQLiteDatabase database = null;
            Cursor cursor = null;
            // This inner try isolates the category lookup: a database failure is only printed, and
            // registration continues without the categories parameter.
            try {
                DatabaseHelper dbHelper = new DatabaseHelper(context);
                database = dbHelper.getWritableDatabase();
                String[] columns = {"categoryId"};
                String select = "active=?";
                String[] selectionArgs = new String[]{"1"};
                cursor = database.query("categories", columns, select, selectionArgs, null, null, null);
                StringBuilder subscribedAlertCategories = new StringBuilder();
                // Each active categoryId is followed by a comma, so rows 5 and 9 give "5,9," with
                // a trailing comma; no active rows leave the builder empty and the parameter is
                // skipped.
                while (cursor.moveToNext()) {
                    subscribedAlertCategories.append(cursor.getString(0)).append(",");
                }
                if (!TextUtils.isEmpty(subscribedAlertCategories.toString())) {
                    parameters.add(new BasicNameValuePair("categories", subscribedAlertCategories.toString()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    database.close();
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            // The flag defaults to true when never written, so only an explicit false skips the
            // main push request.
            if (mPrefs.getBoolean("isPushEnabled", true)) {
                // The feed path gets "?token=<token>&" appended, Utils.buildFeedUrl merges that
                // prefix with the parameter list, and the base feed URL goes in front.
                String pushFeedUrl = context.getString(R.string.baseFeedUrl) + Utils.buildFeedUrl(context.getString(R.string.c2dmRegisterFeed) + "?token=" + pushToken + "&", parameters);
                Log.d(TAG, "Push URL: " + context.getString(R.string.baseFeedUrl) + context.getString(R.string.c2dmRegisterFeed));
                URL url = new URL(pushFeedUrl);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");

                c.connect();
                InputStream inputStream = c.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int len;

                while ((len = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }

                String pushResult = byteArrayOutputStream.toString();
                Log.i(TAG, "Push Result: " + pushResult);
                byteArrayOutputStream.close();
                inputStream.close();
            } else {
                Log.e(TAG, "Push is not enabled");
            }

            // Depends only on the stored uid, not on isPushEnabled, and reuses the same parameter
            // list including uid and categories.
            if (groupUserId != null) {
                registerGCMForGroups(context, parameters, pushToken);
            }

            ApplicationController.isPushCheckDone = true;
            return "SUCCESS";

        } catch (Exception ex) {
            Log.e(TAG, "Submit", ex);
            return "FAILED";
        }
    }

    /**
     * Sends the same token and parameters to the groups feed, using Constants.buildFeedUrl and the
     * groups URLs. Connection or HTTP errors are thrown to submitToken, which then returns
     * "FAILED"; the caller ignores the "SUCCESS" returned here.
     */
    private static String registerGCMForGroups(Context context, ArrayList<NameValuePair> parameters, String pushToken) throws Exception {
        String pushFeedUrl = context.getString(R.string.baseGroupsFeedUrl) +
                Constants.buildFeedUrl(ApplicationController.getContext()
                        .getString(R.string.baseGroupsPushRegistrationUrl) + "?token=" + pushToken + "&", parameters);

        Log.d(TAG, "Groups Push URL " + context.getString(R.string.baseGroupsFeedUrl)
                + ApplicationController.getContext().getString(R.string.baseGroupsPushRegistrationUrl));
        URL url = new URL(pushFeedUrl);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("GET");

        c.connect();
        InputStream inputStream = c.getInputStream();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len;

        while ((len = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
        }

        String pushResult = byteArrayOutputStream.toString();
        Log.i(TAG, "Group Push Result: " + pushResult);
        byteArrayOutputStream.close();
        inputStream.close();

        return "SUCCESS";
    }
}
