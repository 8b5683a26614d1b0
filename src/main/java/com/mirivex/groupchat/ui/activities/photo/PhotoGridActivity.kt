/*
 * Shows a two-tab library screen (photos, files) whose pager and radio buttons stay in step, and
 * uploads new content to the group chosen by the launching intent. A photo is taken with the
 * camera into a temp file and sent by PhotoUploader; the reply returns through onPhotoUpload,
 * which updates unread counts, refreshes the photos tab and deletes the temp file. A document is
 * copied into app storage and checked against a size limit. A video is compressed into the cache.
 * Both then go through createAttachmentMessage, whose callback refreshes the files tab. The fields
 * mCurrentPhotoPath, mCurrentFilePath, mimeType and fileName carry state from picker results to
 * the upload calls and are cleared once the server replies.
 */
package com.mirivex.groupchat.ui.activities.photo

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.RadioButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.compressor.VideoCompress
import com.google.gson.Gson
import com.mp4compressor.FillMode
import com.mp4compressor.VideoFormatMimeType
import com.mp4compressor.composer.Mp4Composer
import com.mp4compressor.filter.GlFilter
import com.mp4compressor.filter.GlFilterGroup
import com.mirivex.groupchat.fileupload.PhotoUploader
import com.mirivex.groupchat.listeners.OnPhotoUploadListener
import com.mirivex.groupchat.mvp.DataManager
import com.mirivex.groupchat.mvp.data.CreateMessageResponse
import com.mirivex.groupchat.mvp.data.Group
import com.mirivex.groupchat.mvp.data.GroupMember
import com.mirivex.groupchat.mvp.database.GroupDB
import com.mirivex.groupchat.security.FeedSecurity
import com.mirivex.groupchat.ui.activities.photo.fragments.FilesTabFragment
import com.mirivex.groupchat.ui.activities.photo.fragments.PhotosTabFragment
import com.mirivex.groupchat.ui.activities.video.VideoUploaderActivity
import com.mirivex.groupchat.utilities.Constants
import com.mirivex.groupchat.utilities.FileUtils
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity
import com.talredex.Mirivex.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import timber.log.Timber

class PhotoGridActivity : BaseFrameActivity(), View.OnClickListener,
    OnPhotoUploadListener {
    /**
     * Holds the tabs in the order they were added. Index 0 is photos and index 1 is files, and
     * page switching and the getFragment calls depend on that order.
     */
    private lateinit var adapter: TabAdapter
    /**
     * Absolute path of the camera output file. initCamera sets it, the request-2 result reads it,
     * and onPhotoUpload deletes that file and nulls the field. onPhotoUpload uses !!, so the field
     * must still be set when the upload reply arrives.
     */
    private var mCurrentPhotoPath: String? = null
    /**
     * Read from the "key_group_members" extra. Several paths dereference it with !!, so the screen
     * needs that extra to upload anything.
     */
    private var groupMember: GroupMember? = null

    private lateinit var viewPager: ViewPager
    private lateinit var radioPhotos: RadioButton
    private lateinit var radioFiles: RadioButton
    /**
     * Set only by writeFile and passed to the uploader in createAttachmentMessage. The video paths
     * do not set it, so a video upload carries the last value written, or the empty initial value.
     */
    private var mimeType: String = ""
    /**
     * Display name of the picked document. writeFile replaces a blank name with a generated
     * timestamp name.
     */
    private var fileName: String? = ""
    /**
     * Local file that createAttachmentMessage attaches. It is set by writeFile or by a compression
     * success callback, and reset to null after the server replies.
     */
    private var mCurrentFilePath: String? = ""
    /**
     * Result code for VideoUploaderActivity. The other codes used here are 2 (camera photo), 6
     * (document picker), 0 (image picker) and 1005 (permission request).
     */
    private val REQUEST_VIDEO = 102
    /**
     * A filter group wrapping one default filter, handed to Mp4Composer for every video transcode.
     */
    private val glFilter: GlFilter = GlFilterGroup(GlFilter())
    private var mp4Composer: Mp4Composer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finds the views that the later steps and listeners use.
        setContentPane(R.layout.groupchat_photo_list)
        viewPager = findViewById(R.id.photo_files_viewpager)
        radioPhotos = findViewById(R.id.radio_photos)
        radioFiles = findViewById(R.id.radio_files)

        val bundle = intent.extras
        bundle?.let {
            groupMember = it.getParcelable("key_group_members")
        }
        radioPhotos.setOnClickListener(this)
        radioFiles.setOnClickListener(this)
        // The order matters: photos is added first (page 0) and files second (page 1). onClick,
        // onPageSelected, onForwardButtonPressed and both getFragment calls assume this.
        adapter = TabAdapter(supportFragmentManager)
        adapter.addFragment(PhotosTabFragment(), "PHOTOS")
        adapter.addFragment(FilesTabFragment(), "FILES")
        viewPager.adapter = adapter
        viewPager.currentItem = 0
        // Only onPageSelected does work. It checks the radio button that matches a swiped-to page,
        // mirroring what onClick does for taps.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    radioPhotos.isChecked = true
                } else {
                    radioFiles.isChecked = true
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })

        // Reuses the base activity's forward button as a visible "+" add button. Its taps arrive
        // in onForwardButtonPressed.
        forwardButton?.let {
            it.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.plussymbol))
            it.visibility = View.VISIBLE
        }
        setActivityTitle("Library")
    }

    override fun onClick(v: View) {
        if (v.id == R.id.radio_photos) {
            viewPager.currentItem = 0
        } else if (v.id == R.id.radio_files) {
            viewPager.currentItem = 1
        }
    }

    /**
     * Callback for the camera-photo PhotoUploader. The response is parsed as a Group, and rc 0
     * means success. Any other rc shows the server message rm, and a null parse shows a generic
     * error.
     */
    override fun onPhotoUpload(response: String) {
        val group = Gson().fromJson(response, Group::class.java)
        if (group != null) {
            if (group.rc == 0) {
                Constants.isMessageUpdate = true
                Constants.isPhotoUpload = true
                groupMember!!.let {
                    // The new unread count is the stored count plus one, e.g. 4 in the database
                    // becomes 5. It is written to both the member object and the database.
                    val count = GroupDB.getUnreadCount(it.groupId, 0, false) + 1
                    it.unreadCount = count
                    GroupDB.incrementUnreadCount(it.groupId, count, false)
                    // isPhotoApproved == 1 means the photo is live now. Any other value means it
                    // waits for approval, and only the toast text differs.
                    if (group.isPhotoApproved == 1) {
                        Toast.makeText(context, "Photo added successfully.", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        Toast.makeText(
                            context, "Thanks! Your photo has been submitted for approval.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }
                // Tells the photos tab (page 0) to refresh through its own OnPhotoUploadListener.
                val frag = adapter.getFragment(0)
                if (frag is OnPhotoUploadListener) {
                    frag.onPhotoUpload("Success")
                }
            } else {
                Toast.makeText(context, group.rm, Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "Unable to add photo.", Toast.LENGTH_SHORT).show()
        }
        // Runs for every outcome, including failures, so the camera temp file never outlives one
        // upload attempt.
        val file = File(mCurrentPhotoPath!!)
        if (file.exists()) {
            file.delete()
        }
        mCurrentPhotoPath = null
    }

    override fun onForwardButtonPressed(v: View) {
        super.onForwardButtonPressed(v)
        // Page 0 opens the photo dialog; any other page opens the file and video options.
        if (viewPager.currentItem == 0) {
            selectImage()
        } else {
            showFileOptions()
        }
    }

    override fun onBackPressed() {
        // Updates the stored photos before exitActivity returns the member to the caller.
        GroupDB.getInstance().updateAllPhotos()
        exitActivity()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored, so no branch below runs for them.
        if (resultCode != RESULT_OK) {
            return
        }
        // Document picker result. The content is copied first because the size check needs the
        // copied file. The limit comes from "key_post_max_size" (default 8). For example, a copy
        // that measures 12 against a limit of 8 shows an alert and deletes the copy, while 5 is
        // uploaded.
        if (requestCode == 6) {
            fileName = FileUtils.getFileName(this@PhotoGridActivity.context, data!!.data)
            val sizeMb = writeFile(data.data)
            if (sizeMb > DataManager.getInstance().getInt("key_post_max_size", 8)) {
                showAlert("Files larger than ${DataManager.getInstance().getInt("key_post_max_size", 8)}MB are not supported")
                if (!TextUtils.isEmpty(mCurrentFilePath)) {
                    val file = File(mCurrentFilePath!!)
                    if (file.exists()) {
                        file.delete()
                    }
                }
            } else {
                createAttachmentMessage()
            }
        } else if (requestCode == REQUEST_VIDEO) {
            // Video result from VideoUploaderActivity. The returned URI is transcoded into the
            // cache and then attached.
            val fileUri = data!!.data
            try {
                if (fileUri != null) {
                    // Output path in the external cache dir, built as "VID_" plus a
                    // yyyyMMdd_HHmmss timestamp plus ".mp4".
                    val destPath =
                        "${this.context.externalCacheDir}" + File.separator + "VID_" + SimpleDateFormat(
                            "yyyyMMdd_HHmmss",
                            Locale.US
                        ).format(
                            Date()
                        ) + ".mp4"
                    // Non-cancelable horizontal progress bar. A null number format hides the "x/y"
                    // text so only the bar and percent show.
                    val dialog = ProgressDialog(this.context)
                    dialog.setMessage("Compressing file ...")
                    dialog.isIndeterminate = false
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                    dialog.setProgressNumberFormat(null)
                    dialog.setCancelable(false)
                    dialog.show()

                    // API 21 and up transcodes with Mp4Composer to AVC, fitting a 360x640 frame
                    // and preserving aspect ratio. Older versions use compressFile instead.
                    if (Build.VERSION.SDK_INT >= 21) {
                        mp4Composer = null

                        mp4Composer = Mp4Composer(fileUri.toString(), destPath)
                            .size(360, 640)
                            .fillMode(FillMode.PRESERVE_ASPECT_FIT)
                            .videoFormatMimeType(VideoFormatMimeType.AVC)
                            .filter(glFilter)
                            .listener(object : Mp4Composer.Listener {
                                // progress is a fraction scaled to percent, e.g. 0.37 becomes 37.
                                // The dialog update is posted with runOnUiThread.
                                override fun onProgress(progress: Double) {
                                    Timber.d("onProgress = %s", progress)
                                    context.runOnUiThread {
                                        dialog.progress = (progress * 100).toInt()
                                    }
                                }

                                // On completion, the compressed output becomes mCurrentFilePath,
                                // and the upload starts on the UI thread.
                                override fun onCompleted() {
                                    Timber.d("onCompleted()")
                                    context.runOnUiThread {
                                        dialog.progress = 100
                                        mCurrentFilePath = destPath
                                        createAttachmentMessage()
                                    }

                                    dialog.dismiss()
                                }

                                // Cancel and failure only close the dialog: nothing is uploaded
                                // and mCurrentFilePath is left unchanged.
                                override fun onCanceled() {
                                    dialog.dismiss()
                                }

                                override fun onFailed(exception: Exception) {
                                    Timber.e("onFailed() %s", exception.message)
                                    dialog.dismiss()
                                }
                            })
                            .start()
                    } else {
                        compressFile(fileUri.toString())
                    }
                } else {
                    showToast("Cannot upload selected video")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else if (requestCode == 2) {
            if (mCurrentPhotoPath != null) {
                try {
                    val photoUrl = Constants.buildFeedUrl(
                        this@PhotoGridActivity.context,
                        R.string.group_photos_create_feed
                    )
                    // Form fields for the photo feed: instance name, user id, group id, the
                    // "Photo" field and a security token.
                    val params = HashMap<String, String>()
                    params["i"] = resources.getString(R.string.instanceName)
                    params["uid"] = Constants.GroupUID
                    params["gid"] = groupMember!!.groupId
                    params["Photo"] = "image"
                    params["token"] = FeedSecurity.getToken()

                    // This activity is the listener, so the server reply comes back through
                    // onPhotoUpload.
                    val photoUploader = PhotoUploader(
                        this@PhotoGridActivity,
                        this,
                        1,
                        photoUrl,
                        params,
                        mCurrentPhotoPath,
                        null,
                        "0"
                    )

                    photoUploader.execute()
                } catch (e: Exception) {
                    Timber.e(e.message)
                }
            }
        }
    }

    /**
     * Fallback compressor for versions below 21. It returns early when no file exists at filePath.
     * Otherwise VideoCompress writes a timestamped mp4 into the cache, and on success that file is
     * attached.
     */
    private fun compressFile(filePath: String) {
        val destPath =
            "${this.externalCacheDir}" + File.separator + "VID_" + SimpleDateFormat(
                "yyyyMMdd_HHmmss",
                Locale.US
            ).format(
                Date()
            ) + ".mp4"

        val file = File(filePath)
        if (!file.exists()) {
            Log.e(javaClass.simpleName, "File not found!")
            return
        }

        // The size value from FileUtils.getFileSize is passed to compressVideoAuto.
        val size = FileUtils.getFileSize(file.length())
        VideoCompress.compressVideoAuto(
            size, filePath, destPath,
            object : VideoCompress.CompressListener {
                // Created in onStart. The other callbacks wrap their dialog access in try, because
                // reading a lateinit property before it is assigned throws.
                lateinit var dialog: ProgressDialog

                override fun onStart() {
                    dialog = ProgressDialog(this@PhotoGridActivity.context)
                    dialog.setMessage("Compressing file ...")
                    dialog.isIndeterminate = false
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                    dialog.setProgressNumberFormat(null)
                    dialog.setCancelable(false)
                    dialog.show()
                }

                override fun onSuccess() {
                    Log.v(
                        javaClass.simpleName,
                        "Compress Success!\nEnd at: ${SimpleDateFormat(
                            "HH:mm:ss",
                            Locale.US
                        ).format(
                            Date()
                        )}"
                    );
                    try {
                        dialog.dismiss()
                        // The compressed file must be recorded before createAttachmentMessage,
                        // which reads mCurrentFilePath.
                        mCurrentFilePath = destPath
                        createAttachmentMessage()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }

                // On failure the dialog is closed, nothing is uploaded, and mCurrentFilePath is
                // left unchanged.
                override fun onFail() {
                    Log.v(javaClass.simpleName, "Compress Failed!")
                    try {
                        dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }

                // The percent is truncated for the bar, e.g. 42.8 becomes 42.
                override fun onProgress(percent: Float) {
                    Log.v(javaClass.simpleName, "${percent}%")
                    try {
                        dialog.progress = percent.toInt()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    /**
     * Returns RESULT_OK with the member and "key_fragment" 0 to the caller, then finishes.
     */
    private fun exitActivity() {
        val data = Intent()
        data.putExtra("key_group_members", groupMember)
        data.putExtra("key_fragment", 0)
        data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        setResult(RESULT_OK, data)
        finish()
    }

    /**
     * method to display an alert dialog with options for adding a photo
     */
    private fun selectImage() {
        try {
            // Choices are matched by their label text below, so renaming a label means changing
            // the matching comparison too.
            val items = arrayOf<CharSequence>("Take Photo", "Choose from Library", "Cancel")
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Add Photo")
            builder.setItems(
                items
            ) { dialog, item ->
                if (items[item] == "Take Photo") {
                    initCamera()
                } else if (items[item] == "Choose from Library") {
                    // The library picker needs READ_EXTERNAL_STORAGE. Without it, a permission
                    // request goes out, and onRequestPermissionsResult opens the same picker once
                    // the permission is granted.
                    if (isPermissionGranted()) {
                        val intent =
                            Intent(this@PhotoGridActivity, MultipleImagePickerActivity::class.java)
                        intent.putExtra(Constants.KEY_UPLOAD, true)
                        intent.putExtra("key_group_members", groupMember)
                        intent.putExtra("fromPhotoGrid", true)
                        // Request code 0 has no branch in onActivityResult, so this picker's
                        // result is not handled here.
                        startActivityForResult(intent, 0)
                    } else {
                        takePermission()
                    }
                } else if (items[item] == "Cancel") {
                    dialog.dismiss()
                }
            }
            builder.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * method to display an alert dialog with options for uploading a video or file
     */
    private fun showFileOptions() {
        try {
            // Choices are matched by index in the when below, so reordering this array changes
            // which action each label triggers.
            val items = arrayOf<CharSequence>(
                "Capture Video from Camera",
                "Upload Video from Library",
                "Upload a File",
                "Cancel"
            )
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Upload File Options")
            builder.setItems(
                items
            ) { dialog, item ->
                when (item) {
                    // Camera capture (602) and library pick (601) both go to VideoUploaderActivity
                    // and return through REQUEST_VIDEO.
                    0 -> {
                        val intent =
                            Intent(this@PhotoGridActivity, VideoUploaderActivity::class.java)
                        intent.putExtra("key_group_members", groupMember)
                        intent.putExtra("REQUEST", 602)
                        startActivityForResult(intent, REQUEST_VIDEO)
                    }
                    1 -> {
                        val intent =
                            Intent(this@PhotoGridActivity, VideoUploaderActivity::class.java)
                        intent.putExtra("key_group_members", groupMember)
                        intent.putExtra("REQUEST", 601)
                        startActivityForResult(intent, REQUEST_VIDEO)


                    }

                    2 -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // Assigns the picker intent to the activity's own intent property.
                            // Later reads of intent in this activity return this picker intent,
                            // not the launching one.
                            this@PhotoGridActivity.intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                            this@PhotoGridActivity.intent.type = "*/*"
                            val mimeTypes = arrayOf("video/*", "text/plain", "image/*", "application/*")
                            this@PhotoGridActivity.intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                        } else {
                            this@PhotoGridActivity.intent = Intent(Intent.ACTION_GET_CONTENT)
                            this@PhotoGridActivity.intent.type = "application/*"
                        }
                        this@PhotoGridActivity.intent.addCategory(Intent.CATEGORY_OPENABLE)
                        // Read and write URI grants let writeFile open the returned content.
                        this@PhotoGridActivity.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        this@PhotoGridActivity.intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        startActivityForResult(this@PhotoGridActivity.intent, 6)
                    }

                    3 -> dialog.dismiss()
                }
            }
            builder.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * open camera for taking picture
     */
    private fun initCamera() {
        // Does nothing when no camera app can handle the capture intent.
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (cameraIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                // The path is stored before the camera starts, because the camera result (code 2)
                // only signals success and gets the image from this file.
                photoFile = Constants.createImageFile(this)
                if (photoFile != null) {
                    mCurrentPhotoPath = photoFile.absolutePath
                }
            } catch (e: IOException) {
                Timber.e(e)
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera writes the full image to the URI from FileUtils.getFileUri. If no
                // file could be created, the camera is not launched.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(applicationContext, photoFile))
                startActivityForResult(cameraIntent, 2);
            }
        }
    }


    /**
     * to check the app has permission to read external storage
     *
     * @return whether the app has permission to read external storage
     */
    private fun isPermissionGranted(): Boolean {
        // Only the READ_EXTERNAL_STORAGE grant is checked.
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * take permission to read external storage
     */
    private fun takePermission() {
        // Code 1005 is the one onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(
            this, arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE
            ), 1005
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grant array, such as from an interrupted request, is ignored. On a grant, the
        // picker opens with the same extras that selectImage uses.
        if (requestCode == 1005 && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val intent = Intent(this@PhotoGridActivity, MultipleImagePickerActivity::class.java)
                    intent.putExtra(Constants.KEY_UPLOAD, true)
                    intent.putExtra("key_group_members", groupMember)
                    intent.putExtra("fromPhotoGrid", true)
                    startActivityForResult(intent, 0)
                }
            }
        }
    }


    /**
     * upload the selected file to the server as a message attachment
     */
    private fun createAttachmentMessage() {
        // Sends mCurrentFilePath as a message attachment with the current mimeType. Both the file
        // path and groupMember must be set before calling. The reply is handled in the lambda
        // below.
        val params = HashMap<String, String>()
        params["i"] = this.resources.getString(R.string.instanceName)
        params["uid"] = Constants.GroupUID
        params["gid"] = groupMember!!.groupId
        params["iso"] = "0"
        // Sends the device's default time zone id.
        params["tz"] = TimeZone.getDefault().id
        params["ms"] = ""
        params["idm"] = "0"
        params["loca"] = ""
        params["addr"] = ""
        params["imp"] = "0"
        params["mat"] = "file"
        params["att"] = "image"
        params["phcount"] = "image"
        params["st"] = ""
        params["msid"] = "0"
        params["islph"] = "0"
        params["token"] = FeedSecurity.getToken()
        params["attthumbnail"] = ""
        val url = Constants.buildFeedUrl(applicationContext, R.string.group_messages_create_feed)
        Timber.d("Uploading file: $url")
        // Inline reply handler. The response is parsed as CreateMessageResponse, and rc 0 is
        // success.
        val uploader = PhotoUploader(context, { response ->
            try {
                val result = Gson().fromJson(response, CreateMessageResponse::class.java)
                if (result != null) {
                    if (result.rc == 0) {
                        run {
                            val dataManager = DataManager.getInstance()
                            // Increments the stored count of sent messages, e.g. 3 becomes 4.
                            dataManager.setInt("key_messages_sent", dataManager.getInt("key_messages_sent", 0) + 1)
                        }
                        groupMember!!.let {
                            // Unlike onPhotoUpload, this adds one to the in-memory count rather
                            // than reading the database, e.g. 2 becomes 3, and writes the result
                            // back.
                            val count = it.unreadCount+1
                            it.unreadCount = count
                            GroupDB.incrementUnreadCount(it.groupId, count, false)
                            // Tells the files tab (page 1) to refresh.
                            val frag = adapter.getFragment(1)
                            if(frag is OnPhotoUploadListener){
                                frag.onPhotoUpload("Success")
                            }

                        }
                    } else if (result.rc == 1) {
                        showAlert(result.rm)
                    } else {
                        Toast.makeText(
                            context, result.rm,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        context,
                        "Unable to send new message. Please try after sometime.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Cleared after every reply, including parse errors. The copied or compressed file
            // itself is not deleted here.
            mCurrentFilePath = null
        }, 5, url, params, mCurrentFilePath, mimeType, "0")
        uploader.execute()
    }

    /**
     * Copies the picked content into app-specific external Downloads storage and records its path
     * and MIME type. It returns the size from FileUtils.getFileSize. Any exception is swallowed
     * and the result stays 0.0.
     */
    private fun writeFile(fileUri: Uri?): Double {
        if (fileUri != null) {
            // getType can return null; calling toString on a null value in Kotlin yields the text
            // "null".
            mimeType = this@PhotoGridActivity.contentResolver.getType(fileUri).toString()
        }
        var fileSize = 0.0
        val buffer = ByteArray(1024)
        try {
            // A blank name becomes "file_" plus a yyyyMMdd_HHmmss timestamp.
            if (TextUtils.isEmpty(fileName)) {
                fileName = "file_" + SimpleDateFormat(
                    "yyyyMMdd_HHmmss",
                    Locale.ENGLISH
                ).format(Date())
            }
            var directory: File? = this@PhotoGridActivity.getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS
            )
            if (directory != null) {
                if (!directory.exists()) {
                    directory.mkdir()
                }
            } else {
                directory = this@PhotoGridActivity.getExternalFilesDir(
                    Environment.DIRECTORY_DOWNLOADS
                )
            }
            // Only the last path part of fileName is kept, e.g. "a/b/report.pdf" becomes
            // "report.pdf". The canonical check then rejects names like ".." that resolve outside
            // the directory. That throws, is caught, and the method returns 0.0.
            val file = File(directory, File(fileName!!).name)
            if (directory != null && !file.canonicalPath.startsWith(directory.canonicalPath + File.separator)) {
                throw IOException("Invalid file name")
            }
            // An existing file with the same name is reused, and FileOutputStream truncates it
            // before the copy.
            if (!file.exists()) {
                file.createNewFile()
            }
            val inputStream: InputStream? = if (fileUri != null) {
                this@PhotoGridActivity.contentResolver.openInputStream(
                    fileUri
                )
            } else {
                null
            }
            // A null stream throws here, and the outer catch turns that into a 0.0 result.
            inputStream!!
            val fos = FileOutputStream(file)
            var length = 0
            // read returns -1 at end of stream, so the loop writes each chunk of up to 1024 bytes
            // until nothing is left.
            while (inputStream.read(buffer).also { length = it } > 0) {
                fos.write(buffer, 0, max(0, length))
            }
            // The size is measured from the copied file, and the path is recorded only after a
            // full copy.
            fileSize = file.length().let { FileUtils.getFileSize(it) }
            mCurrentFilePath = file.absolutePath
            inputStream.close()
            fos.close()
        } catch (e: Exception) {
            Timber.d("Something went wrong.")
        }
        return fileSize
    }

    /**
     * Pager adapter backed by a list. Fragments are created up front and kept in the list, so
     * getFragment returns those same instances for callbacks.
     */
    private inner class TabAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm) {
        private val mFragmentList: MutableList<Fragment> = ArrayList()
        private val mFragmentTitleList: MutableList<String> = ArrayList()
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            // Each tab fragment gets the activity's current intent extras as arguments, which
            // include the group member passed to this screen.
            fragment.arguments = this@PhotoGridActivity.intent.extras
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        fun getFragment(pos: Int): Fragment {
            return mFragmentList[pos]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

    }

    companion object {
        private const val TAG = "PhotoGridActivity"

    }
}
