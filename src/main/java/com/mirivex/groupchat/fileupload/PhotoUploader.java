/*
 * Uploads one or more photos, or one file attachment, to a group message as multipart requests on
 * a background thread, while a horizontal progress dialog shows on the activity. The constructor
 * that is called fills the fields that the type value later selects in doInBackground: a
 * picker-data list, a list of paths, or a single path with an optional mime type. Every request
 * sends the shared params map as a query string built by getParams, and the msid and islph entries
 * in that map are rewritten as uploads proceed. After the last request, onPostExecute waits two
 * seconds, closes the dialog and either hands the final server response to the listener or shows a
 * failure toast.
 */
package com.mirivex.groupchat.fileupload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mirivex.groupchat.listeners.OnPhotoUploadListener;
import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.CreateMessageResponse;
import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.mvp.data.MultipleImagePickerData;
import com.mirivex.groupchat.security.FeedSecurity;
import com.mirivex.groupchat.utilities.Constants;
import com.talredex.Mirivex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoUploader extends AsyncTask<String, String, String> {

    private final Activity activity;
    private final OnPhotoUploadListener onPhotoUploadListener;
    private int type;
    private String baseUrl;
    /**
     * Replaced by the caller's map in every constructor except the two-argument one, so the msid
     * and islph puts in doInBackground write into the caller's own map object.
     */
    private Map<String, String> params = new HashMap<>();
    private List<String> images = new ArrayList<>();
    private String messageId;
    private String image;
    private String mimeType;
    private List<MultipleImagePickerData> imageList = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * Upper bound of the progress bar; the list constructors set it to the list size, so three
     * images give a bar that steps 1, 2, 3.
     */
    private int progressMax = 1;
    /**
     * Chooses between the photo and file wording of the failure toast; only type 5 turns it false.
     */
    private boolean isPhoto = true;

    /**
     * Leaves type at 0 and imageList empty, so doInBackground runs the type 0 loop zero times,
     * returns null and the user sees the photo failure toast.
     */
    public PhotoUploader(Activity activity,
                         OnPhotoUploadListener onPhotoUploadListener) {
        this.activity = activity;
        this.onPhotoUploadListener = onPhotoUploadListener;
    }

    // type 5 uploads a file attachment, every other type uploads photos
    public PhotoUploader(Activity activity,
                         OnPhotoUploadListener onPhotoUploadListener,
                         int type,
                         String baseUrl,
                         Map<String, String> params,
                         String messageId) {
        this.activity = activity;
        this.onPhotoUploadListener = onPhotoUploadListener;
        this.type = type;
        this.baseUrl = baseUrl;
        this.params = params;
        this.messageId = messageId;
        // Type 5 is the attachment branch, so the failure message must speak of a file rather than
        // a photo.
        isPhoto = (type != 5);
    }

    public PhotoUploader(Activity activity,
                         OnPhotoUploadListener onPhotoUploadListener,
                         int type,
                         String baseUrl,
                         Map<String, String> params,
                         String image, String mimeType,
                         String messageId) {
        this.activity = activity;
        this.onPhotoUploadListener = onPhotoUploadListener;
        this.type = type;
        this.baseUrl = baseUrl;
        this.params = params;
        this.image = image;
        this.mimeType = mimeType;
        this.messageId = messageId;
        isPhoto = (type != 5);
    }

    // Multiple Images Post
    public PhotoUploader(Activity activity,
                         OnPhotoUploadListener onPhotoUploadListener,
                         int type,
                         String baseUrl,
                         Map<String, String> params,
                         List<MultipleImagePickerData> imageList,
                         String messageId) {
        this.activity = activity;
        this.onPhotoUploadListener = onPhotoUploadListener;
        this.type = type;
        this.baseUrl = baseUrl;
        this.params = params;
        this.imageList = imageList;
        // The list is read here, so a null imageList throws in the constructor before the task
        // starts.
        this.progressMax = imageList.size();
        this.messageId = messageId;
        isPhoto = (type != 5);
    }

    // Multiple Images Post
    public PhotoUploader(Activity activity,
                         OnPhotoUploadListener onPhotoUploadListener,
                         int type,
                         String baseUrl,
                         Map<String, String> params,
                         List<String> images,
                         boolean test,
                         String messageId) {
        this.activity = activity;
        this.onPhotoUploadListener = onPhotoUploadListener;
        this.type = type;
        this.baseUrl = baseUrl;
        this.params = params;
        this.images = images;
        this.progressMax = images.size();
        this.messageId = messageId;
        isPhoto = (type != 5);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // onPreExecute runs on the UI thread; a finishing activity cannot host a dialog, so
            // progressDialog stays null and the later null checks skip it.
            if (!activity.isFinishing()) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Uploading in progress...");
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(progressMax);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // A null percent format hides the percentage text, leaving only the count against
                // progressMax.
                progressDialog.setProgressPercentFormat(null);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Increase photo badge and message badge
     */
    private void IncrementPhotoNdMessageBadgeCountByOne() {
        // The badge keys are built from the gid request parameter; with no gid, or an empty one,
        // nothing is counted.
        String gid = params.get("gid");
        if (!TextUtils.isEmpty(gid)) {
            DataManager dataManager = DataManager.getInstance();
            // Counters are stored per group, e.g. gid "12" reads and writes "12_msgCount" and
            // "12_pCount", each raised by one per uploaded photo.
            int messageBadgeCount = dataManager.getInt(gid + "_msgCount");
            int photoBadgeCount = dataManager.getInt(gid + "_pCount");
            dataManager.setInt(gid + "_msgCount", messageBadgeCount + 1);
            dataManager.setInt(gid + "_pCount", photoBadgeCount + 1);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        // Each branch reads a different field: type 0 uses imageList, types 3 and 6 use images,
        // types 1, 4 and 7 use image, and type 5 uses image with mimeType. Any other type sends
        // nothing and returns null.
        if (type == 0) {    // Multiple Images
            try {
                int imagesTotal = imageList.size();
                for (int i = 0; i < imageList.size(); i++) {
                    if (i == 0) {
                        // msid is set only before the first request; later requests keep whatever
                        // value the response handling below stored.
                        this.params.put("msid", messageId);
                        this.params.put("islph", "0");
                    }

                    // With a single image both checks match on i == 0, so islph is first set to
                    // "0" and then to "1", and only the last request ever carries "1".
                    if (i == (imagesTotal - 1)) {
                        this.params.put("islph", "1");
                    }

                    result = MultiPart.SendMultipartRequest(baseUrl, getParams(), imageList.get(i).sdcardPath, "Photo");
                    Log.e("Result", "" + result);

                    // A messageId of "0" means no message exists yet, so the first response is
                    // parsed and its message id is put into msid, making the remaining photos join
                    // that same message.
                    if (messageId.equalsIgnoreCase("0")) {
                        Gson gson = new Gson();
                        Group photoData = gson.fromJson(result, Group.class);
                        if (photoData != null && photoData.getRc() == 0) {
                            if (photoData.getMessageId() != null && !photoData.getMessageId().isEmpty()) {
                                messageId = photoData.getMessageId();
                                this.params.put("msid", messageId);
                            }
                        }
                    }

                    // Reports the count of finished uploads, e.g. after the second of three images
                    // the bar shows 2 of 3.
                    publishProgress(String.valueOf(i + 1));

                    IncrementPhotoNdMessageBadgeCountByOne();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (type == 3) {    // Multiple Images
            try {
                int imagesTotal = images.size();
                for (int i = 0; i < images.size(); i++) {
                    if (i == 0) {
                        this.params.put("msid", messageId);
                        this.params.put("islph", "0");
                    } else {
                        // From the second image on, requests go to the photos feed URL built from
                        // resources, not the baseUrl passed to the constructor.
                        baseUrl = Constants.buildFeedUrl(activity, R.string.group_message_photos_create_feed);
                    }

                    if (i == (imagesTotal - 1)) {
                        this.params.put("islph", "1");
                    }

                    result = MultiPart.SendMultipartRequest(baseUrl, getParams(), images.get(i), "Photo");
                    Log.e("Result", "" + result);

                    // Only a non-empty response other than "error" is parsed for a message id;
                    // otherwise msid stays as it was for the next image.
                    if (result != null && !result.isEmpty() && !result.equalsIgnoreCase("error")) {
                        if (messageId.equalsIgnoreCase("0")) {
                            Gson gson = new Gson();
                            CreateMessageResponse messageResponse = gson.fromJson(result, CreateMessageResponse.class);
                            if (messageResponse != null && messageResponse.getRc() == 0) {
                                if (messageResponse.getMsid() != null && !messageResponse.getMsid().isEmpty()) {
                                    messageId = messageResponse.getMsid();
                                    this.params.put("msid", messageId);
                                }
                            }
                        }
                    }

                    publishProgress(String.valueOf(i + 1));

                    IncrementPhotoNdMessageBadgeCountByOne();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (type == 6) { // Multiple Images, parameters also appended to the url
            try {
                int imagesTotal = images.size();
                for (int i = 0; i < images.size(); i++) {
                    if (i == 0) {
                        this.params.put("msid", messageId);
                        this.params.put("islph", "0");

                    } else {
                        // Type 6 switches to its own photos feed from the second image on, then
                        // appends the params to that URL below.
                        baseUrl = Constants.buildFeedUrl(activity, R.string.group_swnmessage_photos_create_feed);
                    }

                    if (i == (imagesTotal - 1)) {
                        this.params.put("islph", "1");
                    }

                    // buildUrl appends the current params, including the msid and islph just set,
                    // to the URL text as well as sending them in the request body.
                    baseUrl = buildUrl(baseUrl);
                    result = MultiPart.SendMultipartRequest(baseUrl, getParams(), images.get(i), "Photo");
                    Log.e("Result", "" + result);

                    if (result != null && !result.isEmpty() && !result.equalsIgnoreCase("error")) {
                        if (messageId.equalsIgnoreCase("0")) {
                            Gson gson = new Gson();
                            CreateMessageResponse swiftNoteData = gson.fromJson(result, CreateMessageResponse.class);
                            if (swiftNoteData != null && swiftNoteData.getRc() == 0) {
                                if (swiftNoteData.getMsid() != null && !swiftNoteData.getMsid().isEmpty()) {
                                    messageId = swiftNoteData.getMsid();
                                    this.params.put("msid", messageId);
                                }
                            }
                        }
                    }

                    publishProgress(String.valueOf(i + 1));

                    IncrementPhotoNdMessageBadgeCountByOne();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (type == 1 || type == 4) {   // Single photo
            try {
                this.params.put("msid", messageId);
                this.params.put("islph", "1");  // A single photo is always the last one
                result = MultiPart.SendMultipartRequest(baseUrl, getParams(), image, "Photo");
                Log.e("Result", "" + result);

                publishProgress("1");

                IncrementPhotoNdMessageBadgeCountByOne();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (type == 7) { // Single photo
            try {
                this.params.put("msid", messageId);
                this.params.put("islph", "1");  // A single photo is always the last one
                result = MultiPart.SendMultipartRequest(baseUrl, getParams(), image, "Photo");
                Log.e("Result", "" + result);

                publishProgress("1");

                IncrementPhotoNdMessageBadgeCountByOne();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (type == 5) { // File Attachment
            // Set again here so the file wording is used even when type 5 came through a
            // constructor that does not set isPhoto.
            isPhoto = false;
            try {
                this.params.put("msid", messageId);
                this.params.put("islph", "1");
                // The extra mimeType argument and the "att" part name separate the attachment
                // request from photo requests; no badge counters are raised for files.
                result = MultiPart.SendMultipartRequest(baseUrl, getParams(), image, "att", mimeType);
                Log.e("Result", "" + result);

                publishProgress("1");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // In the loops only the last response is returned, so the listener sees the server's
        // answer to the final upload.
        return result;
    }

    @Override
    protected void onProgressUpdate(String... params) {
        super.onProgressUpdate(params);
        try {
            // The value is the string sent by publishProgress; a non-numeric value lands in the
            // catch and leaves the bar unchanged.
            int p = Integer.parseInt(params[0]);
            if (!activity.isFinishing()) {
                if (progressDialog != null) {
                    progressDialog.setProgress(p);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // onPostExecute runs on the UI thread, so this Handler posts to the main looper and
            // the dialog and result handling happen two seconds later.
            new Handler().postDelayed(() -> {
                try {
                    // The activity may have been destroyed during the upload or the delay, and
                    // dismissing a dialog on it would fail.
                    if (!activity.isDestroyed() && !activity.isFinishing()) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                    // Null, empty and "error" results all end in the same toast; only any other
                    // text reaches the listener.
                    if (result != null && !result.isEmpty()) {
                        if (result.equalsIgnoreCase("error")) {
                            if (isPhoto) {
                                Toast.makeText(activity, "Unable to upload photo, please try later.", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, "Unable to upload file, please try later.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A null listener means a successful result is dropped silently, with
                            // no toast.
                            if (onPhotoUploadListener != null) {
                                onPhotoUploadListener.onPhotoUpload(result);
                            }
                        }
                    } else {
                        if (isPhoto) {
                            Toast.makeText(activity, "Unable to upload photo, please try later.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, "Unable to upload file, please try later.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get all the request parameters as a query string
     */
    private String getParams() {
        // Pairs come out in the map's iteration order, each followed by '&'.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            sb.append(param.getKey())
                    .append("=")
                    .append(param.getValue())
                    .append("&");
        }
        // The token is added only when the caller did not supply one, e.g. params {gid=7} give
        // "gid=7&token=" followed by the token.
        if (!params.containsKey("token")) {
            sb.append("token=")
                    .append(FeedSecurity.getToken())
                    .append("&");
        }

        // Drops the trailing '&'; the string is never empty here because either the map has an
        // entry or the token pair was just added.
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Build url based on the parameters
     */
    private String buildUrl(String url) {
        // Pairs are appended straight after the given URL text with no '?' added, so the separator
        // must already be part of url.
        StringBuilder sb = new StringBuilder(url);
        for (Map.Entry<String, String> param : params.entrySet()) {
            sb.append(param.getKey())
                    .append("=")
                    .append(param.getValue())
                    .append("&");
        }

        // Unlike getParams no '&' follows the token, and when the map already holds a token the
        // string ends with the '&' of its last pair.
        if (!params.containsKey("token")) {
            sb.append("token=")
                    .append(FeedSecurity.getToken());
        }

        return sb.toString();
    }
}
