/*
 * Shows a searchable list of one campus's buildings, grouped under first-character headers, and
 * hands the user off to the map screen. onCreate reads the feed, campus id, URL and title from the
 * intent, and builds the feed URL if none came in. onResume either downloads the feed through
 * DownloadOrRetreiveTask, which reports back to onFeedRetrevied, or calls onFeedRetrevied itself
 * when a feed with campuses is already held. On success setList picks the campus, sorts its
 * buildings, records header positions and installs CustomListAdapter; typing in the search box
 * runs that adapter's filter. Every navigation action starts another activity and finishes this
 * one.
 */
package com.talredex.Mirivex.XCampusMap.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.XCampusMap.Model.Building;
import com.talredex.Mirivex.XCampusMap.Model.Campus;
import com.talredex.Mirivex.XCampusMap.Model.MapFeed;
import com.talredex.Mirivex.XCampusMap.Parser.MapFeedParser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This activity presents search bar to look locations and displays search
 * results.
 */
public class CampusMapSearch extends BaseFrameActivity implements OnFeedRetreivedListener {
    /**
     * Request code passed with the system location-settings screen launched from the no-location
     * dialog.
     */
    protected static final int LOCATION_SETTINGS = 999;

    /**
     * Ids handed to showDialog and resolved in onCreateDialog; each must match a case there, or
     * onCreateDialog returns null.
     */
    private static final int DIALOG_NO_NET = 0;
    private static final int DIALOG_NO_DATA = 1;
    private static final int DIALOG_OUT_OF_CAMPUS = 2;
    private static final int DIALOG_NO_LOCATION = 3;

    private static final int LOCATION_CHOOSER = 333;
    private ListView list;

    /**
     * Maps a list position to the header character shown there; setList fills it and passes this
     * same map to the adapter.
     */
    private LinkedHashMap<Integer, Character> insertionPoints = new LinkedHashMap<Integer, Character>();
    private EditText searchText;
    private ImageView imgGPS;
    private RelativeLayout showMapTab, searchTab, gpsTab, mapTypeTab;

    private String campusID;
    private Campus currentCampus;
    private CustomListAdapter adapter;
    private int callingFromModule;
    private DownloadOrRetreiveTask downloadTask;
    private int focused_tab_color;
    private String urlMapFeed;
    private String strTitle;
    // Parser for MapFeed
    public MapFeedParser mapFeedParser = new MapFeedParser();
    private MapFeed mapFeed;
    private boolean isFromChooser = false;
    private boolean isDefaultSearch = false;

    /**
     * Attached to both the map-type tab and its icon, but the handler body is empty, so clicks
     * there do nothing.
     */
    private View.OnClickListener mapTypeClickListener = new View.OnClickListener() {
        public void onClick(View v) {

        }
    };

    // OnClickListener for Current location GPS tab
    private View.OnClickListener curLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // MapMode 2 marks a launch from the GPS tab, while a tap on a list row sends 1; the
            // other extras carry this screen's state forward so the map screen can rebuild it.
            Intent onToMap = new Intent(CampusMapSearch.this, CampusMap.class);
            onToMap.putExtra("MapMode", 2);
            onToMap.putExtra("Url", urlMapFeed);
            onToMap.putExtra("dontShowPinFirstTime", false);
            onToMap.putExtra("isDefaultSearch", isDefaultSearch);
            onToMap.putExtra("Title", strTitle);
            onToMap.putExtra("fromChooser", isFromChooser);
            // The feed is attached only when one is held, so the map screen receives "mapFeed"
            // only after a feed came in through the intent or a download.
            if (mapFeed != null)
                onToMap.putExtra("mapFeed", mapFeed);

            startActivity(onToMap);
            // This screen closes after handing off, so it is not left on the back stack behind the
            // map.
            finish();

        }
    };

    // OnClickListener for ShowMap tab
    private View.OnClickListener showMapTabClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(CampusMapSearch.this, CampusMap.class);
            intent.putExtra("Url", urlMapFeed);
            intent.putExtra("Title", strTitle);
            intent.putExtra("isDefaultSearch", isDefaultSearch);
            if (mapFeed != null)
                intent.putExtra("mapFeed", mapFeed);
            // Unlike the GPS launch, this one passes the campus id and no MapMode extra.
            intent.putExtra("CampusID", campusID);
            intent.putExtra("fromChooser", isFromChooser);
            startActivity(intent);
            finish();

        }
    };

    // TextWatcher for searchBox.
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The adapter exists only after setList has run, so text typed before the feed loads
            // is not filtered.
            if (adapter != null)
                adapter.getFilter().filter(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.xcampusmap_campusmapsearch_main);
        // The module id defaults to 7 when absent; it is later used in the feed URL's "mid"
        // parameter and in the download task's name.
        callingFromModule = getIntent().getIntExtra("ModuleID", 7);
        list = (ListView) inflatedView.findViewById(R.id.xcampusmap_search_list);
        //for bottom bar
        if (bottomBarType != R.layout.ui_bottombar_wheel) {
            // Adds 40dp of bottom padding for any bottom bar except the wheel layout, so the last
            // rows are not hidden behind it.
            list.setPadding(0, 0, 0, Utils.dipConverter(context, 40));
        }
        list.setTextFilterEnabled(true);
        list.setSelector(R.drawable.list_view_normal_selector);
        Utils.enableFocusToList(this, list);
        searchText = (EditText) inflatedView.findViewById(R.id.xcampusmap_search_searchText);
        searchText.addTextChangedListener(searchTextWatcher);
        searchText.setCursorVisible(true);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // Hiding soft keyboard before showing activity.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // set top bar background
        Utils.setTopBarStyle(this, R.id.xcampusmap_header_farleftHalftone,
                R.id.xcampusmap_header_farleftShine);
        Utils.setTopBarStyle(this, R.id.xcampusmap_header_leftHalftone,
                R.id.xcampusmap_header_leftShine);
        Utils.setTopBarStyle(this, R.id.xcampusmap_header_rightHalftone,
                R.id.xcampusmap_header_rightShine);
        Utils.setTopBarStyle(this, R.id.xcampusmap_header_farrightHalftone,
                R.id.xcampusmap_header_farrightShine);

        setActivityTitle(R.string.campusmap);

        // Get Title of Activity
        strTitle = getIntent().getStringExtra("Title");
        // A missing "Title" extra falls back to the campus map string, so strTitle is never null
        // when it is forwarded in intents.
        if (strTitle == null) {
            strTitle = getResources().getString(R.string.campusmap);
        }
        setActivityTitle(strTitle);
        // getExtras() is dereferenced directly here, unlike the getXxxExtra calls nearby.
        isFromChooser = getIntent().getExtras().getBoolean("fromChooser", false);

        // The forward control stays hidden until setList finds more than one campus.
        forwardTextView.setVisibility(View.GONE);
        forwardButton.setVisibility(View.INVISIBLE);
        mapTypeTab = (RelativeLayout) inflatedView.findViewById(R.id.xcampusmap_header_tab_layout4);
        showMapTab = (RelativeLayout) inflatedView
                .findViewById(R.id.xcampusmap_header_tab_layout3);
        showMapTab.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While focused the tab gets a border drawable; on losing focus the drawable is
                // cleared and the tab color is put back.
                if (hasFocus)
                    showMapTab.setBackgroundDrawable(context.getResources().getDrawable(
                            R.drawable.image_view_border));
                else {
                    showMapTab.setBackgroundDrawable(context.getResources().getDrawable(
                            R.drawable.transparent_background));
                    showMapTab.setBackgroundColor(context.getResources().getColor(
                            R.color.tab_bg_color));
                }
            }
        });
        // Setting background for map type tab
        mapTypeTab.setBackgroundColor(getResources().getColor(R.color.tab_bg_color));
        // Setting backgound for Showmap
        showMapTab.setBackgroundColor(getResources().getColor(R.color.tab_bg_color));

        ((TextView) findViewById(R.id.xcampusmap_header_map)).setTextColor(getResources().getColor(
                R.color.white));
        mapTypeTab.setOnClickListener(mapTypeClickListener);
        ImageView maptype = (ImageView) findViewById(R.id.xcampusmap_header_map_view);
        maptype.setOnClickListener(mapTypeClickListener);
        showMapTab.setOnClickListener(showMapTabClickListener);
        searchTab = (RelativeLayout) this.findViewById(R.id.xcampusmap_header_tab_layout2);
        searchTab.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    searchTab.setBackgroundDrawable(context.getResources().getDrawable(
                            R.drawable.image_view_border));
                else {
                    searchTab.setBackgroundDrawable(context.getResources().getDrawable(
                            R.drawable.transparent_background));
                    // The search tab returns to the highlight color rather than the plain tab
                    // color, marking it as the current tab.
                    searchTab.setBackgroundColor(context.getResources()
                            .getColor(R.color.hilite_blue));
                }
            }
        });
        searchTab.setBackgroundColor(getResources().getColor(R.color.hilite_blue));
        imgGPS = (ImageView) this.findViewById(R.id.xcampusmap_header_gps);
        gpsTab = (RelativeLayout) this.findViewById(R.id.xcampusmap_header_tab_layout1);
        gpsTab.setBackgroundColor(getResources().getColor(
                R.color.tab_bg_color));
        imgGPS.setOnClickListener(curLocationClickListener);
        gpsTab.setOnClickListener(curLocationClickListener);
        campusID = getIntent().getStringExtra("CampusID");
        mapFeed = getIntent().getParcelableExtra("mapFeed");
        urlMapFeed = getIntent().getStringExtra("Url");
        isDefaultSearch = getIntent().getBooleanExtra("isDefaultSearch", false);
        // When a feed arrives through the intent, its buildings are copied into the parser's feed,
        // because onFeedRetrevied reads the parser and not mapFeed.
        if (null != mapFeed) {
            mapFeedParser.getMapFeed().setBuildings(mapFeed.getBuildings());
            setList(campusID);
        }

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("mid", "" + callingFromModule));

        // A null URL, or one shorter than 3 characters, is replaced by a URL built from the map
        // feed resource with the "mid" parameter.
        if (urlMapFeed == null || urlMapFeed.length() < 3) {
            urlMapFeed = Utils.buildFeedUrl(this, R.string.mapFeed, nameValuePairs);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Keeps a campus id that is already set and falls back to the intent only when it is null.
        if (campusID == null)
            campusID = getIntent().getStringExtra("CampusID");
        isDefaultSearch = getIntent().getBooleanExtra("isDefaultSearch", false);
        Log.d("CampusMapSearch", "CampusID " + campusID);
        // A feed with no campuses counts as missing and is downloaded again; otherwise the success
        // path runs at once with HTTP_OK, which calls setList a second time after onCreate.
        if (mapFeed == null || mapFeed.getBuildings().getCampus().size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
            // The task is given the parser to fill and this activity as the listener, so its
            // result comes back through onFeedRetrevied.
            downloadTask = new DownloadOrRetreiveTask(this, "CampusMap_" + callingFromModule, null,
                    urlMapFeed, mapFeedParser, false, this);
            downloadTask.execute();
        } else {
            onFeedRetrevied(HttpURLConnection.HTTP_OK);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a download still running when the activity is destroyed, so its callback does
        // not run against a finished screen.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }

    }

    @Override
    public void onFeedRetrevied(int statusCode) {
        // A 200 status with zero campuses shows the no-data dialog, and any other status shows the
        // no-network dialog; only a 200 with campuses fills the list.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            // check for no records
            if (mapFeedParser.getMapFeed().getBuildings().getCampus().isEmpty()) {
                progressBar.setVisibility(View.INVISIBLE);
                this.showDialog(DIALOG_NO_DATA);
            } else {
                // update list
                mapFeed = mapFeedParser.getMapFeed();
                setList(campusID);

            }
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            this.showDialog(DIALOG_NO_NET);

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case DIALOG_NO_NET:
            // Its only button closes the screen, so a network failure ends the search.
            builder.setMessage(getResources().getString(R.string.noNetworkErrorMessage))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    });
            dialog = builder.create();
            break;

        case DIALOG_NO_DATA:
            builder.setMessage(getResources().getString(R.string.noDataMessage))
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            progressBar.setVisibility(View.VISIBLE);
                            // A fresh parser is made before retrying so the new download does not
                            // write into the feed that came back empty.
                            mapFeedParser = new MapFeedParser();
                            downloadTask = new DownloadOrRetreiveTask(CampusMapSearch.this,
                                    "CampusMap_" + callingFromModule, null, urlMapFeed,
                                    mapFeedParser, false, CampusMapSearch.this);
                            downloadTask.execute();
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            dialog = builder.create();
            break;

        case DIALOG_OUT_OF_CAMPUS:
            builder.setIcon(R.drawable.icon)
                    .setTitle(getResources().getString(R.string.offCampusHeader))
                    .setMessage(getResources().getString(R.string.offCampusMessage))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
            dialog = builder.create();
            break;
        case DIALOG_NO_LOCATION:
            builder.setIcon(R.drawable.icon)
                    .setTitle("Location Unavailable")
                    .setMessage(getResources().getString(R.string.gps_message))
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The request code LOCATION_SETTINGS tags the settings screen launch
                            // for a later result.
                            CampusMapSearch.this.startActivityForResult(new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SETTINGS);
                        }
                    }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
            dialog = builder.create();
            break;
        // An unknown id yields null, which Activity treats as a dialog that cannot be created.
        default:
            dialog = null;
            break;
        }
        return dialog;
    }

    /**
     * Presents one flat list that mixes header rows and building rows. insertionPoints maps each
     * header's list position to its character, and building positions are worked out by counting
     * the headers before them. The filter swaps in a new building list and header map together.
     */
    private class CustomListAdapter extends BaseAdapter implements Filterable {
        public static final int TYPE_SECTION = 0;
        public static final int TYPE_TEXT = 1;
        private ArrayList<Building> buildings;
        private LinkedHashMap<Integer, Character> insertionPoints;
        private ArrayFilter filter;
        private final Object mLock = new Object();

        public CustomListAdapter(ArrayList<Building> buildings,
                LinkedHashMap<Integer, Character> insertionPoints) {
            this.buildings = buildings;
            this.insertionPoints = insertionPoints;
        }

        @Override
        public int getCount() {
            // Each header takes a row of its own, so the count is headers plus buildings; for
            // example, 4 buildings under 3 headers gives 7 rows.
            return insertionPoints.size() + buildings.size();
        }

        @Override
        public int getViewTypeCount() {
            // we have 2 layouts, one for non-Headers an done for Headers
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public Object getItem(int position) {
            // return the Object based on what type of item it is being
            // requested
            switch (getItemViewType(position)) {
            case TYPE_SECTION:
                // Header rows return their character as a String, which getView casts back to
                // String.
                return insertionPoints.get(position).toString();
            case TYPE_TEXT:
                // Counts the headers above this position and subtracts them. With headers at 0, 2
                // and 5, position 4 has two headers above it, so it maps to buildings index 2.
                int insertedItems = 0;
                for (int i = 0; i < position; i++) {
                    if (insertionPoints != null && insertionPoints.containsKey(i))
                        insertedItems++;
                }
                // Guards against a position past the end of the list; such a row gets null, which
                // getView shows as an empty row.
                if (position - insertedItems < buildings.size()) {
                    return buildings.get(position - insertedItems);
                }
                return null;
            default:
                return null;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return ((insertionPoints != null && insertionPoints.containsKey(position)) ? TYPE_SECTION
                    : TYPE_TEXT);
        }

        /**
         * Clears the lists the adapter holds by reference, which at first are the campus's own
         * building list and the activity's map.
         */
        public void clear() {
            buildings.clear();
            insertionPoints.clear();
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows cannot be clicked, so the item click listener only ever gets building
            // positions.
            if (insertionPoints != null && insertionPoints.containsKey(position))
                return false;
            else
                return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each row, which keeps the headers
            // inactive.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            switch (type) {
            case TYPE_SECTION:
                // The recycled convertView is of the same view type, so a header view is only
                // reused for another header.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.xcampusmap_common_listheader,
                            null);
                }

                TextView tv = (TextView) convertView
                        .findViewById(R.id.xcampusmap_listheader_header);
                if (tv != null) {
                    tv.setText((String) getItem(position));
                }
                break;

            case TYPE_TEXT:
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.xcampusmap_common_listrow, null);
                }

                TextView tvRow = (TextView) convertView
                        .findViewById(R.id.xcampusmap_listrow_Entry);

                if (getItem(position) != null) {
                    if (tvRow != null) {
                        tvRow.setText(((Building) getItem(position)).getName());
                    }

                } else {
                    if (tvRow != null) {
                        tvRow.setText("");
                    }
                }
                break;
            }

            // The view is passed through getCustomRow before being returned, which happens for
            // both row types.
            return context.getCustomRow(context, convertView);
        }

        @Override
        public android.widget.Filter getFilter() {
            // A single filter is created lazily and reused for every keystroke.
            if (filter == null) {
                filter = new ArrayFilter();
            }
            return filter;
        }

        private class ArrayFilter extends Filter {
            /**
             * Written in performFiltering and read in publishResults, so each publish installs the
             * header map built for the same result list.
             */
            private LinkedHashMap<Integer, Character> sectionPoints;

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                // An empty query restores the full list: the campus's own building list is sorted
                // in place and used again, and its headers are rebuilt.
                if (prefix == null || prefix.length() == 0) {
                    synchronized (mLock) {
                        ArrayList<Building> list = currentCampus.getBuildings();
                        Collections.sort(list);
                        sortNumbersDown(list);
                        results.values = list;
                        sectionPoints = new LinkedHashMap<Integer, Character>();
                        findSectionCount(list, sectionPoints);
                        results.count = list.size() + sectionPoints.size();
                    }
                } else {
                    // Matching ignores case. A building is kept if its whole name starts with the
                    // query, or if any space-separated word does; for example, "hall" keeps "Main
                    // Hall" through its second word.
                    String prefixString = prefix.toString().toLowerCase();

                    ArrayList<Building> values = currentCampus.getBuildings();
                    int count = values.size();

                    ArrayList<Building> newValues = new ArrayList<Building>(count);

                    for (Building value : values) {
                        String valueText = value.getName().toLowerCase();

                        // First match against the whole, non-splitted value
                        if (valueText.startsWith(prefixString)) {
                            newValues.add(value);
                        } else {
                            final String[] words = valueText.split(" ");
                            final int wordCount = words.length;

                            for (int k = 0; k < wordCount; k++) {
                                if (words[k].startsWith(prefixString)) {
                                    newValues.add(value);
                                    break;
                                }
                            }
                        }
                    }
                    // Matches go through the same sort, digits-last move and header pass as the
                    // full list, so filtered results keep their grouping.
                    Collections.sort(newValues);
                    sortNumbersDown(newValues);
                    results.values = newValues;
                    sectionPoints = new LinkedHashMap<Integer, Character>();
                    findSectionCount(newValues, sectionPoints);
                    // The count includes headers, matching what getCount will return once
                    // published.
                    results.count = newValues.size() + sectionPoints.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces both references at once before notifying, so getItem never pairs a new
                // list with old header positions.
                buildings = (ArrayList<Building>) results.values;
                insertionPoints = sectionPoints;
                notifyDataSetChanged();
            }
        }
    }

    /* Setup the list of locations */
    private void setList(String Id) {
        ArrayList<Campus> campusList = mapFeed.getBuildings().getCampus();
        // The location forward control appears only with more than one campus and only when this
        // screen was not reached from the chooser.
        if (campusList.size() > 1 && !isFromChooser) {
            forwardTextView.setVisibility(View.VISIBLE);
            forwardTextView.setText(getResources().getString(R.string.location));
            forwardButton.setVisibility(View.VISIBLE);
        }
        if (ApplicationController.isAccessibilityEnabled()) {
            setFocusFlowRightToBB(list, R.id.xcampusmap_search_list);
            // With accessibility on, this sets the focus order through the header tabs, search box
            // and list, starting from the right-side text when it is shown and from the left arrow
            // otherwise.
            getFocusFlowToContent(new int[] {
                    (forwardTextView.getVisibility() == View.VISIBLE) ? R.id.common_topbar_righttext : R.id.common_topbar_leftarrow,
                    R.id.xcampusmap_header_gps,
                    R.id.xcampusmap_header_tab_layout2, R.id.xcampusmap_header_tab_layout3,
                    R.id.xcampusmap_header_map_view, R.id.xcampusmap_search_searchText,
                    R.id.xcampusmap_search_searchicon, R.id.xcampusmap_search_list });
        }

        // With no id, the first campus flagged as default is chosen; otherwise the first campus
        // whose id equals it. If nothing matches, currentCampus keeps its earlier value.
        for (Campus camp : mapFeed.getBuildings().getCampus()) {
            if (Id == null || Id.length() == 0) {
                if (camp.isDefault()) {
                    currentCampus = camp;
                    break;
                }
            } else {
                if (camp.getId().equals(Id)) {
                    currentCampus = camp;
                    break;
                }
            }
        }

        ArrayList<Building> buildings = currentCampus.getBuildings();
        // The shared header map is cleared before being refilled, because findSectionCount only
        // adds entries.
        insertionPoints.clear();
        // Sorting uses Building's natural order, then digit-led names move to the end; header
        // positions are computed only after both steps, since they depend on the final order.
        Collections.sort(buildings);
        sortNumbersDown(buildings);
        int sectionCount = findSectionCount(buildings, insertionPoints);

        Log.d("CampusMapSearch", "SectionCount " + sectionCount + " " + buildings.size() + " "
                + this.getCallingPackage());
        // The adapter holds the campus's building list and the header map by reference, not
        // copies.
        adapter = new CustomListAdapter(buildings, insertionPoints);
        if (list != null) {
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent onToMap = new Intent(CampusMapSearch.this, CampusMap.class);
                    onToMap.putExtra("MapMode", 1);
                    onToMap.putExtra("CampusID", currentCampus.getId());
                    // adapter.getItem applies the current filter's list and header offsets, so the
                    // tapped position maps to the building shown there.
                    onToMap.putExtra("BuidingID", ((Building) adapter.getItem(position)).getId());
                    onToMap.putExtra("dontShowPinFirstTime", false);
                    onToMap.putExtra("Url", urlMapFeed);
                    onToMap.putExtra("Title", strTitle);
                    onToMap.putExtra("isDefaultSearch", isDefaultSearch);
                    onToMap.putExtra("fromChooser", isFromChooser);
                    startActivity(onToMap);
                    finish();
                    // Runs after finish(); finish only schedules closing, so the tracking call
                    // still runs with the chosen building's name.
                    addTrackEvent("Campus Map", "Location Selected", ((Building) adapter.getItem(position)).getName(), 0);

                }
            });
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    // Moves buildings whose names start with a digit to the end of the list
    private void sortNumbersDown(ArrayList<Building> buildings) {
        // Collects first and then removes and re-appends, so the digit-led names keep their sorted
        // order; for example, "2nd Lot, Arts, 1st Hall" sorted to "1st Hall, 2nd Lot, Arts"
        // becomes "Arts, 1st Hall, 2nd Lot".
        ArrayList<Building> numbersPushedDown = new ArrayList<Building>();
        for (Building build : buildings) {
            if(build.getName().toUpperCase().charAt(0) >= '0' && build.getName().toUpperCase().charAt(0) <= '9' )
                numbersPushedDown.add(build);
        }
        buildings.removeAll(numbersPushedDown);
        buildings.addAll(numbersPushedDown);
    }

    // Separating section entries
    private int findSectionCount(ArrayList<Building> buildings, LinkedHashMap<Integer, Character> insertionPoints) {

        // A header is added whenever a name's uppercased first character differs from the one
        // before it. Its key is its list position, buildings so far plus headers so far. For Arts,
        // Bell, Biology, 3rd Hall, headers land at 0 (A), 2 (B) and 5 (3), and the method returns
        // 3.
        int sectionCount = 0;
        int itemCount = 0;
        // Starts at '@', just below 'A', so the first name gets a header in both the letter and
        // the digit case.
        char startChar = '@';
        for (Building build : buildings) {
            if (build.getName().toUpperCase().charAt(0) > startChar) {
                insertionPoints.put(itemCount + sectionCount, build.getName().toUpperCase().charAt(0));
                sectionCount++;
                startChar = build.getName().toUpperCase().charAt(0);
            } else if (build.getName().toUpperCase().charAt(0) < startChar ) {
                insertionPoints.put(itemCount + sectionCount, build.getName().toUpperCase().charAt(0));
                sectionCount++;
                startChar = build.getName().toUpperCase().charAt(0);
            }
            itemCount++;
        }
        return sectionCount;
    }

    @Override
    protected void onBackButtonPressed(View v) {
        // Reports RESULT_OK to any caller that started this screen for a result, then closes.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onForwardButtonPressed(View v) {
        // Opens the campus chooser with the current feed and a "navFromSearch" flag, and closes
        // this screen; setList shows this control only when there is more than one campus.
        Intent locationChooser = new Intent(this, CampusMapLocationChooser.class);
        locationChooser.putExtra("Url", urlMapFeed);
        locationChooser.putExtra("mapFeed", mapFeed);
        locationChooser.putExtra("Title", strTitle);
        locationChooser.putExtra("isDefaultSearch", isDefaultSearch);
        locationChooser.putExtra("navFromSearch", true);
        startActivity(locationChooser);
        finish();
    }
}
