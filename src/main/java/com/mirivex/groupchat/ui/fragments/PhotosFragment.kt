/*
 * Shows a two-tab pager of group photos and files, and lets a group member add to it by taking or
 * picking photos, capturing or picking videos, or choosing any document. Each add flow starts an
 * activity with its own request code. onActivityResult then copies, compresses or sizes the
 * result, keeps the working path in mCurrentPhotoPath or mCurrentFilePath, and hands it to a
 * PhotoUploader. Upload responses arrive as JSON, are parsed with Gson, and on success raise the
 * group's unread count in GroupDB and tell the matching tab through OnPhotoUploadListener. The
 * group member is read from the fragment arguments and passed on to both tabs and to the launched
 * activities.
 */
package com.mirivex.groupchat.ui.fragments

import android.Manifest.permission
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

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
import com.mirivex.groupchat.ui.activities.photo.MultipleImagePickerActivity
import com.mirivex.groupchat.ui.activities.photo.fragments.FilesTabFragment
import com.mirivex.groupchat.ui.activities.photo.fragments.PhotosTabFragment
import com.mirivex.groupchat.ui.activities.video.VideoUploaderActivity
import com.mirivex.groupchat.utilities.Constants
import com.mirivex.groupchat.utilities.FileUtils
import com.talredex.Mirivex.R

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

import timber.log.Timber

/**
 * Acts as its own click listener for the add icons and radio buttons, and is passed as the upload
 * listener for camera photos.
 */
class PhotosFragment : Fragment(), View.OnClickListener, OnPhotoUploadListener {
    private lateinit var ivAddPhotos: ImageView
    private lateinit var ivAddFiles: ImageView
    private lateinit var viewPager: ViewPager
    private lateinit var radioPhotos: RadioButton
    private lateinit var radioFiles: RadioButton
    /**
     * Read from the key_group_members argument in setView; while null, the file options menu is
     * not offered, and the upload paths expect it to be set.
     */
    private var groupMember: GroupMember? = null
    private lateinit var adapter: TabAdapter
    /**
     * Holds the compression job started for the latest REQUEST_VIDEO result.
     */
    private var mp4Composer: Mp4Composer? = null
    /**
     * Absolute path of the image file the camera writes to; set in initCamera before launch, read
     * when request 2 returns, then deleted and cleared in onPhotoUpload.
     */
    private var mCurrentPhotoPath: String? = null
    /**
     * Content type of the last picked document, filled by writeFile and sent with the attachment
     * upload.
     */
    private var mimeType = ""
    /**
     * Display name of the picked document; writeFile cuts it down to its last path segment and
     * names the local copy after it.
     */
    private var fileName = ""
    /**
     * Local file the attachment upload sends; set by writeFile or by a finished video compression,
     * and reset to empty once an attachment response has been handled.
     */
    private var mCurrentFilePath = ""
    /**
     * Request code used by both video choices in showFileOptions; the other flows use the literal
     * codes 0, 1, 2, 6 and 1005.
     */
    private val REQUEST_VIDEO = 102

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.groupchat_photo_list, container, false)

        setView(view)

        return view
    }

    /**
     * Binds views, wires clicks and builds the pager. It must run before any click or activity
     * result, because those use the lateinit fields set here. Radio buttons and pages stay in step
     * both ways: a radio click moves the pager, and a page change checks the matching radio.
     */
    fun setView(layout: View) {
        ivAddPhotos = layout.findViewById(R.id.iv_add_photo)
        ivAddFiles = layout.findViewById(R.id.iv_add_files)
        ivAddFiles.setOnClickListener(this)
        ivAddPhotos.setOnClickListener(this)
        viewPager = layout.findViewById(R.id.photo_files_viewpager)
        radioPhotos = layout.findViewById(R.id.radio_photos)
        radioFiles = layout.findViewById(R.id.radio_files)
        groupMember = arguments?.getParcelable<GroupMember>("key_group_members")
        radioPhotos.setOnClickListener(this)
        radioFiles.setOnClickListener(this)
        // Tab order fixes the indexes used elsewhere: 0 is the photos tab and 1 the files tab,
        // which onPhotoUpload and createAttachmentMessage reach by position.
        adapter = TabAdapter(childFragmentManager)
        adapter.addFragment(PhotosTabFragment(), "PHOTOS")
        adapter.addFragment(FilesTabFragment(), "FILES")
        viewPager.adapter = adapter
        viewPager.setCurrentItem(0, false)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Every position other than 0 counts as the files tab, which holds as long as the
            // adapter has exactly two pages.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    radioPhotos.isChecked = true
                } else {
                    radioFiles.isChecked = true
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_add_files ->
                if (groupMember != null) {
                    showFileOptions()
                }
            R.id.iv_add_photo -> selectImage()
            R.id.radio_photos -> viewPager.setCurrentItem(0, false)
            R.id.radio_files  -> viewPager.setCurrentItem(1, false)
        }
    }

    /**
     * Receives the camera photo upload response, as this fragment is given as the listener to the
     * PhotoUploader started for request 2. An rc of 0 is success: the unread count is reread from
     * GroupDB and raised by one, for example 3 stored gives 4, then written back, and
     * isPhotoApproved of 1 picks the added message over the approval one. Any other rc shows the
     * server's rm text, and a response that parses to null shows a generic error.
     */
    override fun onPhotoUpload(response: String) {
        val group = Gson().fromJson(response, Group::class.java)
        if (group != null) {
            if (group.rc == 0) {
                Constants.isMessageUpdate = true
                Constants.isPhotoUpload = true
                groupMember!!.unreadCount =
                    GroupDB.getUnreadCount(groupMember!!.groupId, 0, false) + 1
                GroupDB.incrementUnreadCount(
                    groupMember!!.groupId,
                    groupMember!!.unreadCount,
                    false
                )
                if (group.isPhotoApproved == 1) {
                    Toast.makeText(context, "Photo added successfully.", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "Thanks! Your photo has been submitted for approval.", Toast.LENGTH_SHORT).show()
                }
                // The photos tab is passed "Success" only if it implements the same listener
                // interface.
                val fragment = adapter.getItem(0)
                if (fragment is OnPhotoUploadListener) {
                    fragment.onPhotoUpload("Success")
                }
            } else {
                Toast.makeText(context, group.rm, Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "Unable to add photo.", Toast.LENGTH_SHORT).show()
        }
        // The local camera file serves only the upload, so it is removed whatever the outcome.
        val fdelete = File(mCurrentPhotoPath!!)
        if (fdelete.exists()) {
            fdelete.delete()
        }
        mCurrentPhotoPath = null
    }

    /**
     * Dispatches on request code: 6 for a picked document, REQUEST_VIDEO for a chosen video, 2 for
     * a camera photo and 1 for the multiple image picker. A result other than RESULT_OK returns
     * before any branch runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == 6) {
            // The name must be set before writeFile, which names the local copy after it.
            fileName = FileUtils.getFileName(context, data!!.data)
            // writeFile copies the content locally and sets mCurrentFilePath and mimeType as a
            // side effect, which createAttachmentMessage then reads.
            val attachmentSize = writeFile(data.data)

            // The copied size is compared with the stored post limit, 8 when none is stored; an
            // oversized copy is deleted and nothing is sent, otherwise the copy is uploaded.
            if (attachmentSize > DataManager.getInstance().getInt("key_post_max_size", 8)) {
                showAlert("Files larger than " + DataManager.getInstance().getInt("key_post_max_size", 8) + "MB are not supported") { dialogInterface, i ->
                    dialogInterface.dismiss() }
                if (!TextUtils.isEmpty(mCurrentFilePath)) {
                    val fdelete = File(mCurrentFilePath)
                    if (fdelete.exists()) {
                        fdelete.delete()
                    }
                }
            } else {
                createAttachmentMessage()
            }
        } else if (requestCode == REQUEST_VIDEO) {
            val uri = data!!.data
            if (uri != null) {
                try {
                    // Output goes to a new file in the external cache, named VID_ plus a
                    // yyyyMMdd_HHmmss stamp and .mp4, so each run writes its own file.
                    val videoPath =
                        requireActivity().externalCacheDir.toString() + File.separator + "VID_" + SimpleDateFormat(
                            "yyyyMMdd_HHmmss",
                            Locale.US
                        ).format(Date()) + ".mp4"
                    // A non-cancelable horizontal dialog shows percent progress; a null number
                    // format hides the raw count text under the bar.
                    val progressDialog = ProgressDialog(context)
                    progressDialog.setMessage("Compressing file ...")
                    progressDialog.isIndeterminate = false
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                    progressDialog.setProgressNumberFormat(null)
                    progressDialog.setCancelable(false)
                    progressDialog.show()
                    mp4Composer = null
                    // Re-encodes the chosen video to AVC inside a 360 by 640 frame, fitting it
                    // while keeping its aspect ratio, through the shared glFilter.
                    mp4Composer =
                        Mp4Composer(uri.toString(), videoPath)
                            .size(360, 640)
                            .fillMode(FillMode.PRESERVE_ASPECT_FIT)
                            .videoFormatMimeType(VideoFormatMimeType.AVC)
                            .filter(glFilter)
                            .listener(object : Mp4Composer.Listener {
                                override fun onProgress(progress: Double) {
                                    Timber.d("onProgress = %s", progress)
                                    // Progress is treated as a fraction, so 0.42 shows as 42
                                    // against the dialog's default maximum of 100; the update is
                                    // posted to the UI thread because it touches a view.
                                    activity?.runOnUiThread { progressDialog.progress = (progress * 100).toInt() }
                                }

                                override fun onCompleted() {
                                    Timber.d("onCompleted()")
                                    // Once the user has left the screen there is no activity and
                                    // the copy is not sent.
                                    activity
                                        ?.runOnUiThread {
                                            progressDialog.progress = 100
                                            // createAttachmentMessage reads mCurrentFilePath, so
                                            // the output path has to be set before it is called.
                                            mCurrentFilePath = videoPath
                                            createAttachmentMessage()
                                        }
                                    progressDialog.dismiss()
                                }

                                // A cancelled or failed compression only closes the dialog; no
                                // upload starts and mCurrentFilePath keeps its previous value.
                                override fun onCanceled() {
                                    progressDialog.dismiss()
                                }

                                override fun onFailed(exception: Exception) {
                                    Timber.e("onFailed() %s", exception.message)
                                    progressDialog.dismiss()
                                }
                            })
                            .start()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                showToast("Cannot upload selected video")
            }
        } else if (requestCode == 2) {
            // Relies on the path set by initCamera; with none stored, the camera result is
            // ignored.
            if (mCurrentPhotoPath != null) {
                try {
                    // A public copy is saved and scanned into the gallery in its own try, so a
                    // failed copy does not stop the upload below.
                    val uri = Uri.fromFile(copyImageFile(File(mCurrentPhotoPath!!)))
                    galleryAddPic(uri)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    // The upload sends the original camera file, not the public copy, with
                    // instance, user and group ids and a fresh token; the response comes back in
                    // onPhotoUpload.
                    val url = Constants.buildFeedUrl(
                        context,
                        R.string.group_photos_create_feed
                    )
                    val parameters: MutableMap<String, String> = HashMap()
                    parameters["i"] = resources.getString(R.string.instanceName)
                    parameters["uid"] = Constants.GroupUID
                    parameters["gid"] = groupMember!!.groupId
                    parameters["Photo"] = "image"
                    parameters["token"] = FeedSecurity.getToken()
                    val uploader = PhotoUploader(
                        activity,
                        this,
                        1,
                        url,
                        parameters,
                        mCurrentPhotoPath,
                        null,
                        "0"
                    )
                    uploader.execute()
                } catch (e: Exception) {
                    Timber.e(e.message)
                }
            }
        } else if (requestCode == 1) {
            try {
                // No upload happens for this request; the photos tab is only passed "Success".
                val fragment = adapter.getItem(0)
                if (fragment is OnPhotoUploadListener) {
                    fragment.onPhotoUpload("Success")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A filter group holding one default GlFilter, handed to each compression job started here.
     */
    private val glFilter: GlFilter = GlFilterGroup(GlFilter())

    /**
     * Asks the media scanner to index the file so gallery apps list it.
     */
    private fun galleryAddPic(contentUri: Uri?) {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri)
        context?.sendBroadcast(mediaScanIntent)
    }

    @Throws(IOException::class)
    fun copyImageFile(fileToCopy: File): File {
        val externalStorage = Environment.getExternalStorageDirectory()
        val teamreach = File(externalStorage, "teamreach/")
        if (!teamreach.exists()) {
            teamreach.mkdir()
        }
        val myImage = File(teamreach, fileToCopy.name)
        myImage.createNewFile()
        copy(fileToCopy, myImage)
        return myImage
    }

    @Throws(IOException::class)
    fun copy(src: File?, dst: File?) {
        val `in`: InputStream = FileInputStream(src)
        val out: OutputStream = FileOutputStream(dst)

        val buf = ByteArray(1024)
        var len: Int
        while (`in`.read(buf).also { len = it } > 0) {
            out.write(buf, 0, len)
        }
        `in`.close()
        out.close()
    }

    /**
     * Choices are matched by their label text, so renaming a label means changing its comparison
     * as well. The library choice needs read storage permission; without it, permission is
     * requested and the picker is started from onRequestPermissionsResult instead.
     */
    private fun selectImage() {

        try {
            val options = arrayOf<CharSequence>("Take Photo", "Choose from Library", "Cancel")
            val builder = AlertDialog.Builder(
                requireActivity()
            )
            builder.setTitle("Add Photo")
            builder.setItems(
                options
            ) { dialog, item ->
                if (options[item] == "Take Photo") {
                    initCamera()
                } else if (options[item] == "Choose from Library") {
                    if (isPermissionGranted()) {
                        val intent = Intent(activity, MultipleImagePickerActivity::class.java)
                        intent.putExtra(Constants.KEY_UPLOAD, true)
                        intent.putExtra("key_group_members", groupMember)
                        intent.putExtra("fromPhotoGrid", true)
                        // Request code 1 routes the picker's result to the matching branch of
                        // onActivityResult.
                        startActivityForResult(intent, 1)

                    } else {
                        takePermission()
                    }
                } else if (options[item] == "Cancel") {
                    dialog.dismiss()
                }
            }
            builder.show()
        }catch (e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike selectImage, choices are matched by position, so the label order must match the when
     * branches. Both video choices open the same uploader activity under REQUEST_VIDEO and differ
     * only in the REQUEST extra, 602 with the capture label and 601 with the library label.
     */
    private fun showFileOptions() {
        try {
            val options = arrayOf<CharSequence>("Capture Video from Camera","Upload Video from Library", "Upload a File", "Cancel")
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("Upload File Options")
            builder.setItems(options) { dialog: DialogInterface, item: Int ->
                when (item) {
                    0 -> {
                        val intent = Intent(activity, VideoUploaderActivity::class.java)
                        intent.putExtra("key_group_members",groupMember)
                        intent.putExtra("REQUEST",602)
                        startActivityForResult(intent,REQUEST_VIDEO)
                    }
                    1 -> {
                        val intent = Intent(activity, VideoUploaderActivity::class.java)
                        intent.putExtra("key_group_members",groupMember)
                        intent.putExtra("REQUEST",601)
                        startActivityForResult(intent,REQUEST_VIDEO)
                    }
                    2 -> {
                        // Opens the system document picker for any openable file, narrowed by
                        // EXTRA_MIME_TYPES to video, audio, plain text, image and application
                        // types; the result returns as request 6.
                        val intent = Intent(
                            Intent.ACTION_OPEN_DOCUMENT
                        )
                        intent.type = "*/*"
                        intent.putExtra(
                            Intent.EXTRA_MIME_TYPES,
                            arrayOf("video/*", "audio/*", "text/plain", "image/*", "application/*")
                        )
                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        startActivityForResult(intent, 6)
                    }
                    3 -> {
                        dialog.dismiss()
                    }
                }
            }
            builder.show()
        }catch (e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Launches the camera to write a full-size photo into a new file; when no camera app resolves
     * or the file cannot be made, nothing is launched and no message is shown.
     */
    private fun initCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = Constants.createImageFile(activity)
                // The path is stored before launch because request 2 reads it back from this field
                // rather than from the result intent.
                if (photoFile != null) mCurrentPhotoPath =
                    photoFile.absolutePath
            } catch (ex: IOException) {
                // Error occurred while creating the File
                Timber.e(ex.message)
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileUtils.getFileUri(activity, photoFile)
                )
                startActivityForResult(takePictureIntent, 2)
            }
        }
    }

    /**
     * Only read access to external storage is checked, and only the library choice asks for it.
     */
    private fun isPermissionGranted(): Boolean {
        val readPermission =
            ContextCompat.checkSelfPermission(requireContext(), permission.READ_EXTERNAL_STORAGE)

        return readPermission == PackageManager.PERMISSION_GRANTED
    }

    private fun takePermission() {
        requestPermissions(
            arrayOf(permission.READ_EXTERNAL_STORAGE),
            1005
        )
    }

    /**
     * Handles request 1005 from takePermission only; on a grant it opens the multiple image picker
     * with the same extras as selectImage, but under request code 0.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == 1005) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(ActivityCompat.checkSelfPermission(
                        requireActivity(),
                        permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val intent = Intent(activity, MultipleImagePickerActivity::class.java)
                    intent.putExtra(Constants.KEY_UPLOAD, true)
                    intent.putExtra("key_group_members", groupMember)
                    intent.putExtra("fromPhotoGrid", true)
                    startActivityForResult(intent, 0)
                }
            }
        }
    }

    /**
     * Uploads the file at mCurrentFilePath with mimeType as a group message attachment, so
     * writeFile or the video compression must set both first. The callback parses a
     * CreateMessageResponse: rc 0 raises the stored sent-message count, for example 4 to 5, raises
     * the in-memory unread count by one and stores it; rc 1 shows rm in an alert when it has text;
     * anything else shows rm as a toast.
     */
    private fun createAttachmentMessage() {
        // Lets send file to server now.
        val parameters = HashMap<String, String>()
        parameters["i"] = resources.getString(R.string.instanceName)
        parameters["uid"] = Constants.GroupUID
        parameters["gid"] = groupMember!!.groupId
        parameters["iso"] = "0"
        parameters["tz"] = TimeZone.getDefault().id
        parameters["ms"] = ""
        parameters["idm"] = "0"
        parameters["loca"] = ""
        parameters["addr"] = ""
        parameters["imp"] = "0"
        parameters["mat"] = "file"
        parameters["att"] = "image"
        parameters["phcount"] = "image"
        parameters["st"] = ""
        parameters["msid"] = "0"
        parameters["islph"] = "0"
        parameters["token"] = FeedSecurity.getToken()
        parameters["attthumbnail"] = ""
        val url =
            Constants.buildFeedUrl(activity, R.string.group_messages_create_feed)
        Timber.d("Uploading file: $url")
        val uploader = PhotoUploader(
            activity,
            { result: String? ->
                try {
                    val response = Gson().fromJson(
                        result,
                        CreateMessageResponse::class.java
                    )
                    if (response != null) {
                        if (response.rc == 0) {
                            DataManager.getInstance().setInt(
                                "key_messages_sent",
                                DataManager.getInstance().getInt("key_messages_sent", 0) + 1
                            )
                            // UPDATE UNREAD COUNT.
                            groupMember!!.unreadCount = groupMember!!.unreadCount + 1
                            GroupDB.incrementUnreadCount(
                                groupMember!!.groupId,
                                groupMember!!.unreadCount,
                                false
                            )
                            // The files tab at index 1 is passed "Success" when it implements the
                            // listener.
                            val fragment = adapter.getItem(1)
                            if (fragment is OnPhotoUploadListener) {
                                fragment.onPhotoUpload("Success")
                            }
                        } else if (response.rc == 1) {
                            val message = response.rm
                            if (message != null && message.isNotBlank()) {
                                showAlert(message) { dialogInterface, i ->
                                    dialogInterface.dismiss()
                                }
                            } else Toast.makeText(context, response.rm, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(context, response.rm, Toast.LENGTH_SHORT).show()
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
                // Cleared after every response, success or not, so the next attachment starts from
                // empty; the local file stays on disk.
                mCurrentFilePath = ""
            },
            5,
            url,
            parameters,
            mCurrentFilePath,
            mimeType,
            "0"
        )
        uploader.execute()
    }

    /**
     * Copies the content at uri into the app's external Downloads files folder under fileName,
     * records its path and content type, and returns its size as computed by
     * FileUtils.getFileSize. It returns 0.0 when uri is null or any step throws, and the failure
     * is only logged.
     */
    private fun writeFile(uri: Uri?): Double {
        if (uri != null) mimeType = requireActivity().contentResolver.getType(uri).toString()
        val `in`:InputStream
        var attachmentSize: Double
        attachmentSize = 0.0
        try {
            // Only the last path segment is kept, so "docs/report.pdf" becomes "report.pdf"; an
            // empty name, "." or ".." is replaced by file_ plus a yyyyMMdd_HHmmss stamp.
            fileName = File(fileName).name
            if (TextUtils.isEmpty(fileName) || fileName == "." || fileName == "..") {
                fileName = "file_" + SimpleDateFormat(
                    "yyyyMMdd_HHmmss",
                    Locale.ENGLISH
                ).format(Date())
            }
            // getExternalFilesDir returns null when shared storage is unavailable; when a folder
            // is returned, it is created if missing.
            var myDir = if (activity != null) activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) else null
            if (myDir == null) myDir = activity?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) else {
                if (!myDir.exists()) {
                    myDir.mkdir()
                }
            }
            val file = File(myDir, fileName)
            // A file with the same name is reused, and FileOutputStream truncates it before
            // writing, so an earlier copy of that name is replaced.
            if (!file.exists()) file.createNewFile()
            if (uri != null) {
                `in` = activity!!.contentResolver.openInputStream(uri)!!
                val out: OutputStream = FileOutputStream(file)
                val buf = ByteArray(1024)
                var len: Int
                while (`in`.read(buf).also { len = it } > 0) {
                    out.write(buf, 0, Math.max(len, 0))
                }
                // The size comes from the written file's length after the loop, so it reflects the
                // bytes actually copied.
                attachmentSize = FileUtils.getFileSize(file.length())
                mCurrentFilePath = file.absolutePath
                `in`.close()
                out.close()
            }
        } catch (e: Exception) {
            Timber.d("Something went wrong.")
        }
        return attachmentSize
    }

    private fun showToast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows a modal message whose only way out is the OK button, which calls cancelListener; back
     * presses and outside taps do not close it. Exceptions, such as requireContext on a detached
     * fragment, are printed and no dialog appears.
     */
    protected fun showAlert(message: String, cancelListener: DialogInterface.OnClickListener) {
        try {
            val alert = AlertDialog.Builder(requireContext())
            alert.setMessage(message)
            alert.setPositiveButton("OK", cancelListener)
            alert.setCancelable(false)
            val alertDialog = alert.create()
            alertDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Keeps the tabs as fixed instances in two parallel lists, so getItem, getPageTitle and the
     * indexes used by the outer class all follow the order of the addFragment calls.
     */
    private inner class TabAdapter(fm: FragmentManager?) : FragmentPagerAdapter(
        fm!!
    ) {
        private val mFragmentList: ArrayList<Fragment> = ArrayList()
        private val mFragmentTitleList: ArrayList<String> = ArrayList()

        override fun getItem(position: Int): Fragment {
            Log.d("ItemChange", "pos :$position")
            // Returns the stored instance; an index past the added tabs throws
            // IndexOutOfBoundsException.
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            // Each tab gets the outer fragment's argument Bundle, which carries key_group_members,
            // so both tabs share that same Bundle.
            fragment.arguments = arguments
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }
}
