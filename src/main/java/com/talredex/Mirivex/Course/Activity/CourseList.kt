/*
 * Shows a navigable list of courses and subfolders from one folder, either passed in the launching
 * intent or downloaded and parsed from a feed. Each resume runs retreiveFeed, which either reuses
 * the held folder or builds a URL and starts a download; onFeedRetrevied then stores the parsed
 * folder and calls setList. setList either waits behind a YubiKey prompt or fills the list through
 * CustomAdapter, whose row tags carry the Course or Folder that onListClicked and onLongItemClick
 * read back. Course clicks open a dialer, map, details, content, media or web view screen, and
 * folder clicks start another CourseList for that subfolder.
 */
package com.talredex.Mirivex.Course.Activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels

import com.bumptech.glide.Glide
import com.talredex.Mirivex.R
import com.talredex.Mirivex.ApplicationController.ApplicationController
import com.talredex.Mirivex.Common.Activity.BaseActivity
import com.talredex.Mirivex.Common.Activity.BaseRetrieveListActivity
import com.talredex.Mirivex.Course.Model.Course
import com.talredex.Mirivex.Course.Model.Folder
import com.talredex.Mirivex.Course.Parser.CourseHandler
import com.talredex.Mirivex.District.Activity.SchoolCategoryListActivity
import com.talredex.Mirivex.District.Activity.SchoolDataReader
import org.apache.http.message.BasicNameValuePair
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask
import com.talredex.Mirivex.Utils.Utils
import com.talredex.Mirivex.WebView.Activity.URLWebView
import com.talredex.Mirivex.XCampusMap.Activity.CampusMap
import com.talredex.Mirivex.pkard.PkardWebViewActivity
import com.talredex.Mirivex.yubico.YKWebviewActivity
import com.yubico.yubikit.android.YubiKitManager
import com.yubico.yubikit.android.transport.usb.UsbConfiguration
import com.yubico.yubikit.android.transport.usb.UsbYubiKeyDevice
import com.yubico.yubikit.core.Logger

import java.util.Objects

class CourseList : BaseRetrieveListActivity() {

    /**
     * Folder whose courses and subfolders are listed; comes from the "folder" extra or from the
     * parser after a download, and is cleared before each new download.
     */
    private var folder: Folder? = null
    /**
     * Passed on unchanged as the "Param" extra to the schools screen.
     */
    private var param: String? = null
    private var title: String? = null
    /**
     * Sent as the "mid" feed parameter; defaults to 11, and 17 selects the generic header drawable
     * in setListItem.
     */
    private var moduleID: Int = 0
    /**
     * String resource id used as the screen header when no title is given, and as part of the
     * download cache key.
     */
    private var headerResource: Int = 0
    private var feedResource: Int = 0
    /**
     * Default 11 means no "smid" parameter is sent; any other value is sent and also names the
     * header drawable.
     */
    private var submoduleID: Int = 0
    private var isDistrict: Boolean = false
    /**
     * Title extra if present, otherwise the text of headerResource.
     */
    private var header: String? = null
    private var showSingleItem: Boolean = false
    /**
     * Screen opened for type 0 courses that have subtext or sections.
     */
    private var detailsActivityClass: Class<*> = CourseDetails::class.java
    /**
     * Parser handed to every download task; its folder is read back in onFeedRetrevied.
     */
    private val parser = CourseHandler()
    /**
     * Folder id from the "iservguid" extra, sent so the feed returns that folder's contents.
     */
    private var iservguid: String? = null
    private var strURL: String? = null

    /**
     * Created only on the first setList call while the YubiKey pop-up is enabled, so USB discovery
     * is set up once per activity.
     */
    private var yubikit: YubiKitManager? = null

    /**
     * Supplies the handleYubiKey flag that turns USB discovery on and off.
     */
    private val viewModel: DeviceViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.context = this
        val iBundle = this.intent.extras
        // Any extras missing makes this non-null assertion throw before the later lookups run.
        isDistrict = iBundle!!.getBoolean("isDistrict", false)

        // Defaults apply when the launcher omits the extras, as for subfolder screens started from
        // onListClicked.
        feedResource = this.intent.getIntExtra("feed", R.string.coursesFeed)
        headerResource = this.intent.getIntExtra("header", R.string.course)
        moduleID = this.intent.getIntExtra("ModuleID", 11)
        submoduleID = this.intent.getIntExtra("SubModuleID", 11)
        title = this.intent.getStringExtra("Title")
        param = this.intent.getStringExtra("Param")
        showSingleItem = resources.getBoolean(R.bool.showSingleCourses)

        // For example, with no Title extra and the default header, the course string resource
        // becomes the header.
        header = this.title ?: (this.getString(headerResource))
        try {
            val bundle = this.intent.extras!!
            if (bundle.containsKey("iservguid")) {
                iservguid = bundle.getString("iservguid")
                Log.d(TAG, "Found GUID")
            }
            if (bundle.containsKey("folder")) {
                folder = bundle.getParcelable("folder")
                Log.d(TAG, "Found Folder")
            }

        } catch (e: NullPointerException) {
            Log.d(TAG, "No bundle found")
        }

        setText(header)
        // talkback
        titleTextView.contentDescription = header

        // The forward button to the schools screen appears only in district mode once schools have
        // been saved.
        if (isDistrict) {
            if (ApplicationController.isSchoolsSaved) {
                forwardButton.visibility = View.VISIBLE
                forwardTextView.text = resources.getString(R.string.schools)
                forwardTextView.visibility = View.VISIBLE
            }
        }
    }



    /**
     * Reloading on every resume means returning from a child screen refreshes or rebuilds the
     * list.
     */
    override fun onResume() {
        super.onResume()
        this.retreiveFeed()

    }

    /**
     * Chooses between showing the held folder and downloading it again; progress stays visible
     * until setList, the empty path or onFeedRetrevied hides it.
     */
    override fun retreiveFeed() {
        progressBar.visibility = View.VISIBLE




            // A held folder is reused outside district mode; in district mode it is reused only
            // while fromDetails is set, so otherwise each resume downloads again.
            if (folder != null && (!isDistrict || fromDetails)) {
                setList()
            } else {
                // Cleared so a stale folder is not shown if the download returns nothing.
                folder = null

                val urlParms = ArrayList<BasicNameValuePair>()
                urlParms.add(BasicNameValuePair("mid", ("" + moduleID)))
                // The trim drops leading and trailing spaces and control characters before the id
                // goes into the URL.
                iservguid?.let { guid ->
                    urlParms.add(BasicNameValuePair("iservguid", guid.trim { it <= ' ' }))
                }

                if (submoduleID != 11)
                    urlParms.add(BasicNameValuePair("smid", ("" + submoduleID)))

                // District feeds need a school parameter; with none available the screen shows the
                // empty text followed by the title, and no download starts.
                if (isDistrict) {
                    val parms = SchoolDataReader.getSchoolFeedParms(context, moduleID.toString())
                    if (parms != null)
                        urlParms.add(parms)
                    else {
                        progressBar.visibility = View.GONE;
                        val emptyText = findViewById<TextView>(R.id.empty)
                        emptyText.text = resources.getString(R.string.empty_text) + " " + title
                        listView.emptyView = emptyText
                        listView.adapter = null
                        return;
                    }
                }

                // Query pairs are appended to the URL built from the feed resource, for example
                // mid=11 and smid=4 when SubModuleID is 4.
                strURL = Utils.buildFeedUrl(this, feedResource, urlParms)
                // The cache key joins the header resource id and module id, so screens with the
                // same header and module share one key.
                downloadTask = DownloadOrRetreiveTask(
                    this, headerResource.toString() + "_" + moduleID, null,
                    strURL, parser, true, this
                )
                downloadTask.execute()
            }

    }


    override fun setList() {

        // When the YubiKey pop-up is enabled, this method shows only the prompt and never calls
        // setListItem. The first call creates the YubiKitManager and adds its observer tied to
        // this activity's lifecycle; later calls keep them.
        if (resources.getBoolean(R.bool.isYubiKeyPopUpEnabled)) {
            yubikeyPrompt()
            if (yubikit != null) return
            yubikit = YubiKitManager(this)
            viewModel.handleYubiKey.observe(this@CourseList) { handleYubiKey ->
                if (handleYubiKey) {
                    Logger.d("Enable listening")
                    yubikit?.startUsbDiscovery(
                        UsbConfiguration()
                    ) { device: UsbYubiKeyDevice ->
                        courseListUsbCallback(
                            device
                        )
                    }
                } else {
                    Logger.d("Disable listening")

                    yubikit?.stopUsbDiscovery()
                }
            }
        } else {
            setListItem()
        }


    }

    /**
     * Hides the spinner and uses the list's empty view to ask for the key, since no adapter is set
     * on this path.
     */
    fun yubikeyPrompt() {
        progressBar.visibility = View.GONE
        val emptyText = findViewById<TextView>(R.id.empty)
        emptyText.text = "Insert or tap your YubiKey"
        listView.emptyView = emptyText
    }

    /**
     * Fills the list and then decides whether to show it, report no results, or skip straight to
     * the only item.
     */
    fun setListItem() {
        listView.adapter = CustomAdapter(
            this@CourseList.context as Activity,
            folder,
            R.layout.course_courselist_referencesrow
        )
        if (listView.count == 0) {
            val emptyText = findViewById<TextView>(R.id.empty)
            emptyText.text = getString(R.string.noresults)
            listView.emptyView = emptyText
            // Removing the adapter lets the empty view with the no-results text show.
            listView.adapter = null
        } else {
            // With showSingleItem on, a one-row list is opened directly, except in district mode
            // with saved schools, where the list stays so the schools button remains usable.
            if (showSingleItem && listView.count < 2) {
                if (isDistrict
                    && ApplicationController.isSchoolsSaved
                ) {
                    listView.visibility = View.VISIBLE
                    listView.requestFocus()
                    setListPositon()
                } else {
                    // If we need to skip showing the course list then directly invoke the onclick
                    // of the item.
                    val view = listView.getChildAt(0)
                    listView.visibility = View.GONE
                    val row = listView.adapter.getView(0, view, listView)
                    // Zero animations hide the brief pass through this screen when it finishes
                    // right after opening the item.
                    overridePendingTransition(0, 0)
                    onListClicked(row)
                    finish()
                }
            } else {

                val imageView = findViewById<ImageView>(R.id.common_baseretreivelistactivity_placeHolder)
                // Module 17 uses the single header drawable; other modules use one per submodule,
                // so submodule 4 looks up "referenceheader_4".
                val placeHolder: Drawable? = if (moduleID != 17) {
                    Utils.getCustomDrawable(context, "referenceheader_$submoduleID")
                } else {
                    Utils.getCustomDrawable(context, "referenceheader")
                }
                if (placeHolder != null) {
                    imageView.visibility = View.VISIBLE
                    imageView.background = placeHolder
                } else {
                    imageView.visibility = View.GONE
                }
                listView.visibility = View.VISIBLE
                listView.requestFocus()
                setListPositon()
            }

        }
        progressBar.visibility = View.INVISIBLE
    }


    /**
     * A 200 status with no parsed folder shows no results; any other status hides progress and
     * shows dialog 1.
     */
    override fun onFeedRetrevied(statusCode: Int) {
        if (statusCode == 200) {
            if (parser.folder == null) {
                progressBar.visibility = View.INVISIBLE
                val text = findViewById<TextView>(R.id.empty)
                text.text = resources.getString(R.string.noresults)
                listView.emptyView = text
                listView.adapter = null
            } else {
                // Kept in the field so later resumes can reuse it through retreiveFeed without
                // downloading.
                folder = parser.folder
                setList()
            }
        } else {
            progressBar.visibility = View.INVISIBLE
            showDialog(1)
        }
    }

    /**
     * Lists the folder's courses first and its subfolders after them, with row counts fixed when
     * the adapter is built.
     */
    class CustomAdapter(
        var context: Activity,
        var folder: Folder?,
        var resource: Int
    ) : BaseAdapter() {

        var courseCount = 0
        private var subfolderCount = 0

        /**
         * A null folder leaves both counts at zero, giving an empty list.
         */
        init {
            if (folder != null) {
                courseCount = this.folder!!.courseCount
                subfolderCount = this.folder!!.subfolderCount
            }
        }

        /**
         * Builds or reuses a row, fills its label, icon and arrow, and tags it with a map holding
         * the item under "course", "folder" or "DontShow".
         */
        override fun getView(position: Int, row: View?, parent: ViewGroup): View {
            var row = row
            if (row == null) {
                val inflater = context.layoutInflater
                row = inflater.inflate(resource, null)
            }

            // Only the references row layout is filled here; other layouts pass through with
            // padding cleared and no tag set.
            if (resource == R.layout.course_courselist_referencesrow) {

                val lblText = row!!.findViewById<View>(R.id.courses_references_label) as TextView

                var name = ""
                var image: String? = null
                var addArrow = false
                val rowInfo = HashMap<String, Any>()
                // Positions index courses first: with 3 courses and 2 subfolders, position 4 maps
                // to subfolder index 4 - 3 = 1.
                if (position < courseCount) {
                    val course = folder!!.getCourses()[position] as Course
                    name = course.name
                    image = course.image
                    val details = course.subtext
                    // The arrow marks courses that lead somewhere: subtext, sections, a link, an
                    // attachment or content.
                    if (details.isNotEmpty()) {
                        addArrow = true
                    } else if (course.sectionCount != 0) {
                        addArrow = true
                    } else if (course.link.isNotEmpty()) {
                        addArrow = true
                    } else if (course.attachment.isNotEmpty()) {
                        addArrow = true
                    } else if (course.content.isNotEmpty()) {
                        addArrow = true
                    }
                    rowInfo["course"] = course

                } else if (position < subfolderCount + courseCount) {
                    val subFolder = folder!!.getSubfolders()[position - courseCount] as Folder
                    name = subFolder.name
                    addArrow = true
                    rowInfo["folder"] = subFolder
                } else {
                    name = "DontShow"
                    rowInfo["DontShow"] = ""
                }

                row.tag = rowInfo

                val imgView = row.findViewById<View>(R.id.course_row_icon) as ImageView

                // A course whose name is "DontShow" in any case is also drawn blank without an
                // arrow.
                if ("DontShow".equals(name, ignoreCase = true)) {
                    lblText.text = " "
                } else {
                    lblText.text = name
                    // The icon and stripe are shown or hidden together, and reused rows are reset
                    // when the course has no image.
                    if (image != null && image.isNotEmpty()) {
                        imgView.visibility = View.VISIBLE
                        Glide.with(context).load(image).placeholder(R.drawable.imageprogress).into(imgView)
                        row.findViewById<View>(R.id.course_row_stripe).visibility = View.VISIBLE
                    } else {
                        imgView.visibility = View.GONE
                        row.findViewById<View>(R.id.course_row_stripe).visibility = View.GONE
                    }
                }

                val imageView = row.findViewById<View>(R.id.courses_references_arrow) as ImageView
                if ("DontShow".equals(name, ignoreCase = true) || !addArrow) {
                    imageView.visibility = View.GONE
                } else {
                    imageView.visibility = View.VISIBLE
                }
            }
            row!!.setPadding(0, 0, 0, 0)
            // The context must be a BaseActivity, or this cast throws.
            return (context as BaseActivity).getCustomRow(context, row)
        }

        override fun getCount(): Int {
            // Courses plus subfolders; this sets how many rows the list requests.
            return courseCount + subfolderCount
        }

        /**
         * Returns an empty string for positions outside both ranges.
         */
        override fun getItem(position: Int): Any {
            var item: Any = ""
            if (position < courseCount) {
                item = folder!!.getCourses()[position]
            } else if (position < subfolderCount + courseCount) {
                item = folder!!.getSubfolders()[position - courseCount]
            }
            return item

        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }



    /**
     * Clears fromDetails so this list downloads again on the next resume after the schools screen.
     */
    override fun onForwardButtonPressed(v: View) {
        super.onForwardButtonPressed(v)
        if (ApplicationController.isDistrictApp
            && isDistrict
        ) {
            fromDetails = false
            val schoolsIntent = Intent(this, SchoolCategoryListActivity::class.java)
            schoolsIntent.putExtra("ModuleID", moduleID)
            schoolsIntent.putExtra("Param", param)
            startActivityForResult(schoolsIntent, 0)
        }
    }



    override fun onListItemClick(l: ListView, v: View, position: Int, l1: Long) {
        this.onListClicked(v)
    }


    /**
     * Reads the tag set by CustomAdapter.getView and routes by its key: courses to a handler
     * screen or app, folders to a nested CourseList, anything else to a toast.
     */
    private fun onListClicked(v: View) {
        val contents = v.tag as HashMap<*, *>
        val isFrombottomBar = this.intent.getBooleanExtra("fromBottom", false)

        if (contents.containsKey("course")) {
            val course = contents["course"] as Course
            Log.d(TAG, "Selected Course " + course.name)

            // Bottom bar launches use a "BottomBar_" prefix on the event.
            if (isFrombottomBar) {
                ApplicationController.sendTrackerEvent(
                    " Selected BottomBar_" + course.name, "BottomBar_" + activityTitle
                )
            } else {
                ApplicationController.sendTrackerEvent(
                    " Selected " + course.name, activityTitle.toString()
                )
            }

            var fileLink: String? = null
            // Text from the first "tel:" onward is dialed, so "Call tel:5551234" dials
            // "tel:5551234"; a phone link ends handling before the type checks.
            if (course.link != null && course.link.contains("tel:")) {
                var s = course.link.substring(course.link.indexOf("tel:"))
                if (!TextUtils.isEmpty(s)) {
                    val intent = Intent(Intent.ACTION_DIAL)
                    if (!s.contains("tel:"))
                        s = "tel:$s"
                    intent.data = Uri.parse(s)
                    startActivity(intent)
                }
                return
            } else if (course.linkType != null && "map".equals(course.linkType, ignoreCase = true)) {
                val intent = Intent(this, CampusMap::class.java)
                intent.putExtra("Url", course.link)
                intent.putExtra("ModuleID", moduleID)
                intent.putExtra("Callingfrom", "CourseList")
                intent.putExtra("Title", course.name)
                startActivity(intent)
                return
            }

            // Course types: 0 entry, 1 link, 2 attachment, 3 content
            if (course.type == 1) {
                fileLink = course.link
            } else if (course.type == 2) {
                fileLink = course.attachment
            }

            // Type 0 and type 3 leave fileLink null, and their branches do not use the extension.
            val extension = Utils.getFileExtension(fileLink)

            // A type 0 course with neither subtext nor sections matches no branch, so the click
            // does nothing.
            if (course.type == 0 && (course.subtext.isNotEmpty()
                        || course.sectionCount != 0)
            ) {
                val intent = Intent(this, detailsActivityClass)
                intent.putExtra("ModuleID", moduleID)
                intent.putExtra("Title", "Details")
                intent.putExtra("course", course as Parcelable)
                intent.putExtra("header", headerResource)
                startActivityForResult(intent, 0)
            } else if (course.type == 3) {
                val intent = Intent(this, ContentDetails::class.java)
                intent.putExtra("Title", "Details")
                intent.putExtra("name", course.name)
                intent.putExtra("content", course.content)
                startActivityForResult(intent, 0)
            } else if (course.type == 2) {
                // Pkard-secured attachments use the Pkard web view; the rest use the plain URL web
                // view.
                val intent: Intent = if (course.isPkardSecurity) {
                    Intent(this, PkardWebViewActivity::class.java)
                } else {
                    Intent(this, URLWebView::class.java)

                }
                intent.putExtra("Link", fileLink)
                intent.putExtra("Callingfrom", "CourseList")
                intent.putExtra("Title", course.name)
                startActivityForResult(intent, 0)
            } else if (course.type == 1) {
                // PDFs are recognised by extension or by Utils.isUrlFile, and open in a web view
                // like attachments.
                if ("pdf".equals(extension, ignoreCase = true)
                    || Utils.isUrlFile(fileLink, Utils.FileType.PDF, true)
                ) {
                    val intent: Intent = if (course.isPkardSecurity) {
                        Intent(this, PkardWebViewActivity::class.java)
                    } else {
                        Intent(this, URLWebView::class.java)

                    }
                    intent.putExtra("Link", fileLink)
                    intent.putExtra("Callingfrom", "CourseList")
                    intent.putExtra("Title", course.name)
                    startActivityForResult(intent, 0)
                } else if ("mp4".equals(extension, ignoreCase = true) || "mp3".equals(
                        extension,
                        ignoreCase = true
                    )
                    || "m4a".equals(extension, ignoreCase = true)
                ) {
                    // Media links go to whichever installed app handles ACTION_VIEW for the URI.
                    Intent(Intent.ACTION_VIEW, Uri.parse(fileLink)).also { startActivity(it) }
                } else {
                    // Progress shows while the chosen web view starts; the YubiKey web view is
                    // used only for unsecured links when isYubiKeyEnabled is set.
                    progressBar.visibility = View.VISIBLE
                    val intent: Intent = if (course.isPkardSecurity) {
                        Intent(this, PkardWebViewActivity::class.java)
                    } else {
                        if (resources.getBoolean(R.bool.isYubiKeyEnabled)) {
                            Intent(this, YKWebviewActivity::class.java)
                        } else {
                            Intent(this, URLWebView::class.java)
                        }

                    }

                    intent.putExtra("Link", fileLink)
                    intent.putExtra("Callingfrom", "CourseList")
                    intent.putExtra("Title", course.name)
                    if (course.linkType != null)
                        // "useBrowser" is true only for link type "external", compared ignoring
                        // case.
                        intent.putExtra("useBrowser", ("external".equals(course.linkType, ignoreCase = true)))
                    startActivityForResult(intent, 0)
                }
            }
        } else if (contents.containsKey("folder")) {
            val folder = contents["folder"] as Folder
            Log.d(TAG, "Selected Folder " + folder.name)

            val guid = folder.id
            // Starts another CourseList with only ModuleID and Title, so feed, header, submodule
            // and district flag fall back to their defaults there.
            val intent = Intent(this, javaClass)
            intent.putExtra("ModuleID", moduleID)
            intent.putExtra("Title", folder.name)
            if (this.folder != null) {
                // Under a partial folder only the subfolder id is passed, so the new screen
                // downloads it; otherwise the subfolder itself is passed and shown without a
                // download.
                if (this.folder!!.isPartial) {
                    intent.putExtra("iservguid", guid)
                    Log.d(TAG, "Partial folder")
                } else {
                    intent.putExtra("folder", folder as Parcelable)
                    Log.d(TAG, "Full folder")
                }
            } else {
                intent.putExtra("folder", folder as Parcelable)
                Log.d(TAG, "Full folder")
            }
            startActivityForResult(intent, 0)

            // Tracking event for the selected folder.
            if (isFrombottomBar) {
                ApplicationController.sendTrackerEvent(
                    "Folder Selected ", "BottomBar_" + activityTitle.toString().replace(" ", "_"),
                    "BottomBar_" + folder.name.replace(" ", "_"), 0

                )
            } else {
                ApplicationController.sendTrackerEvent(
                    "Folder Selected ",
                    activityTitle.toString().replace(" ", "_"), folder.name.replace(" ", "_"), 0

                )
            }
        } else {
            Toast.makeText(context, "No Details Found", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * With usePdfShare on, long-pressing a course with a PDF attachment offers Email or Print;
     * returning true consumes the press only when the dialog is shown.
     */
    override fun onLongItemClick(listView2: ListView, view: View, position: Int, l: Long): Boolean {
        if (resources.getBoolean(R.bool.usePdfShare)) {
            val contents = view.tag as HashMap<*, *>
            if (contents.containsKey("course")) {
                val course = Objects.requireNonNull(contents["course"]) as Course


                val attachment = course.attachment
                val title = course.name
                if (attachment.isNotEmpty() && Utils.getContentType(attachment) == Utils.FileType.PDF) {


                    val items = arrayOf("Email", "Print")

                    AlertDialog.Builder(context).apply {
                        setItems(items) { _, which ->
                            if (items[which] == "Email"
                            ) {
                                // The message embeds the course name, the app name and the
                                // attachment URL.
                                val text =
                                    "I think you might like $title from " +
                                            this@CourseList.context.resources.getString(R.string.app_name) +
                                            "\n\n" +
                                            " $attachment" +
                                            " \n Thanks"


                                Utils.showEmailShareDialog(
                                    this@CourseList.context as Activity, title, text
                                )
                            } else if (items[which] == "Print") {
                                // Print opens the PDF attachment in the URL web view with this
                                // class's tag as the caller.
                                val pdfIntent =
                                    Intent(this@CourseList.context, URLWebView::class.java)
                                pdfIntent.putExtra("Link", attachment)
                                pdfIntent.putExtra("Callingfrom", TAG)
                                pdfIntent.putExtra("Title", title)
                                startActivityForResult(pdfIntent, 0)

                            }
                        }
                    }.create().show()
                    return true
                }
            }
        }
        return false
    }

    companion object {
        /**
         * Shared by every CourseList instance rather than held per screen; it lets district lists
         * reuse their folder in retreiveFeed, and the schools button clears it.
         */
        private var fromDetails = false
        private const val TAG = "CourseList"
    }
}
