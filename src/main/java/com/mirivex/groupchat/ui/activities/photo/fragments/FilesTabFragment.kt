/*
 * Shows a group's file attachments as a two-column grid inside a swipe-to-refresh layout, with an
 * empty-state panel when there are none. onCreateView binds the views, and onActivityCreated reads
 * the GroupMember argument and sets up the grid and the fragment-scoped FilesViewModel, so both
 * must run before loadData. loadData runs from onResume, from a pull-to-refresh and from upload
 * callbacks. It asks the ViewModel to fetch by instance, user id and group id, then rebuilds
 * FilesAdapter over filesList. The activity's add-files icon is shown or hidden from the
 * visibility hint and whether the grid has rows, and tapping a tile opens PhotoViewPagerActivity.
 */
package com.mirivex.groupchat.ui.activities.photo.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.mirivex.groupchat.listeners.OnPhotoUploadListener
import com.mirivex.groupchat.mvp.DataManager
import com.mirivex.groupchat.mvp.data.GroupMember
import com.mirivex.groupchat.mvp.data.Photos
import com.mirivex.groupchat.ui.activities.photo.PhotoViewPagerActivity
import com.mirivex.groupchat.ui.activities.photo.model.Attachment
import com.mirivex.groupchat.ui.activities.photo.mvvm.FilesViewModel
import com.mirivex.groupchat.ui.custom.GridSpacingItemDecoration
import com.mirivex.groupchat.utilities.FileUtils
import com.mirivex.groupchat.utilities.ImageUtils
import com.talredex.Mirivex.Utils.Utils
import com.talredex.Mirivex.R
import java.util.ArrayList
import java.util.HashMap

class FilesTabFragment : Fragment(), OnPhotoUploadListener {

    lateinit var recyclerView: RecyclerView
    lateinit var groupMember: GroupMember
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    /**
     * Assigned in the observer just before a new FilesAdapter is created, which reads it for size
     * and binding, so the adapter never sees it uninitialised.
     */
    lateinit var filesList: List<Attachment>
    lateinit var filesViewModel: FilesViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = LayoutInflater.from(inflater.context)
            .inflate(R.layout.fragment_files_attachment, container, false)
        // The inflated root is cast directly, so the layout's root element must be a
        // SwipeRefreshLayout or this cast throws.
        mSwipeRefreshLayout = rootView as SwipeRefreshLayout
        recyclerView = mSwipeRefreshLayout.findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)

        val imgNoData: ImageView = mSwipeRefreshLayout.findViewById(R.id.iv_no_data_image)
        val tvNoDataTitle: TextView = mSwipeRefreshLayout.findViewById(R.id.tv_no_data_text)
        val tvAddFilesButton: TextView = mSwipeRefreshLayout.findViewById(R.id.tv_add_item_button)

        imgNoData.setImageResource(R.drawable.ic_file)
        tvNoDataTitle.text = resources.getText(R.string.add_your_first_file_text)
        tvAddFilesButton.text = "+ Add File"

        // The empty-state button reuses the activity's own add-files icon by simulating a click on
        // it, so both start the same add flow; if the activity has no such view the tap does
        // nothing.
        tvAddFilesButton.setOnClickListener {
            val ivAddFiles = requireActivity().findViewById<ImageView?>(R.id.iv_add_files)
            ivAddFiles?.performClick()
        }
        return mSwipeRefreshLayout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The argument is required; a missing "key_group_members" parcelable throws here because
        // of the non-null assertion.
        groupMember = requireArguments().getParcelable("key_group_members")!!
        val layoutManager = GridLayoutManager(context, 2)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)

        val spanCount = 2
        val spacing = 5
        // Converts 5 dp to pixels so the gap between tiles scales with screen density.
        val spacingPixels = Utils.dipConverter(context, spacing.toFloat())
        recyclerView.addItemDecoration(GridSpacingItemDecoration(spanCount, spacingPixels, false))

        filesViewModel = ViewModelProvider(this).get(FilesViewModel::class.java)
        mSwipeRefreshLayout.setOnRefreshListener { loadData() }

    }

    /**
     * On becoming visible, the add icon is shown only when the grid has rows and hidden otherwise;
     * on becoming hidden, it is hidden only if rows exist, leaving it untouched otherwise.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && activity != null) {
            val ivAddFiles = requireActivity().findViewById<ImageView?>(R.id.iv_add_files)
            if (ivAddFiles != null && isItemPresent()) {
                ivAddFiles.visibility = View.VISIBLE
            } else ivAddFiles?.visibility = View.INVISIBLE
        } else if (activity != null) {
            val ivAddFiles = requireActivity().findViewById<ImageView?>(R.id.iv_add_files)
            if (ivAddFiles != null && isItemPresent()) {
                ivAddFiles.visibility = View.INVISIBLE
            }
        }
    }
    override fun onResume() {
        super.onResume()
        loadData()
    }

    /**
     * A null adapter, which is what a null result leaves behind, counts as empty, just like an
     * adapter with zero rows.
     */
    private fun isItemPresent(): Boolean {
        return (recyclerView.adapter != null && recyclerView.adapter!!.itemCount > 0)
    }

    fun loadData() {
        // The fetch is started first; the result arrives through the LiveData observed below, tied
        // to the view's lifecycle.
        filesViewModel.pullFilesAttachment(requireContext(), getQueryMap())
        filesViewModel.fileAttachObserve.observe(viewLifecycleOwner) {
            // A non-null result replaces the adapter wholesale instead of notifying changes; a
            // null result clears it and shows the empty-state panel.
            if (it != null) {
                filesList = it.attachments
                recyclerView.adapter = FilesAdapter()
                val layoutNoData = requireView().findViewById<LinearLayout>(R.id.layout_no_data)
                layoutNoData.visibility = if (filesList.isNotEmpty()) View.GONE else View.VISIBLE
            } else {
                recyclerView.adapter = null
                val layoutNoData = requireView().findViewById<LinearLayout>(R.id.layout_no_data)
                layoutNoData.visibility = View.VISIBLE
            }
            val ivAddFiles = requireActivity().findViewById<ImageView?>(R.id.iv_add_files)
            // Repeats the visibility rule so the icon matches the new data: visible only when this
            // tab is the one shown and has at least one file.
            if (userVisibleHint && ivAddFiles != null && isItemPresent()) {
                ivAddFiles.visibility = View.VISIBLE
            } else ivAddFiles?.visibility = View.INVISIBLE
            // The spinner is stopped in both branches, so a failed or empty load still ends the
            // refresh.
            mSwipeRefreshLayout.isRefreshing = false
        }
    }

    private fun getQueryMap(): Map<String, String> {
        val queryMap: MutableMap<String,String> = HashMap()
        queryMap["i"] = getString(R.string.instanceName)
        // Falls back to an empty user id when none is stored.
        queryMap["uid"] = DataManager.getInstance().getString("key_uid","")
        queryMap["gid"] = groupMember.groupId
        return queryMap
    }


    /**
     * Any upload completion triggers a full reload; the response string is not used.
     */
    override fun onPhotoUpload(response: String) {
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ViewModel's resources when the fragment is destroyed.
        filesViewModel.clear()
    }

    inner class FilesAdapter : RecyclerView.Adapter<FilesViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): FilesViewHolder {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.groupchat_staggered_file_item, viewGroup, false)
            return FilesViewHolder(view)
        }

        override fun getItemCount(): Int {
            return filesList.size
        }

        override fun onBindViewHolder(holder: FilesViewHolder, pos: Int) {
            Glide.with(holder.itemView.context).load(filesList[pos].attachmentThumb)
                .placeholder(R.drawable.ic_file_default).into(holder.ivImage)
            // Trace: "abc_____report.pdf" gives begin 3, so substring(8) is "report.pdf"; a
            // 40-character result then becomes its first 15 chars, "...", and its last 10, 28 in
            // all, keeping the extension visible.
            var fileName = filesList[pos].attachment
            if (fileName.isNotEmpty()) {
                // Keep only the part after the last "_____" separator
                val begin = fileName.lastIndexOf("_____")
                if (fileName.contains("_____")) {
                    fileName = fileName.substring(begin+5)
                }
                if (fileName.length > 30) {
                    val startPart = fileName.substring(0, 15)
                    val endPart = fileName.substring(fileName.length - 10)
                    fileName = "$startPart...$endPart"
                }
            }
            // Middle ellipsizing still shortens names that do not fit the tile width after the
            // 30-character trim.
            holder.tvFileName.ellipsize = TextUtils.TruncateAt.MIDDLE
            holder.tvFileName.text = fileName
            // Reset on each bind because holders are recycled; only video extensions turn the play
            // overlay back on below.
            holder.ivVideoPlay.visibility = View.GONE

            val fileExtension: String = if (fileName.isNotBlank()) {
                // With no "." in the name, dotIndex is -1 and dotIndex+1 is 0, so the whole display
                // name is treated as the extension.
                val dotIndex = fileName.lastIndexOf(".")
                val extension = fileName.substring(dotIndex+1)
                val drawable = ImageUtils.getFileAttachmentDrawable(
                    this@FilesTabFragment.context,
                    extension
                )
                holder.ivExtension.setImageDrawable(drawable)
                // Lowercasing makes the video check case-insensitive, so "MP4" also shows the play
                // overlay.
                when (extension.lowercase()) {
                    "mp4", "mov", "3gp" -> holder.ivVideoPlay.visibility = View.VISIBLE
                    else -> {}
                }

                extension
            } else ""
            // The tag holds the detected extension, or an empty string when the display name is
            // blank.
            holder.itemView.tag = fileExtension
            holder.itemView.setOnClickListener {
                // The click handler uses the position captured at bind time.
                if (!TextUtils.isEmpty(filesList[pos].attachment)) {
                    try {
                        val list = ArrayList<Photos>()
                        val photos = Photos()
                        photos.messageId = filesList[pos].messageId
                        photos.groupId = groupMember.groupId
                        photos.userId = filesList[pos].userId
                        // The thumbnail is passed as image2x only for names ending in ".mp4" or
                        // ".mov" (matched case-sensitively) or ones FileUtils treats as images;
                        // other files leave image2x unset.
                        if (filesList[pos].attachment.endsWith(".mp4") || filesList[pos].attachment.endsWith(".mov") || FileUtils.isFileImage(filesList[pos].attachment))
                            photos.image2x = filesList[pos].attachmentThumb
                        list.add(photos)
                        val intent = Intent(requireView().context, PhotoViewPagerActivity::class.java)
                        intent.putExtra("key_group_members", groupMember)
                        intent.putExtra("isDeleteEnabled", false)
                        // Position 0, since the list passed to the viewer holds exactly one entry.
                        intent.putExtra("position", 0)
                        intent.putExtra("message_id", filesList[pos].messageId)
                        intent.putExtra("download_url", filesList[pos].attachment)
                        intent.putParcelableArrayListExtra("key_photo_list", list)
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(
                            requireView().context, "Something went wrong, try later.", Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

        }


    }

    /**
     * Looks up each child view once, when the holder is created, so binding does not repeat
     * findViewById.
     */
    class FilesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_file_thumb)
        val ivExtension: ImageView = itemView.findViewById(R.id.iv_file_extension)
        val tvFileName: TextView = itemView.findViewById(R.id.tv_attachment_file_name)
        val ivVideoPlay: ImageView = itemView.findViewById(R.id.iv_play_video)

    }
}
