/*
 * Shows a list of bulletin items downloaded as JSON. Each item gets a dot that marks it read or
 * unread, and the read state is kept in private SharedPreferences under each item's GUID. onCreate
 * reads the intent extras and then either hands off to CustomBulletinsCategory or calls
 * retreiveFeed. retreiveFeed builds the query parameters and starts a DownloadOrRetreiveTask with
 * this activity as listener, so the result comes back through onGsonReceived, which calls setList
 * to filter the items and fill CustomAdapter. Tapping a row marks it read and opens a detail or
 * web view, while the forward button opens a school or category picker whose result sets
 * strFilterBy and fetches again.
 */
package com.talredex.Mirivex.Bulletins.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Bulletins.Model.BulletinsData;
import com.talredex.Mirivex.Bulletins.Parser.BulletinFeedParser;
import com.talredex.Mirivex.Common.Activity.BaseRetrieveListActivity;
import com.talredex.Mirivex.District.Activity.SchoolCategoryListActivity;
import com.talredex.Mirivex.District.Activity.SchoolDataReader;
import org.apache.http.message.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.NewsFeedParser.Model.NewsItem;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.WebView.Activity.URLWebViewAPI;

import java.util.ArrayList;
import java.util.List;

public class Bulletins extends BaseRetrieveListActivity implements OnGsonRetreivedListener {

    private BulletinsData data;
    private ArrayList<NewsItem> newsItems;
    private String mID;
    /**
     * Holds one boolean per item GUID, set to true once the item is opened, plus the summary key
     * "bulletins_all_read" written by UpdateAllReadForBadgeCount.
     */
    protected SharedPreferences mPrefs;
    /**
     * An empty string means no category filter; otherwise items are kept only when their category
     * equals this value, ignoring case.
     */
    private String strFilterBy = "";
    /**
     * Falls back to 12 when the intent has no "ModuleID" extra, and feeds both the "mid" query
     * parameter and the "bulletins_" cache key.
     */
    private int callingFromModule;

    private TextView backgroundTextView;

    private String feedId;
    private boolean isDistrict;
    /**
     * True only when a non-empty "feedId" extra was given; it adds a "feedid" parameter and is
     * also passed as the last DownloadOrRetreiveTask argument outside the district-school branch.
     */
    private boolean filterByFeed;
    private int smid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getSharedPreferences("BulletinsPrefs", Context.MODE_PRIVATE);

        // getExtras() is dereferenced directly, so this activity must always be started with at
        // least one extra.
        int moduleId = getIntent().getExtras().getInt("ModuleID");
        smid=getIntent().getExtras().getInt("SubModuleID");
        // When "isInitialCategory" is set, the module and submodule ids are forwarded to the
        // category screen and this activity finishes, so it never appears in the back stack or
        // loads a feed.
        boolean possibleInitalCategoryList = getIntent().getBooleanExtra("isInitialCategory",false);
        if(possibleInitalCategoryList)
        {
            Intent intent = new Intent(context, CustomBulletinsCategory.class);
            intent.putExtra("ModuleID",moduleId);
            intent.putExtra("SubModuleID", smid);
            startActivity(intent);
            finish();
        } else {
            backgroundTextView = (TextView) findViewById(R.id.empty);
            //Get where we are comming from to set header text
            String title = getIntent().getStringExtra("Title");
            isDistrict = getIntent().getExtras().getBoolean("isDistrict", false);

            if (title == null) {
                setText(R.string.bulletinsheading);
            } else {
                setText(title);
            }
            callingFromModule = getIntent().getIntExtra("ModuleID", 12);

            // The module id sent to SchoolDataReader.getSchoolFeedParms is fixed at "12", whatever
            // ModuleID the intent carried.
            mID = String.valueOf(12);

            feedId = getIntent().getStringExtra("feedId");
            filterByFeed = !TextUtils.isEmpty(feedId);

            // In a district app with saved schools the forward button starts out labelled as the
            // schools picker; setList may later relabel it.
            if (ApplicationController.isDistrictApp && ApplicationController.isSchoolsSaved) {
                forwardButton.setVisibility(View.VISIBLE);
                forwardTextView.setText(getResources().getString(R.string.schools));
                forwardTextView.setVisibility(View.VISIBLE);
            }
            if (getIntent().hasExtra("filterBy")) {
                strFilterBy = getIntent().getStringExtra("filterBy");
            }
            retreiveFeed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The read-all flag is recomputed after the base handling, so leaving by either back path
        // records whether every listed item has been opened.
        UpdateAllReadForBadgeCount();
    }

    @Override
    protected void onBackButtonPressed(View view) {
        super.onBackButtonPressed(view);

        UpdateAllReadForBadgeCount();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void retreiveFeed() {
        // The progress bar stays visible until onGsonReceived or setList hides it, or until the
        // early return in the district branch.
        progressBar.setVisibility(View.VISIBLE);
        List feedParms = new ArrayList();
        if (filterByFeed)
            feedParms.add(new BasicNameValuePair("feedid", feedId));

        backgroundTextView.setVisibility(View.GONE);
        // Clearing data and the adapter first means a refetch after a picker result never shows
        // the previous list while the download runs.
        data = null;
        listView.setAdapter(null);

        BulletinFeedParser parser = new BulletinFeedParser(this);

        if (ApplicationController.isDistrictApp) {
            if (isDistrict) {
                // With no saved school parameter, the screen shows a prompt to pick a category and
                // returns without starting a download.
                BasicNameValuePair schoolNvp = SchoolDataReader.getSchoolFeedParms(context, mID);
                if (schoolNvp == null) {
                    listView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    backgroundTextView.setVisibility(View.VISIBLE);
                    backgroundTextView.setText("Select a category to see Bulletins");
                    return;
                }
                feedParms.add(schoolNvp);
                feedParms.add(new BasicNameValuePair("mid", callingFromModule + ""));
                feedParms.add(new BasicNameValuePair("smid", smid + ""));
                feedParms.add(new BasicNameValuePair("format", "json"));

                String url = Utils.buildFeedUrl(this, R.string.bulletinsFeed, feedParms);
                // For ModuleID 12 the key is "bulletins_12", as in the other branches, but the
                // fourth argument here is plain "bulletins" rather than "bulletins12", and the
                // last argument is always true.
                downloadTask = new DownloadOrRetreiveTask(
                        this,
                        "bulletins_" + callingFromModule,
                        null,
                        "bulletins",
                        url,
                        data,
                        BulletinsData.class,
                        parser,
                        true, this);
                downloadTask.execute();
            } else {
                // Builds the same parameters as the district branch minus the school pair, in the
                // order mid, smid, format after any feedid.
                if (data == null || data.getItem().getNewsItems().isEmpty()) {
                    feedParms.add(new BasicNameValuePair("mid", callingFromModule + ""));
                    feedParms.add(new BasicNameValuePair("smid", smid + ""));
                    feedParms.add(new BasicNameValuePair("format", "json"));

                    String url = Utils.buildFeedUrl(this, R.string.bulletinsFeed, feedParms);
                    downloadTask = new DownloadOrRetreiveTask(
                            this,
                            "bulletins_" + callingFromModule,
                            null,
                            "bulletins" + callingFromModule,
                            url,
                            data,
                            BulletinsData.class,
                            parser,
                            filterByFeed, this);
                    downloadTask.execute();
                } else onGsonReceived(data, 200);
            }
        } else {
            if (data == null || data.getItem().getNewsItems().isEmpty()) {
                feedParms.add(new BasicNameValuePair("mid", callingFromModule + ""));
                feedParms.add(new BasicNameValuePair("smid", smid + ""));
                feedParms.add(new BasicNameValuePair("format", "json"));

                String url = Utils.buildFeedUrl(this, R.string.bulletinsFeed, feedParms);
                downloadTask = new DownloadOrRetreiveTask(
                        this,
                        "bulletins_" + callingFromModule,
                        null,
                        "bulletins" + callingFromModule,
                        url,
                        data,
                        BulletinsData.class,
                        parser,
                        filterByFeed, this);
                downloadTask.execute();
            } else onGsonReceived(data, 200);
        }

    }


    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {

        // The GUID is saved as read before navigation, so the dot stays grey even if the next
        // screen fails to open.
        mPrefs.edit().putBoolean(newsItems.get(position).getiServGUID(), true).apply();
        ImageView badgeView = (ImageView) v.findViewById(R.id.bulletins_row_dot);
        badgeView.setImageDrawable(null);
        // Applies the same grey tint CustomAdapter uses for read rows, so the tapped row updates
        // without waiting for a redraw.
        badgeView.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.checklist_empty_radio_color), PorterDuff.Mode.SRC_IN);

        try {
            Intent intent = new Intent();
            // An item with no description opens in the web view, using its first attachment's URL
            // when one exists and its link otherwise. An item with a description goes to
            // BulletinsDetails, which receives the whole NewsItem as an extra.
            if (newsItems.get(position).isDescriptionEmpty()) {
                if (!newsItems.get(position).getAttachment().isEmpty() && newsItems.get(position).getAttachment().get(0).getUrl() != null) {
                    intent.setClass(this, URLWebViewAPI.class);
                    intent.putExtra("Url", newsItems.get(position).getAttachment().get(0).getUrl());
                } else {
                    intent.setClass(this, URLWebViewAPI.class);
                    intent.putExtra("Url", newsItems.get(position).getLink());
                }
            } else {
                intent.setClass(this, BulletinsDetails.class);
                intent.putExtra("details", newsItems.get(position));
            }

            startActivity(intent);

            // The analytics labels replace spaces with underscores and carry a prefix when opened
            // from the bottom bar; for example, the title "Bus Delays" becomes
            // "BottomBar_Bus_Delays".
            if (getIntent().getBooleanExtra("fromBottom", false)) {
                ApplicationController.sendTrackerEvent("Selected News Item",
                        "BottomBar_" + getActivityTitle().toString().replace(" ", "_"), "BottomBar_" + newsItems.get(position).getTitle().replace(" ", "_"), 0);
            } else {
                ApplicationController.sendTrackerEvent("Selected News Item",
                        getActivityTitle().toString().replace(" ", "_"), newsItems.get(position).getTitle().replace(" ", "_"), 0);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // Recomputed on every tap, because opening this item may have been the last unread one.
        UpdateAllReadForBadgeCount();
    }


    @Override
    protected void onForwardButtonPressed(View view) {
        // Both pickers use request code 0. The non-district path reads categories from data, so it
        // relies on a feed having already arrived.
        if (ApplicationController.isDistrictApp) {
            Intent schoolListIntent = new Intent(this, SchoolCategoryListActivity.class);
            schoolListIntent.putExtra("ModuleID", 12);
            startActivityForResult(schoolListIntent, 0);
        } else {
            Intent intent = new Intent(this, BulletinsCategories.class);
            intent.putStringArrayListExtra("categories", data.getItem().getCategories());
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without "filterBy", such as a cancelled picker, keeps the current filter, yet
        // the feed is still fetched again.
        if (data != null && data.hasExtra("filterBy"))
            strFilterBy = data.getStringExtra("filterBy");

        retreiveFeed();
    }

    @Override
    protected void setList() {

        // Both branches rebuild newsItems from scratch, so positions in onListItemClick index the
        // filtered list, not the raw feed.
        if (strFilterBy.length() > 0) {
            newsItems = new ArrayList<>();
            for (NewsItem item : data.getItem().getNewsItems()) {
                if (item.getCategory().equalsIgnoreCase(strFilterBy)) {
                    // Turns the HTML description into plain text and writes it back into the
                    // shared NewsItem, so BulletinsDetails receives the stripped text.
                    // FROM_HTML_MODE_LEGACY requires API level 24.
                    String unescapedHtml = Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_LEGACY).toString();
                    item.setDescription(unescapedHtml);
                    newsItems.add(item);
                }
            }
            listView.setAdapter(new CustomAdapter(this, newsItems, R.layout.bulletins_bulletins_row));
            listView.setVisibility(View.VISIBLE);
            listView.requestFocus();
        } else {
            newsItems = new ArrayList<>();
            for (NewsItem item : data.getItem().getNewsItems()) {
                String unescapedHtml = Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_LEGACY).toString();
                item.setDescription(unescapedHtml);
                newsItems.add(item);
            }
            listView.setAdapter(new CustomAdapter(this, newsItems, R.layout.bulletins_bulletins_row));
            listView.setVisibility(View.VISIBLE);
            listView.requestFocus();
            // The categories button appears only when the list is unfiltered and the feed has at
            // least two categories, and its label replaces any "schools" label set in onCreate.
            if (data.getItem().getCategories().size() > 1) {
                forwardButton.setVisibility(View.VISIBLE);
                forwardTextView.setText(getResources().getString(R.string.categories));
                forwardTextView.setVisibility(View.VISIBLE);
            }
        }
        progressBar.setVisibility(View.GONE);
        setListPositon();
    }

    /**
     * Binds each NewsItem to a bulletins row, reusing recycled views through ViewHolder and
     * deciding the dot's look from the stored read flag.
     */
    private class CustomAdapter extends ArrayAdapter<NewsItem> {
        private final int resourceID;

        CustomAdapter(Context context, List<NewsItem> objects, int resourceID) {
            super(context, resourceID, objects);
            this.resourceID = resourceID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Only a newly inflated row gets its holder and initial grey tint; recycled rows get
            // their holder back from the view tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(resourceID, null);
                viewHolder = new ViewHolder(convertView);
                viewHolder.dot.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.checklist_empty_radio_color), PorterDuff.Mode.SRC_IN);

                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            convertView.setSelected(true);
            viewHolder.label.setText(getItem(position).getTitle());
            String description = getItem(position).getShortdescription();
            // The short description is rendered as HTML only when it is present; otherwise a
            // recycled row's text is cleared.
            if (description!=null&&!description.isEmpty()) {
                viewHolder.des.setText(Html.fromHtml(description));
            } else viewHolder.des.setText("");
            String dateString = getDateString(getItem(position).getPubDate());

            viewHolder.Date.setText(dateString);


            // Read items show no foreground image over a grey background; unread items show the
            // bluecircle drawable with the same tint on the image itself.
            if (mPrefs.getBoolean(getItem(position).getiServGUID(), false)) {
                viewHolder.dot.setImageDrawable(null);
                viewHolder.dot.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.checklist_empty_radio_color), PorterDuff.Mode.SRC_IN);
            } else {
                viewHolder.dot.setImageResource(R.drawable.bluecircle);
                viewHolder.dot.getDrawable().setColorFilter(ContextCompat.getColor(context, R.color.checklist_empty_radio_color), PorterDuff.Mode.SRC_IN);
            }

            Log.d("ServGUID ", getItem(position).getiServGUID());

            // The returned row is whatever getCustomRow gives back for the bound view, not
            // convertView itself.
            return context.getCustomRow(context, convertView);
        }
    }


    /**
     * Caches the four child views of a row so getView does not look them up by id on every bind.
     */
    private static class ViewHolder {

        public ViewHolder(View view) {

            label = (TextView) view.findViewById(R.id.bulletins_row_title);
            des = (TextView) view.findViewById(R.id.bulletins_row_desc);
            Date = (TextView) view.findViewById(R.id.bulletins_row_date);
            dot = (ImageView) view.findViewById(R.id.bulletins_row_dot);
        }

        TextView label;
        TextView des;
        TextView Date;
        ImageView dot;

    }

    /**
     * Left empty because the parsed result arrives through onGsonReceived instead.
     */
    @Override
    public void onFeedRetrevied(int status) {

    }

    @Override
    public void onGsonReceived(Object jsonData, int status) {
        // Only status 200 with a non-null object that has at least one item reaches setList; an
        // empty feed and an error status both end with the noBulletinData message.
        if (status == 200) {
            data = (BulletinsData) jsonData;
            if(data == null || data.getItem().getNewsItems().isEmpty()) {
                progressBar.setVisibility(View.GONE);
                backgroundTextView.setVisibility(View.VISIBLE);
                backgroundTextView.setText(getString(R.string.noBulletinData));
                return;
            }
            setList();
        }
        else{
            progressBar.setVisibility(View.GONE);
            backgroundTextView.setVisibility(View.VISIBLE);
            backgroundTextView.setText(getString(R.string.noBulletinData));
        }
    }
    /**
     * Builds newsItems with the same category filter as setList but on a background thread,
     * keeping each description unchanged and never touching the categories button. onPostExecute
     * then fills the list on the main thread.
     */
    class AsynLoadDataFromHTML extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... params) {

            if (strFilterBy.length() > 0) {
                newsItems = new ArrayList<NewsItem>();
                for (NewsItem item : data.getItem().getNewsItems()) {
                    if (item.getCategory().equalsIgnoreCase(strFilterBy)) {
                        String unescapedHtml = item.getDescription();
                        item.setDescription(unescapedHtml);
                        newsItems.add(item);
                    }
                }
            } else {
                newsItems = new ArrayList<NewsItem>();
                for (NewsItem item : data.getItem().getNewsItems()) {
                    String unescapedHtml = item.getDescription();
                    item.setDescription(unescapedHtml);
                    newsItems.add(item);
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            listView.setAdapter(new CustomAdapter(Bulletins.this, newsItems, R.layout.bulletins_bulletins_row));
            listView.setVisibility(View.VISIBLE);
            listView.requestFocus();

            progressBar.setVisibility(View.GONE);
            setListPositon();
            
            super.onPostExecute(aVoid);
        }

    }
    /**
     * Writes false on finding the first item whose GUID is not marked read and returns at once;
     * otherwise it writes true, including for an empty list. A null newsItems, as before any feed
     * has loaded, leaves the stored flag unchanged.
     */
    private void UpdateAllReadForBadgeCount(){
        if(newsItems != null){
            for(NewsItem item : newsItems) {
                if (!mPrefs.getBoolean(item.getiServGUID(), false)) {
                    mPrefs.edit().putBoolean("bulletins_all_read", false).apply();
                    return;
                }
            }
            mPrefs.edit().putBoolean("bulletins_all_read", true).apply();
        }
    }
}
