/*
 * Collects a tip-line report (contact fields, a description and an optional photo or video), posts
 * it to a feed URL, and on success shows a thank-you dialog that closes the screen. onCreate reads
 * the intent extras that select required-contact mode and the emergency prompt, wires the views
 * and attaches the phone formatter. The picker dialogs launch camera, gallery or video intents
 * whose results arrive in onActivityResult, which sets mPhotoPath and attachmentFilePath.
 * submitForm later reads those two fields to choose between a url-encoded POST and a multipart
 * upload. When the emergency prompt is on, a popup is shown and a phone list is fetched, which
 * arrives in onGsonReceived and is shown through the inner adapter.
 */
package com.talredex.Mirivex.tipline;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.image.crop.Crop;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.mirivex.groupchat.fileupload.MultiPart;
import com.mirivex.groupchat.utilities.FileUtils;
import com.mirivex.groupchat.utilities.RealPathUtil;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import org.apache.http.message.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import org.apache.http.NameValuePair;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.DeviceUuidFactory;
import com.talredex.Mirivex.Utils.UriPathUtils;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.tipline.TiplineLanding.TipLine;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Acts as its own click listener for the photo and video rows and as the listener that receives
 * the emergency phone feed.
 */
public class Activity_TipLine_Report extends BaseFrameActivity implements View.OnClickListener, OnGsonRetreivedListener {
    EditText etFirstName, etLastName, etPhone, etEmail, etDescription;
    TextView tvSubmit, tvUserAnonymous;
    GradientDrawable gradientDrawable;
    CheckBox chkAnonymousUser;
    View userDescription;
    ImageView ivDetachImage,ivImageAttachment;
    /**
     * Request codes for camera capture and the video picker; the image library uses 1, and
     * onActivityResult also handles 6709 and 404.
     */
    final int CAMERA = 101, SELECT_VIDEO = 202;
    RelativeLayout  tvPickImage, tvPickVideo;
    /**
     * mPhotoPath holds the camera file or the resolved gallery image path, and a null value tells
     * the upload that the attachment is a video; attachmentFilePath is the file actually sent, and
     * when it is empty the report goes out as a plain form post.
     */
    private String mPhotoPath = null, attachmentFilePath;
    /**
     * Holds "1" when contact details are mandatory; any other value means only the description is
     * required.
     */
    private String IsRequired = "0";
    /**
     * Sent as the issuecategory field of the report; it is 0 when the intent does not supply it.
     */
    int issuecategory;
    private RecyclerView tiplineEmergency;

    /**
     * Filled by onGsonReceived from the feed result and handed to the emergency adapter.
     */
    List<TipLine> tipLines;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.activity_tipline_report);
        // The launching intent must carry an extras bundle, because getExtras() is read directly
        // for all three string settings; only the title has a resource default.
        String title = getIntent().getExtras().getString("Title", getString(R.string.tipline));
        IsRequired = getIntent().getExtras().getString("IsRequired", "0");
        String promptEmergency = getIntent().getExtras().getString("PromptEmergency", "0");
        setActivityTitle(title);

        issuecategory= getIntent().getIntExtra("issuecategory",0);
        userDescription = findViewById(R.id.reporting_user_desc);
        ivDetachImage = findViewById(R.id.iv_tipline_detach_image);
        // Detaching clears both paths and hides the preview, so the next submit falls back to the
        // plain form post.
        ivDetachImage.setOnClickListener(v -> {
                    mPhotoPath = null;
                    attachmentFilePath = null;
                    ivDetachImage.setVisibility(View.GONE);
                    ivImageAttachment.setVisibility(View.GONE);
                }
        );
        etFirstName = findViewById(R.id.tipline_user_firstname);
        etLastName = findViewById(R.id.tipline_user_lastname);
        etPhone = findViewById(R.id.tipline_user_phone);
        etEmail = findViewById(R.id.tipline_user_email);
        etDescription = findViewById(R.id.et_tipline_description);
        tvSubmit = findViewById(R.id.tv_tipline_submit);
        tvUserAnonymous = findViewById(R.id.tv_user_anonymous);
        tvSubmit.setOnClickListener(v -> submitForm());


        chkAnonymousUser = findViewById(R.id.chk_anonymouos);
        ivImageAttachment = findViewById(R.id.image_attachment);
        // Checking anonymous only hides the contact section; its fields keep their text and are
        // still sent with the report.
        chkAnonymousUser.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                userDescription.setVisibility(View.GONE);
            } else {
                userDescription.setVisibility(View.VISIBLE);
            }
        });


        tvPickImage = findViewById(R.id.tv_tipline_photo);
        tvPickVideo = findViewById(R.id.tv_tipline_video);
        tvPickImage.setOnClickListener(this);
        tvPickVideo.setOnClickListener(this);

            // In required mode the anonymous option is unchecked, disabled and hidden, so the
            // contact section stays visible and the report is always sent with emailtype Private.
            if (!TextUtils.isEmpty(IsRequired) && IsRequired.equalsIgnoreCase("1")) {
                chkAnonymousUser.setChecked(false);
                chkAnonymousUser.setEnabled(false);
                chkAnonymousUser.setVisibility(View.GONE);
                tvUserAnonymous.setText("Contact Information");
            } else {
                tvUserAnonymous.setText(getString(R.string.remain_anonymous));
            }

        // The formatter holds the field through a WeakReference and reformats its digits after
        // every edit.
        etPhone.addTextChangedListener(new UsPhoneNumberFormatter(new WeakReference<EditText>(etPhone)));

        // The submit background must be a GradientDrawable from the layout; it starts in the grey
        // outlined state that marks a missing description.
        gradientDrawable = (GradientDrawable) tvSubmit.getBackground();
        gradientDrawable.setColor(Color.WHITE);
        gradientDrawable.setStroke(2, Color.BLACK);
        tvSubmit.setTextColor(Color.parseColor("#939598"));
        etDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A description that is blank after trimming keeps the grey outline, and any other
                // text turns the button blue with white text; the button stays clickable in both
                // states, and submitForm does its own checks.
                gradientDrawable = (GradientDrawable) tvSubmit.getBackground();
                if (!etDescription.getText().toString().trim().isEmpty()) {
                    gradientDrawable.setColor(Color.parseColor("#0071ba"));
                    gradientDrawable.setStroke(2, Color.parseColor("#0071ba"));
                    tvSubmit.setTextColor(Color.parseColor("#FFFFFF"));
                } else {
                    gradientDrawable.setColor(Color.WHITE);
                    gradientDrawable.setStroke(2, Color.BLACK);
                    tvSubmit.setTextColor(Color.parseColor("#939598"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tiplineEmergency = findViewById(R.id.rv_tipline_emergency);
        // Only an extra equal to "1" after trimming shows the emergency popup and starts the
        // phone-list fetch.
        if (promptEmergency.trim().equals("1")) {
            showAttentionPopUP();
            retrieveFeed();
        }

    }

    /**
     * Non-cancelable, so the user must pick OK or Call; Call dismisses the popup and opens the
     * dialer with 911 filled in, and ACTION_DIAL does not place the call itself.
     */
    private void showAttentionPopUP() {
        final Dialog dialog = new Dialog(Activity_TipLine_Report.this);
        dialog.setContentView(R.layout.layout_tipline_attention_popup);
        TextView tvOk = (TextView) dialog.findViewById(R.id.tv_ok);
        TextView tvCall = (TextView) dialog.findViewById(R.id.tv_call);

        tvOk.setOnClickListener(v -> dialog.dismiss());
        tvCall.setOnClickListener(v -> {
            dialog.dismiss();
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:911"));
            startActivity(callIntent);
        });
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.tipline_emergency_popup));
        dialog.show();
    }


    /**
     * Returns the message for the first empty field in the order first name, last name, phone,
     * email, description, or null when all five hold text; whitespace counts as text here.
     */
    private String getValidationError() {

        if (etFirstName.getText().toString().isEmpty()) {
            return "Please enter First Name";
        }

        if (etLastName.getText().toString().isEmpty()) {
            return "Please enter Last Name";
        }

        if (etPhone.getText().toString().isEmpty()) {
            return "Please enter Phone Number";
        }

        if (etEmail.getText().toString().isEmpty()) {
            return "Please enter Email";
        }

        if (etDescription.getText().toString().isEmpty()) {
            return "Please provide description";
        }

        return null;
    }

    /**
     * The validation messages block submission only in required mode; otherwise the sole check is
     * a non-empty description. Example: with IsRequired "0", an empty email and the description
     * "broken light", the report goes straight to upload.
     */
    private void submitForm() {
        String validationError = getValidationError();

        if (!TextUtils.isEmpty(IsRequired) && IsRequired.equalsIgnoreCase("1") && !TextUtils.isEmpty(validationError)) {
            new AlertDialog.Builder(this)
                    .setTitle("Incomplete Information")
                    .setMessage(validationError)
                    .setPositiveButton("OK", null)
                    .create().show();
        }
        else if(etDescription.getText().toString().isEmpty()){
            Toast.makeText(context, "Please provide description first", Toast.LENGTH_SHORT).show();
        }

        else {

            // A new task starts on each accepted tap; onPreExecute disables the submit button and
            // onPostExecute re-enables it, so a second tap cannot start another upload while one
            // runs.
            new AsyncTask<Void, Void, String>() {
                ArrayList<NameValuePair> nameValuePairs;
                String postBodyParm;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressBar.setVisibility(View.VISIBLE);
                    tvSubmit.setEnabled(false);
                    // View values are read here on the UI thread and stored on the task, so
                    // doInBackground never touches the widgets.
                    String deviceId = new DeviceUuidFactory(context).getDeviceUuid();

                    // doInBackground repeats the same emptiness test to choose the request type,
                    // so the body built here matches the request that is sent.
                    if (TextUtils.isEmpty(attachmentFilePath)) {
                        nameValuePairs = new ArrayList<NameValuePair>();

                        nameValuePairs.add(new BasicNameValuePair("deviceId", deviceId != null ? deviceId : ""));
                        // A checked anonymous box is sent as Public and an unchecked one as
                        // Private.
                        nameValuePairs.add(new BasicNameValuePair("emailtype", chkAnonymousUser.isChecked() ? "Public" : "Private"));
                        nameValuePairs.add(new BasicNameValuePair("issuecategory", issuecategory + ""));
                        nameValuePairs.add(new BasicNameValuePair("firstname", etFirstName.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("lastname", etLastName.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("phone", etPhone.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("email", etEmail.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("comments", etDescription.getText().toString()));
                    } else {
                        // The multipart body is a pre-encoded query string that also carries i
                        // (the instanceName resource) and a=1, which the plain form list does not
                        // include; its values go through Uri.encode, while the plain path encodes
                        // with URLEncoder in getQuery.
                        postBodyParm = "i=" + getString(R.string.instanceName)
                                + "&a=1"
                                + "&deviceId=" + (deviceId != null ? deviceId : "")
                                + "&emailtype=" + (chkAnonymousUser.isChecked() ? "Public" : "Private")
                                + "&issuecategory=" + issuecategory
                                + "&firstname=" + Uri.encode(etFirstName.getText().toString())
                                + "&lastname=" + Uri.encode(etLastName.getText().toString())
                                + "&phone=" + Uri.encode(etPhone.getText().toString())
                                + "&email=" + Uri.encode(etEmail.getText().toString())
                                + "&comments=" + Uri.encode(etDescription.getText().toString());
                    }
                }

                @Override
                protected String doInBackground(Void... voids) {
                    try {

                        String feedUrl = Utils.buildFeedUrl(context, R.string.tipline_contact_post_feed);
                        if (TextUtils.isEmpty(attachmentFilePath)) {
                            URL url = new URL(feedUrl);
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();
                            con.setRequestMethod("POST");
                            con.setDoInput(true);
                            con.setDoOutput(true);

                            // The form body is written after connect and before getInputStream,
                            // and the response is read at that point; the whole body is collected
                            // in 1024-byte chunks.
                            con.connect();

                            OutputStream os = con.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                            writer.write(getQuery(nameValuePairs));
                            writer.flush();
                            writer.close();
                            os.close();
                            InputStream inputStream = con.getInputStream();
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = inputStream.read(buffer)) != -1)
                            {
                                byteArrayOutputStream.write(buffer, 0, length);
                            }
                            // ByteArrayOutputStream.toString() decodes with the platform default
                            // charset, and onPostExecute inspects this raw response text.
                            String returnedMobilityMessage = byteArrayOutputStream.toString();

                            Log.e("response", returnedMobilityMessage);
                            byteArrayOutputStream.close();
                            inputStream.close();
                            return returnedMobilityMessage;
                        } else {
                            // The last argument tells MultiPart the kind of file: a null
                            // mPhotoPath means a video was picked, otherwise a photo.
                            return MultiPart.SendMultipartRequest(feedUrl, postBodyParm, attachmentFilePath, mPhotoPath == null ? "video" : "photo");
                        }


                    } catch (IOException e) {
                        // On an IOException the method returns null, which onPostExecute treats as
                        // a failure.
                        e.printStackTrace();
                    }
                    return null;
                }

                // Joins the pairs as URL-encoded name=value separated by &. Example: (firstname,
                // "Ann Lee") and (phone, "(555) 1") give firstname=Ann+Lee&phone=%28555%29+1.
                private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
                    StringBuilder result = new StringBuilder();
                    boolean first = true;

                    for (NameValuePair pair : params) {
                        if (first)
                            first = false;
                        else
                            result.append("&");

                        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                        result.append("=");
                        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                    }

                    return result.toString();
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    progressBar.setVisibility(View.GONE);
                    tvSubmit.setEnabled(true);

                    // A response counts as success when its lower-cased text contains "success"
                    // anywhere; any other result, null included, shows only a retry toast and
                    // keeps the form filled.
                    if (s != null && s.toLowerCase().contains("success")) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                        dialogBuilder.setTitle("Thank You");
                        // The dialog cannot be cancelled, so OK is the only way out, and it
                        // finishes the activity.
                        dialogBuilder.setMessage("You have successfully submitted your information.")
                                .setCancelable(false)
                                .setPositiveButton("OK", (dialogInterface, i) -> {
                                    finish();
                                });

                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    } else {
                        Toast.makeText(context, "Request failed, Please try again", Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the video row is matched by id; any other view routed here opens the image options.
        boolean video = view.getId() == R.id.tv_tipline_video;
        showUploadOptionsAlert(video);
    }

    /**
     * Builds one custom dialog for both media kinds. For video, the camera button and its divider
     * are hidden and the method returns early, so only library and cancel remain; every button
     * dismisses the dialog after its action.
     */
    private void showUploadOptionsAlert(boolean bVideo) {
        View view = LayoutInflater.from(this).inflate(R.layout.custom_tipine_alert_dialog, null);
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setView(view).create();

        TextView btn_camera = (TextView) view.findViewById(R.id.alert_btn_camera);
        TextView btn_libreary = (TextView) view.findViewById(R.id.alert_btn_library);
        TextView btn_cancel = (TextView) view.findViewById(R.id.alert_btn_cancel);

        if (bVideo) {
            ((TextView) view.findViewById(R.id.alert_title)).setText("Upload Video Options");
            View.OnClickListener ocl = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.alert_btn_library) {
                        Intent intent = new Intent();
                        intent.setType("video/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // EXTRA_LOCAL_ONLY limits the picker to content stored on the device;
                        // onActivityResult then resolves the returned URI to a file path.
                        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                        startActivityForResult(intent, SELECT_VIDEO);
                    } else if (view.getId() == R.id.alert_btn_cancel) {
                    }
                    dialog.dismiss();
                }
            };


            btn_camera.setVisibility(View.GONE);
            view.findViewById(R.id.view2).setVisibility(View.GONE);

            btn_libreary.setOnClickListener(ocl);
            btn_cancel.setOnClickListener(ocl);


            dialog.show();
            return;
        }

        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.alert_btn_camera) {
                    // Without camera permission the request is made with code 1006, and
                    // onRequestPermissionsResult resumes the capture flow.
                    if (ActivityCompat.checkSelfPermission(Activity_TipLine_Report.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(Activity_TipLine_Report.this,
                                new String[]{Manifest.permission.CAMERA},
                                1006);
                    } else {
                        initCamera();
                    }
                } else if (view.getId() == R.id.alert_btn_library) {
                    // The order matters: onActivityResult prefers mPhotoPath over the returned
                    // URI, so clearing it here keeps a stale camera path from replacing the picked
                    // image.
                    mPhotoPath = null;
                    Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    photoPickerIntent.setType("image/*");
                    // Request code 1 shares the CAMERA branch in onActivityResult.
                    startActivityForResult(Intent.createChooser(photoPickerIntent, "Select File"), 1);
                } else if (view.getId() == R.id.alert_btn_cancel) {
                }
                dialog.dismiss();
            }
        };


        btn_camera.setOnClickListener(ocl);
        btn_libreary.setOnClickListener(ocl);
        btn_cancel.setOnClickListener(ocl);

        dialog.show();
    }


    /**
     * Starts capture only when some app handles ACTION_IMAGE_CAPTURE. createImageFile sets
     * mPhotoPath to an empty file, and that file's URI goes in EXTRA_OUTPUT so the camera writes
     * there; the CAMERA result then reads the photo from mPhotoPath. Any exception is printed and
     * no capture starts.
     */
    private void initCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(context.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
                if (photoFile != null) {
                    Uri cameraImageUri = FileUtils.getFileUri(Activity_TipLine_Report.this, photoFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    startActivityForResult(cameraIntent, CAMERA);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request 1006 comes only from the camera button and leads back into initCamera.
        switch (requestCode) {
            case 1006:
                initCamera();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // A cancelled or failed result returns early and leaves the previous attachment in place.
        if (resultCode != RESULT_OK)
            return;
        Uri finalUri = null;
        switch (requestCode) {
            case 1:
            // Camera and gallery results share this branch. A camera capture left mPhotoPath set
            // by createImageFile; a gallery pick cleared it, so the path is resolved from the
            // returned URI instead.
            case CAMERA:
                if (mPhotoPath != null) {
                    finalUri = FileUtils.getFileUri(Activity_TipLine_Report.this, new File(mPhotoPath));
                } else if (imageReturnedIntent != null) {
                    finalUri = imageReturnedIntent.getData();
                    Uri selectedImageUri = imageReturnedIntent.getData();
                    mPhotoPath =RealPathUtil.getRealPathFromUri(context, selectedImageUri);;
                }
                // Whatever mPhotoPath now holds becomes the upload file, and a non-null value
                // marks the attachment as a photo.
                attachmentFilePath = mPhotoPath;
                if (finalUri != null) {
                    try {
                        // The preview is loaded from the file path, not from finalUri; finalUri
                        // only decides whether a preview is shown.
                        loadGridImage(ivImageAttachment,attachmentFilePath,true);
                        ivImageAttachment.setVisibility(View.VISIBLE);
                        ivDetachImage.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        Log.e("Error", ex.getMessage());
                    }
                }
                break;

            case SELECT_VIDEO:
                // The video URI is resolved to a file path, and a null result leaves no attachment
                // to upload.
                attachmentFilePath = new UriPathUtils(UriPathUtils.FileType.VIDEO).getPathFromUri(Activity_TipLine_Report.this, (imageReturnedIntent.getData()));

                if (attachmentFilePath == null) {
                    try {
                        Toast.makeText(context, "Failed to select video", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // <---------------------================ THIS PART IS FOR check SIZE OF FILE MAX 8MB =========================----------------->
                        File file = new File(attachmentFilePath);
                        if (file.exists()) {
                            long fileSizeInBytes = file.length();
                            // Integer division by 1048576 (one MiB) truncates. A 9332326-byte file
                            // (about 8.9 MiB) counts as 8 and is accepted, while 9437184 bytes
                            // counts as 9 and is rejected.
                            long fileSizeInMB = fileSizeInBytes / 1048576;
                            if (fileSizeInMB <= 8) {
                                ivImageAttachment.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                Glide.with(context).load(attachmentFilePath)
                                        .placeholder(R.drawable.imageprogress)
                                        .fitCenter().into(ivImageAttachment);
                                ivImageAttachment.setVisibility(View.VISIBLE);
                                ivDetachImage.setVisibility(View.VISIBLE);
                                // Clearing mPhotoPath marks the attachment as a video for
                                // MultiPart.
                                mPhotoPath = null;
                            } else {
                                new AlertDialog.Builder(context)
                                        .setMessage("File size more than 8MB not supported")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        }).create().show();
                                // A rejected file is dropped from the upload, but the earlier
                                // preview and mPhotoPath stay as they were.
                                attachmentFilePath = null;
                            }
                        }
                    } catch (Exception e) {
                        try {
                            Log.e("Error", e.getMessage());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                break;

            // crop result
            case 6709:
                // Reached for the crop result. The preview is replaced only when Crop.getOutput
                // gives a URI.
                Uri uri = Crop.getOutput(imageReturnedIntent);
                if (uri != null) {
                    try {
                        Glide.with(context).load(uri)
                                .placeholder(R.drawable.imageprogress)
                                .fitCenter().into(ivImageAttachment);
                        ivImageAttachment.setVisibility(View.VISIBLE);
                        ivDetachImage.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        Log.e("Error", ex.getMessage());
                    }
                }
                // falls through to the cached photo cleanup

            // crop error
            case 404:

                // Deletes whatever file mPhotoPath names. Reached for a crop error and by
                // fall-through from the crop result.
                if (mPhotoPath != null) {
                    File f = new File(mPhotoPath);
                    if (f.exists()) f.delete();
                }
                break;
        }
    }

    /**
     * Static helper that loads a path or URL into an ImageView through Glide, with a landscape
     * placeholder and result-level disk caching. Both listener callbacks return false, so Glide
     * still applies the loaded image or its error drawable itself; on failure the view also gets a
     * grey border background.
     */
    public static void loadGridImage(ImageView gridViewImage, String imageUrl, boolean isLandScapeEnabled) {
        Timber.d("imageUrl: " + imageUrl);
        try {
            DrawableTypeRequest<String> builder = Glide.with(gridViewImage.getContext()).load(imageUrl);

            builder.placeholder(R.drawable.default_image_landscape)
                    .listener(new RequestListener<Object, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, Object model, Target<GlideDrawable> target, boolean isFirstResource) {
                            gridViewImage.setBackground(ContextCompat.getDrawable(gridViewImage.getContext(), R.drawable.image_border_gray));
                            e.printStackTrace();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, Object model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    }).diskCacheStrategy(DiskCacheStrategy.RESULT);

            // The error drawable is attached only for a non-empty path or URL.
            if (!TextUtils.isEmpty(imageUrl)) {
                builder.error(R.drawable.error);
            }

            builder.into(gridViewImage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private File createImageFile() throws IOException {
        // The name uses SystemClock.currentThreadTimeMillis, which is CPU time of the current
        // thread and not wall-clock time; any existing file with that name is deleted and an empty
        // one is created for the camera to fill.
        File mediaStorageDir= new File(getExternalCacheDir(), SystemClock.currentThreadTimeMillis() + "__tipLine.jpg");
        if(mediaStorageDir.exists()){
            mediaStorageDir.delete();
        }
        mediaStorageDir.createNewFile();
        // Setting mPhotoPath here is a side effect that the CAMERA result in onActivityResult
        // relies on.
        mPhotoPath = mediaStorageDir.getAbsolutePath();
        Log.i(getClass().getSimpleName(), "captured image path is :" + mPhotoPath);
        return mediaStorageDir;
    }


    /**
     * Shows the progress bar and starts the phone-list download with this activity as listener;
     * onGsonReceived hides the bar and fills the list.
     */
    private void retrieveFeed() {
        progressBar.setVisibility(View.VISIBLE);
        String feedUrl = Utils.buildFeedUrl(context, R.string.tipline_safe_category_feed);
        new DownloadOrRetreiveTask(context, "group_user_ist", null, "group_user_list", feedUrl, tipLines, TipLine.class, true, this).execute();
    }


    @Override
    public void onGsonReceived(Object object, int responseCode) {
        progressBar.setVisibility(View.GONE);
        // Only a 200 response with a parsed object fills the list; in every other case the list
        // keeps its layout visibility and only the progress bar is hidden.
        if (responseCode == 200 && object != null) {
            // The parsed TipLine object carries the phone entries, and each callback sets a new
            // layout manager and adapter.
            tipLines = ((TipLine) object).getPhones();
            tiplineEmergency.setVisibility(View.VISIBLE);
            tiplineEmergency.setLayoutManager(new LinearLayoutManager(this));
            tiplineEmergency.setAdapter(new TiplineEmergencyAdaptor(tipLines));
        }

    }

    /**
     * Lists emergency contacts by name and number; tapping a row opens the dialer with the number
     * normalized against the configured ISD prefix.
     */
    private class TiplineEmergencyAdaptor extends RecyclerView.Adapter<TiplineEmergencyAdaptor.ItemView> {


        private List<TiplineLanding.TipLine> phoneList;

        TiplineEmergencyAdaptor(List<TipLine> phoneList) {
            this.phoneList = phoneList;
        }

        @NonNull
        @Override
        public ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemView(LayoutInflater.from(context).inflate(R.layout.emergency_emergencydirectory_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemView holder, int position) {
            TipLine phone = phoneList.get(position);
            holder.tv_title.setText(phone.getName());
            holder.tv_dial_number.setText(phone.getPhone());
            holder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangle_border_role));
            holder.itemView.setOnClickListener(v -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        String phoneNumber =phone.getPhone();
                        // When an ISD prefix is configured, dashes, spaces and parentheses are
                        // stripped, and numbers shorter than 11 characters get the prefix.
                        // Example: "(555) 123-4567" becomes "5551234567", 10 characters, so it is
                        // prefixed. With no prefix configured the number is dialed as written.
                        String localeCode = configFeedParser.getParsedData().getIsd();
                        if( !TextUtils.isEmpty(localeCode)){
                            phoneNumber =phoneNumber.replace("-","");
                            phoneNumber =phoneNumber.replace(" ","");
                            phoneNumber =phoneNumber.replace("(","");
                            phoneNumber =phoneNumber.replace(")","");
                            if(phoneNumber.length()< 11){
                                phoneNumber =localeCode+phoneNumber;
                            }
                        }
                        // A number that already contains "tel:" is used as it is; otherwise the
                        // scheme is added.
                        intent.setData(Uri.parse(phoneNumber.contains("tel:") ? phoneNumber : "tel:" + phoneNumber));
                        // Request code 0 matches no branch in onActivityResult, so the dialer's
                        // return is ignored.
                        startActivityForResult(intent, 0);
                        // The analytics label is the contact name with spaces turned into
                        // underscores.
                        ApplicationController.sendTrackerEvent("Tipline", "Selected Tipline Emergency Number", phone.getName().replace(" ", "_"), 0);
                    }catch (Exception e){
                        // Any exception while building or starting the dial intent, for example
                        // when no dialer app exists, ends in this toast.
                        showToast("No call Feature in this device!");
                    }

            });

        }

        @Override
        public int getItemCount() {
            // A null list is shown as empty.
            return phoneList == null ? 0 : phoneList.size();
        }

        /**
         * Only replaces the list reference; the caller must notify the adapter for the rows to
         * refresh.
         */
        public void setItems(List<TiplineLanding.TipLine> phoneList) {
            this.phoneList = phoneList;
        }
        private class ItemView extends RecyclerView.ViewHolder {

            private final TextView tv_dial_number;
            private final TextView tv_title;

            private ItemView(View view) {
                super(view);
                tv_dial_number = view.findViewById(R.id.emergency_directory_row_tvNumber);
                tv_title = view.findViewById(R.id.emergency_directory_row_tvTitle);
            }
        }
    }


    /**
     * Records the pre-edit text and start offset, which afterTextChanged needs to place the cursor
     * after it rewrites the digits.
     */
    private class UsPhoneNumberFormatter implements TextWatcher {
        //This TextWatcher sub-class formats entered data
        // as a US phone number
        private boolean mFormatting; //this is a flag which prevents the
        //  stack(onTextChanged)
        private boolean clearFlag;
        private WeakReference<EditText> mWeakEditText;
        private String mLastBeforeText;
        private int mLastStartLocation;

        public UsPhoneNumberFormatter(WeakReference<EditText> weakEditText) {
            this.mWeakEditText = weakEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // clearFlag is raised when an edit removes text while the field holds exactly "1 ";
            // formatUsNumber then empties the field instead of leaving "1".
            if (after == 0 && s.toString().equals("1 ")) {
                clearFlag = true;
            }
            // The start offset and the old text are saved here because afterTextChanged only sees
            // the result of the edit.
            mLastStartLocation = start;
            mLastBeforeText = s.toString();
        }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
            // formatUsNumber rewrites the Editable, which fires this watcher again; mFormatting
            // makes those nested calls return at once.
            if (!mFormatting) {
                mFormatting = true;
        
        // These values are copied before formatting because the nested beforeTextChanged calls
        // fired by formatUsNumber overwrite mLastStartLocation and mLastBeforeText, and formatting
        // also changes s.
        int curPos = mLastStartLocation;
        String beforeValue = mLastBeforeText;
        String currentValue = s.toString();
        String formattedValue = formatUsNumber(s);
        if (currentValue.length() > beforeValue.length()) {
            // When text grew, the cursor goes to the formatted length minus the characters that
            // followed the edit point. Example: typing "4" at offset 9 of "(555) 123" gives "(555)
            // 123-4", and 11 - (9 - 9) = 11 puts the cursor at the end.
            int insertCount = formattedValue.length() - (beforeValue.length() -curPos);
            mWeakEditText.get().setSelection((insertCount<0?0:insertCount));
        } else {
            // On deletion the same offset rule applies, stepped back one place when it would land
            // after a separator. Example: deleting the last digit of "(555) 123-4" at offset 10
            // leaves "(555) 123-", which reformats to "(555) 123"; 9 - (10 - 10) = 9 follows a
            // digit, so the cursor stays at 9.
            int deletedCount = formattedValue.length() - (currentValue.length()-curPos);
            if (deletedCount>0 && !Character.isDigit(formattedValue.charAt(deletedCount-1))) {
                deletedCount--;
            }
            mWeakEditText.get().setSelection((deletedCount<0?0:deletedCount));
        }
        mFormatting = false;
    }
}


    /**
     * Strips non-digits from the Editable in place, then rewrites it in the form "(AAA) BBB-rest"
     * and returns the same text; the index advances only on digits, because each delete shifts the
     * next character into place.
     */
    private String formatUsNumber(Editable text) {
        StringBuilder formattedString = new StringBuilder();

        // Remove everything except digits
        int p = 0;
        while (p < text.length()) {
            char ch = text.charAt(p);
            if (!Character.isDigit(ch)) {
                text.delete(p, p + 1);
            } else {
                p++;
            }
        }
        String digitString = text.toString();

        // leave empty or too long numbers unformatted
        int len = digitString.length();
        // Empty input, more than 10 digits without a leading 1, or more than 11 digits are written
        // back as bare digits. Example: "123456789012" (12 digits) stays unformatted.
        if ((len == 0) || (len > 10 && !digitString.startsWith("1")) || len>11) {
            text.clear();
            text.append(digitString);
            return digitString;
        }
        if (digitString.equals("1") && clearFlag) {
            text.clear();
            clearFlag = false;
            return "";
        }

        // now format the number
        int start = 0;
        // Parentheses appear only after three digits and the dash only after six. Examples: "555"
        // stays "555", "5551" becomes "(555) 1", and "5551234567" becomes "(555) 123-4567".
        len = digitString.length() - start;
        if (len + start > 3) {
            formattedString.append("(" + digitString.substring(start, start + 3) + ") ");
            start += 3;
        }
        len = digitString.length() - start;
        if (len > 3) {
            formattedString.append(digitString.substring(start, start + 3) + "-");
            start += 3;
        }
        if (len > 0) {
            formattedString.append(digitString.substring(start));
        }

        // The Editable is replaced with the formatted text; this is the edit that re-enters
        // afterTextChanged under the mFormatting guard.
        text.clear();
        text.append(formattedString.toString());
        return formattedString.toString();
    }
}
}
