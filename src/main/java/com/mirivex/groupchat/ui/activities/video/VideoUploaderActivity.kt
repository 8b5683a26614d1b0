/*
 * Runs a one-shot video flow for a calling screen. It opens either a video picker or the camera,
 * passes the chosen clip to VideoTrimmerActivity, and returns the trimmed clip's URI as its own
 * result. The caller selects the mode through the integer extra REQUEST, 601 to pick and 602 to
 * record, and the mode is kept in requestCode. The storage read permission is checked first. The
 * flow starts in onCreate when the permission is already held, or in onRequestPermissionsResult
 * once it is granted. Each launched activity comes back through onActivityResult, where a
 * cancelled step ends the flow.
 */
package com.mirivex.groupchat.ui.activities.video

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity
import com.videotrimmer.VideoTrimmerActivity
import com.videotrimmer.utils.FilePathUtils

import timber.log.Timber

class VideoUploaderActivity : BaseFrameActivity()
{
    private val REQUEST_PERMISSION_STORAGE = 100
    private val REQUEST_VIDEO_TRIMMER_RESULT = 104
    /**
     * A value of -1 means no mode was supplied, and onCreate refuses to continue in that case.
     */
    private var requestCode = -1

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        val extra = intent.extras

        setActivityTitle("Upload Video")
        if (extra != null)
        {
            requestCode = extra.getInt("REQUEST", -1)
        }

        if (requestCode == -1)
        {
            // A missing extra, or one equal to -1, makes the launch throw instead of opening any
            // chooser.
            throw Exception("VideoUploaderActivity : Invalid REQUEST")
        }

        if (isPermissionGranted())
        {
            proceedWithRequest()
        }
        else
        {
            takePermission()
        }
    }

    /**
     * The mode values 601 and 602 are reused as activity request codes, so onActivityResult can
     * tell which source returned. Any other value logs and finishes at once.
     */
    private fun proceedWithRequest()
    {
        if (requestCode == 601)
        {
            val intent = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            intent.type = "video/*"
            // resolveActivity returns null when no installed app handles ACTION_PICK for video. In
            // that case only a toast is shown and this activity stays open.
            if (intent.resolveActivity(packageManager) != null)
            {
                startActivityForResult(intent, 601)
            }
            else
            {
                showToast("Video chooser application not found!")
            }
        }
        else if (requestCode == 602)
        {
            val videoCaptureIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            // EXTRA_DURATION_LIMIT is in seconds, so recordings are capped at 20 seconds.
            videoCaptureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20)
            startActivityForResult(videoCaptureIntent, 602)
        }
        else
        {
            Timber.e("Invalid Request")
            finish()
        }
    }

    private fun isPermissionGranted(): Boolean
    {
        return (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED)
    }

    private fun takePermission()
    {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
            ),
            1005
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    )
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Here requestCode is the permission request code 1005, not the mode field. A denial, or
        // an empty result array from an interrupted request, closes the activity without setting a
        // result.
        if (requestCode == 1005 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            proceedWithRequest()
        }
        else
        {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        // Any cancelled step, whether picker, camera or trimmer, ends the whole flow. Because
        // setResult was never called, the caller receives RESULT_CANCELED.
        if (resultCode != Activity.RESULT_OK)
        {
            finish()
            return
        }

        try
        {
            when
            {
                requestCode == 602 -> // capture video
                {

                    // data!! throws when no intent came back. The catch below logs the exception
                    // and finishes.
                    val videoUri = data!!.data
                    if (videoUri != null)
                    {
                        launchTrimActivity(videoUri)
                    }
                    else
                    {
                        showToast("Unable to upload this video")
                    }
                }

                requestCode == 601 -> // select video
                {
                    val videoUri = data!!.data
                    if (videoUri != null)
                    {
                        launchTrimActivity(videoUri)
                    }
                }

                // The trimmer's URI is handed to the caller as the data of a RESULT_OK intent. The
                // activity finishes whether or not a URI was present.
                requestCode == REQUEST_VIDEO_TRIMMER_RESULT -> // trim video
                {
                    val trimVideoUri = data!!.data
                    if (trimVideoUri != null)
                    {
                        val intent = Intent()
                        intent.data = trimVideoUri
                        setResult(Activity.RESULT_OK, intent)
                    }
                    else
                    {
                        showToast("Unable to upload this video")
                    }
                    finish()
                }

            }
        }
        catch (e: Exception)
        {
            Timber.e(e)
            finish()
        }
    }

    private fun launchTrimActivity(videoUri: Uri)
    {
        val intent = Intent(this, VideoTrimmerActivity::class.java)
        // The trimmer receives a file path, not the URI, as resolved by FilePathUtils from the
        // picked or recorded content.
        intent.putExtra("EXTRA_VIDEO_PATH", FilePathUtils.getPath(this, videoUri))
        startActivityForResult(intent, REQUEST_VIDEO_TRIMMER_RESULT)
    }
}
