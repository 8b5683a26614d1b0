/*
 * Shows a swipeable full-screen pager of a group's photos or attachments and lets the user delete,
 * save or share the current one. onCreate reads the member, photo list, start position and
 * optional download URL from the launching intent, finishing early if any required value is
 * missing. The page-change listener keeps currentPhoto, the "n/total" counter and the delete
 * button in step with the pager, and the dialogs act on currentPhoto. Network deletes, downloads
 * and share lookups run in AsyncTasks; onDestroy cancels any still held in shareTask or
 * downloadTask.
 */
package com.mirivex.groupchat.ui.activities.photo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.Photos;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.security.FeedSecurity;
import com.mirivex.groupchat.ui.activities.video.VideoViewActivity;
import com.mirivex.groupchat.ui.custom.TouchImageView;
import com.mirivex.groupchat.ui.fragments.DeleteImageFragment;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.FileUtils;
import com.mirivex.groupchat.utilities.ImageAttachmentUtil;
import com.mirivex.groupchat.utilities.ImageUtils;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class PhotoViewPagerActivity extends BaseFrameActivity implements View.OnClickListener {
    /**
     * Both bars start visible and are toggled together by tapping a page's image.
     */
    private RelativeLayout layoutTopBar, layoutBottomBar;
    private String gid;
    private GroupMember groupMember;
    private ArrayList<Photos> photoList;
    /**
     * Target of a message delete; the intent value is used first, and the current photo's message
     * id fills it when it is empty.
     */
    private String msgId = null;
    private ImageView ivDelete;
    private MyPagerAdapter adapter;
    private ProgressBar progressBar;
    private GetPhotoPathTask shareTask;
    private DownloadTask downloadTask;
    private GroupDB db;
    private Photos currentPhoto = null;
    private TextView tvPhotoCount;
    /**
     * Passed to the delete dialog as "delete_msg"; a missing intent extra reads as false.
     */
    private boolean isDeleteEnabled = true;
    /**
     * When non-empty, this one URL drives every page: it decides image versus file display, what
     * Save downloads and what Share sends.
     */
    private String download_uri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupchat_photo_pager);

        progressBar = findViewById(R.id.progressBar);
        db = GroupDB.getInstance();
        Bundle extras = getIntent().getExtras();
        // The signed-in user id is shared static state; it is reloaded from the "key_uid"
        // preference when empty, and the screen closes if there is still none.
        if (TextUtils.isEmpty(Constants.GroupUID)) {
            Constants.GroupUID = DataManager.getInstance().getString("key_uid", null);
        }
        if (TextUtils.isEmpty(Constants.GroupUID)) {
            finish();
            return;
        }
        // keynote : if extras is null then finish this activity //

        if (extras != null) {
            groupMember = extras.getParcelable("key_group_members");
            photoList = extras.getParcelableArrayList("key_photo_list");

            // keynote : when groupmember or photolist is null or empty then finish this activity //

            if (groupMember == null || photoList == null || photoList.isEmpty()) {
                finish();
                return;
            }
            // A missing "position" extra reads as 0, so the pager opens on the first photo.
            isDeleteEnabled = extras.getBoolean("isDeleteEnabled");
            gid = groupMember.getGroupId();
            int position = extras.getInt("position");
            msgId = extras.getString("message_id", "");
            download_uri = extras.getString("download_url", "");
            currentPhoto = photoList.get(position);
            layoutTopBar = (RelativeLayout) findViewById(R.id.layout_topbar);
            layoutBottomBar = (RelativeLayout) findViewById(R.id.layout_bottombar);
            ivDelete = (ImageView) findViewById(R.id.iv_delete);
            ImageView ivleftarrow = (ImageView) findViewById(R.id.common_topbar_leftarrow);
            ImageView ivShare = (ImageView) findViewById(R.id.common_topbar_sharebutton);
            tvPhotoCount = (TextView) findViewById(R.id.tv_photo_count);

            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            adapter = new MyPagerAdapter();
            pager.setAdapter(adapter);

            // Each selection moves currentPhoto, updates the counter (index 2 of 5 shows "3/5")
            // and records the photo in the local database.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    currentPhoto = photoList.get(position);
                    tvPhotoCount.setText((position + 1) + "/" + photoList.size());
                    db.updatePhotos(currentPhoto.getGroupId(), currentPhoto.getPhotoId());
                    // Delete is hidden only when the photo belongs to another user and the
                    // member's role label is not exactly "Leader"; an owner or a leader sees it.
                    if (!Constants.GroupUID.equals(photoList.get(position).getUserId())
                            && !groupMember.getRoleLabel().equals("Leader")) {
                        ivDelete.setVisibility(View.GONE);
                    } else {
                        ivDelete.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Selecting the start page may not call onPageSelected (for example at index 0), so
            // the button and counter logic are repeated below for the initial page.
            pager.setCurrentItem(position);
            if (!Constants.GroupUID.equals(photoList.get(position).getUserId()) && !groupMember.getRoleLabel().equals("Leader")) {
                ivDelete.setVisibility(View.GONE);
            } else {
                ivDelete.setVisibility(View.VISIBLE);
            }
            ivDelete.setOnClickListener(this);
            ivleftarrow.setOnClickListener(this);
            ivShare.setOnClickListener(this);
            tvPhotoCount.setText((position + 1) + "/" + photoList.size());
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with interrupt lets the share lookup stop without its onPostExecute touching
        // this activity's views.
        if (shareTask != null && !shareTask.isCancelled()) {
            shareTask.cancel(true);
        }
        // A download still running is stopped with its dialog and wake lock, which its
        // onPostExecute would otherwise release on the destroyed window.
        if (downloadTask != null && downloadTask.cancel(true)) {
            downloadTask.progress.dismiss();
            if (downloadTask.mWakeLock.isHeld()) {
                downloadTask.mWakeLock.release();
            }
        }
    }

    private void showDeleteDialog() {
        // The keyboard is hidden first so it does not cover the bottom-sheet choices.
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // The dialog reports the tapped view id. Removing a photo sends its id; removing the
        // message sends an empty id, which DeletePhotoTask routes to the message delete. Cancel
        // does nothing here.
        DeleteImageFragment deleteImageFragment = DeleteImageFragment.getInstance(id -> {
            try {
                if (id == R.id.tv_remove_photo) {
                    // The spinner shown is the one in the most recently created page, and it is
                    // hidden again in DeletePhotoTask.onPostExecute.
                    adapter.showProgress();
                    new DeletePhotoTask().execute(currentPhoto.getPhotoId());
                } else if (id == R.id.tv_remove_message) {
                    adapter.showProgress();
                    if (TextUtils.isEmpty(msgId)) {
                        msgId = currentPhoto.getMessageId();
                    }
                    new DeletePhotoTask().execute("");
                } else if (id == R.id.tv_cancel) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        Bundle bundle = new Bundle();
        bundle.putBoolean("delete_msg", isDeleteEnabled);
        // Non-image attachments get the "Delete" label instead of the dialog's own text.
        if(!FileUtils.isFileImage(download_uri)) {
            bundle.putString("delete_btn_text", "Delete");
        }
        deleteImageFragment.setArguments(bundle);
        deleteImageFragment.show(getSupportFragmentManager(), "Popup");
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            if (id == R.id.iv_delete) {
                showDeleteDialog();
            } else if (id == R.id.common_topbar_leftarrow) {
                finish();

            } else if (id == R.id.common_topbar_sharebutton) {
                shareImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the DeletePhotoTask worker thread and returns the raw server response, which
     * onPostExecute parses as a Group.
     */
    private String deletePhotoRequest(String pid) {
        Map<String, String> data = new HashMap<>();
        data.put("gid", gid);
        data.put("uid", Constants.GroupUID);
        data.put("pid", pid);
        data.put("action", "delete");
        return NetworkUtils.getNetworkResponse(Constants.buildFeedUrl(this,
                R.string.group_photos_update_feed), NetworkUtils.getEntity(data));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1005 is the request code shareImage uses for storage access. On a grant the share dialog
        // is shown again, so the user picks Save or Share once more rather than the earlier choice
        // resuming.
        if (requestCode == 1005) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(PhotoViewPagerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                shareImage();
            }
        }
    }

    public void shareImage() {
        // Choices are matched by their label text below, so a label change must be made in both
        // places.
        final CharSequence[] items = {"Save to Gallery", "Share", "Cancel"};

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Share Photo");
        builder.setItems(items, (dialog, which) -> {
            if (items[which].equals("Save to Gallery")) {

                // The download URL wins over the photo's large image. If both are empty, Save does
                // nothing.
                if (!TextUtils.isEmpty(download_uri)) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        downloadTask = new DownloadTask(this);
                        downloadTask.execute(download_uri);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1005);
                    }
                } else if (!TextUtils.isEmpty(currentPhoto.getImage2x())) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        ImageUtils.saveImageToStorage(currentPhoto.getImage2x());
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1005);
                    }
                }
            } else if (items[which].equals("Share")) {
                // Only one share lookup runs at a time; the earlier one is cancelled before being
                // replaced.
                if (shareTask != null) {
                    shareTask.cancel(true);
                }
                shareTask = new GetPhotoPathTask();
                if (TextUtils.isEmpty(download_uri)) {
                    shareTask.execute(currentPhoto.getImage2x());
                } else {
                    shareTask.execute(download_uri);
                }

            } else if (items[which].equals("Cancel")) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Saves the file at a URL to a fixed folder on external storage while a progress dialog and a
     * partial wake lock are held. doInBackground returns null on success or cancellation,
     * otherwise an error text that onPostExecute shows.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {
        private final Context context;
        private PowerManager.WakeLock mWakeLock;
        private ProgressDialog progress;
        private File file;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            // The 5-minute timeout (5 * 60 * 1000 = 300,000 ms) bounds the lock; onPostExecute
            // releases it, or onDestroy when it cancels the task, since a cancelled AsyncTask
            // never reaches onPostExecute.
            mWakeLock.acquire(5 * 60 * 1000L /*5 minutes*/);
            progress = new ProgressDialog(context);
            progress.setMessage("Downloading...");
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setIndeterminate(true);
            progress.setProgress(0);
            progress.show();

            // The bar is driven by time, not bytes: 5 points every 200 ms reaches 100 after 20
            // steps, about 4 seconds, whatever the download's real length.
            final Thread t = new Thread() {
                @Override
                public void run() {
                    int jumpTime = 0;

                    while (jumpTime < 100) {
                        try {
                            sleep(200);
                            jumpTime += 5;
                            progress.setProgress(jumpTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            t.start();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // mkdirs result is ignored; an existing folder or a failure both fall through to
                // createNewFile, whose exception becomes the returned error text.
                File teamreachDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Teamreach");
                teamreachDirectory.mkdirs();

                // The name is the app label, an underscore and the thread's millisecond clock. mp4
                // and mov are both saved as .mp4, png and jpg as .png, pdf and txt keep their
                // extension, and any other type gets no extension.
                if (FileUtils.getFileExtension(download_uri).equalsIgnoreCase("mp4") || FileUtils.getFileExtension(download_uri).equalsIgnoreCase("mov")) {
                    file = new File(Environment.getExternalStorageDirectory() + File.separator + "Teamreach" + File.separator + context.getResources().getString(R.string.app_label) + "_" + SystemClock.currentThreadTimeMillis()
                            + ".mp4");
                    file.createNewFile();
                    output = new FileOutputStream(file);

                } else if (FileUtils.getFileExtension(download_uri).equalsIgnoreCase("pdf")) {
                    file = new File(Environment.getExternalStorageDirectory() + File.separator + "Teamreach" + File.separator + context.getResources().getString(R.string.app_label) + "_" + SystemClock.currentThreadTimeMillis() + ".pdf");
                    file.createNewFile();
                    output = new FileOutputStream(file);
                } else if (FileUtils.getFileExtension(download_uri).equalsIgnoreCase("png") || FileUtils.getFileExtension(download_uri).equalsIgnoreCase("jpg")) {
                    file = new File(Environment.getExternalStorageDirectory() + File.separator + "Teamreach" + File.separator + context.getResources().getString(R.string.app_label) + "_" + SystemClock.currentThreadTimeMillis() + ".png");
                    file.createNewFile();
                    output = new FileOutputStream(file);
                } else if (FileUtils.getFileExtension(download_uri).equalsIgnoreCase("txt")) {
                    file = new File(Environment.getExternalStorageDirectory() + File.separator + "Teamreach" + File.separator + context.getResources().getString(R.string.app_label) + "_" + SystemClock.currentThreadTimeMillis() + ".txt");
                    file.createNewFile();
                    output = new FileOutputStream(file);
                } else {
                    file = new File(Environment.getExternalStorageDirectory() + File.separator + "Teamreach" + File.separator + context.getResources().getString(R.string.app_label) + "_" + SystemClock.currentThreadTimeMillis());
                    file.createNewFile();
                    output = new FileOutputStream(file);
                }

                // Copies in 4 KB chunks. total is a long, so total * 100 cannot overflow before
                // the division; 1,024 of 4,096 bytes gives 25.
                byte[] data = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) { // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                return e.toString();
            } finally {
                // Streams are closed whether the copy succeeded, failed or was cancelled; close
                // errors are ignored so the connection still disconnects.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after a completed or failed download; the lock taken in
            // onPreExecute is released here.
            mWakeLock.release();
            if (result != null)
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();

            // The saved file is scanned, even after a failed download, so the media store picks it
            // up.
            if (file != null) MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, (path, uri) -> {
                Timber.i("Scanned " + path + ":");
                Timber.i("-> uri=%s", uri);

            });
            progress.dismiss();
        }

    }

    /**
     * Turns the given image or file URL into a content Uri off the main thread and offers it to
     * the system share sheet. Failures of the lookup become a null Uri and are only logged.
     */
    class GetPhotoPathTask extends AsyncTask<String, Void, Uri> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Uri doInBackground(String... params) {
            try {
                // The true flag is passed through to ImageAttachmentUtil unchanged.
                return ImageAttachmentUtil.getUri(params[0], true);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Uri uri) {
            super.onPostExecute(uri);
            progressBar.setVisibility(View.GONE);
            if (uri != null) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The MIME type comes from the content resolver for that Uri, and the read/write
                // grants let the receiving app open it.
                shareIntent.setType(getContentResolver().getType(uri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    startActivity(shareIntent);
                } catch (ActivityNotFoundException ex) {
                    Timber.d("Share failed : %s", ex.getMessage());
                }
            } else {
                Timber.d("Share failed");
            }
        }
    }

    /**
     * Deletes either one photo (non-empty id) or the whole message (empty id) on a worker thread,
     * then reports the server result and closes the screen on success.
     */
    class DeletePhotoTask extends AsyncTask<String, Void, String> {
        /**
         * Kept so onPostExecute can pass the same id to the local database delete; it is empty for
         * a message delete.
         */
        private String photoId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            photoId = params[0];
            if (TextUtils.isEmpty(photoId)) {
                return deleteMessageRequest();
            } else {
                return deletePhotoRequest(photoId);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Gson returns null for a null response, which falls to the "Unable to delete"
                // toast. A response that is not valid JSON throws, is printed, and leaves the
                // spinner showing.
                Group group = new Gson().fromJson(result, Group.class);
                if (group != null) {
                    // rc 0 is success. The shared isPhotoUpdate flag is set, the rows are removed
                    // locally, and the viewer closes. Any other rc shows the server's message
                    // text.
                    if (group.getRc() == 0) {
                        Toast.makeText(getApplicationContext(), "Photo Deleted!", Toast.LENGTH_SHORT).show();
                        Constants.isPhotoUpdate = true;
                        db.deletePhotosFromMessage(photoId, groupMember.getGroupId());
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), group.getRm(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Unable to delete message.", Toast.LENGTH_SHORT).show();
                }
                adapter.hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Message delete sends the group, the user, type "1", msgId and a fresh security token.
         */
        private String deleteMessageRequest() {
            Map<String, String> data = new HashMap<>();
            data.put("gid", groupMember.getGroupId());
            data.put("uid", Constants.GroupUID);
            data.put("t", "1");
            data.put("id", msgId);
            data.put("token", FeedSecurity.getToken());
            return NetworkUtils.getNetworkResponse(Constants.buildFeedUrl(PhotoViewPagerActivity.this, R.string.group_messages_events_delete), NetworkUtils.getEntity(data));
        }
    }

    // Adapter Class
    private class MyPagerAdapter extends PagerAdapter {
        /**
         * Holds only the spinner of the last page instantiateItem created, since each call
         * overwrites it. Until a page exists it is null, and show/hide then do nothing.
         */
        private ProgressBar progressBar;

        @Override
        public int getCount() {
            // A null or empty list gives 0 pages; onCreate finishes before that can reach the
            // pager.
            int count = 0;
            if (photoList != null && !photoList.isEmpty()) {
                count = photoList.size();
            }
            return count;
        }

        @Override
        public int getItemPosition(Object object) {
            // The default keeps existing pages, so notifyDataSetChanged would not rebuild them
            // after the list changes.
            return super.getItemPosition(object);
        }

        public void showProgress() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        public void hideProgress() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout view = (RelativeLayout) inflater.inflate(
                    R.layout.groupchat_photo_viewpager_item, null, false);
            TouchImageView imageView = (TouchImageView) view.findViewById(R.id.iv_photo);
            boolean isImage = true;
            // An empty download URL means every page is treated as an image.
            if (!TextUtils.isEmpty(download_uri)) {
                isImage = FileUtils.isFileImage(download_uri);
            }
            progressBar = (ProgressBar) view.findViewById(R.id.delete_progress_bar);

            Photos photos = photoList.get(position);

            container.addView(view);

            // The large image is preferred, then the normal one. A photo with neither keeps the
            // layout's own drawable. The placeholder is the landscape default for images and a
            // gray box for files.
            if (photoList.get(position) != null) {
                db.updatePhotos(photos.getGroupId(), photos.getPhotoId());
                if (photos.getImage2x() != null && !photos.getImage2x().isEmpty()) {
                    ImageUtils.displayImage(imageView, photos.getImage2x(),
                            (int) ApplicationController.screenWidth, (int) ApplicationController.screenHeight, isImage ? R.drawable.default_image_landscape : R.drawable.rectangle_btn_gray);
                } else if (photos.getImage() != null && !photos.getImage().isEmpty()) {
                    ImageUtils.displayImage(imageView, photos.getImage(),
                            (int) ApplicationController.screenWidth, (int) ApplicationController.screenHeight, isImage ? R.drawable.default_image_landscape : R.drawable.rectangle_btn_gray);
                }
            }

            ImageView imageViewPlay = (ImageView) view.findViewById(R.id.iv_play_video);
            TextView tvOpenFile = (TextView) view.findViewById(R.id.tv_open_file);
            imageViewPlay.setVisibility(View.GONE);
            tvOpenFile.setVisibility(View.GONE);
            // Video Play.
            if (!isImage) {
                imageView.setImageResource(R.drawable.rectangle_btn_gray);
                imageViewPlay.setVisibility(View.VISIBLE);
                if (FileUtils.getFileExtension(download_uri).equalsIgnoreCase("mp4") || FileUtils.getFileExtension(download_uri).equalsIgnoreCase("mov")) {
                    imageViewPlay.setImageResource(R.drawable.videoplay);
                } else {
                    imageViewPlay.setImageResource(R.drawable.ic_file_default);
                    tvOpenFile.setVisibility(View.VISIBLE);
                }
                imageViewPlay.setOnClickListener(v -> {
                    // mp4 and mov play in the in-app player only above API 21 (LOLLIPOP). Other
                    // files, and videos on older versions, go to any app that can view the URL.
                    if ((FileUtils.getFileExtension(download_uri).equalsIgnoreCase("mp4") || FileUtils.getFileExtension(download_uri).equalsIgnoreCase("mov")) && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent(context, VideoViewActivity.class);
                        intent.putExtra("videourl", download_uri);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setData(Uri.parse(download_uri));
                        // The viewer intent is started only when an app can show the file;
                        // otherwise PDFs get a toast and other types do nothing.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else if (FileUtils.getFileExtension(download_uri).equalsIgnoreCase("pdf")) {
                            Toast.makeText(context, "No PDF viewer found. Please install a PDF viewer.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            // Tapping the image flips each bar's own visibility, so the two bars stay in step only
            // because they start in the same state.
            imageView.setOnClickListener(v -> {
                layoutTopBar.setVisibility(layoutTopBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                layoutBottomBar.setVisibility(layoutBottomBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            });
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so it can be removed directly.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by identity because instantiateItem returns the inflated view
            // itself as the key.
            return view == object;
        }
    }
}
