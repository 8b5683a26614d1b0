/*
 * Builds a landing screen that lists faith-service submodules from feed data above a flipper of
 * formatted quotes. onCreate fills two maps keyed by submodule code identifier, one of icons and
 * one of activity classes. setList then rebuilds the rows from the feed, records each row's
 * SubModule in listMap and collects quote entries for the flipper. A row click finds its SubModule
 * through the row's index tag. It then starts the mapped activity, downloads a PDF, or hands the
 * submodule to parseItemClick, and the Bible screen also receives the collected quotes.
 */
package com.ixrizo.AirliftWing439;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Contact.Activity.ContactFormActivity;
import com.talredex.Mirivex.FaithService.Activity.DailyReadings;
import com.talredex.Mirivex.FaithService.Activity.FaithContact;
import com.talredex.Mirivex.FaithService.Activity.FaithPrayer;
import com.talredex.Mirivex.FaithService.Activity.FaithSaintLanding;
import com.talredex.Mirivex.FaithService.Activity.FaithSchedule;
import com.talredex.Mirivex.SubModuleConfig.Activity.AbstractFramedSubModule;
import com.talredex.Mirivex.SubModuleConfig.Model.SubModuleData;
import com.talredex.Mirivex.SubModuleConfig.Model.SubModuleData.SubModule;
import com.talredex.Mirivex.UI.CurvedList.CurvedListAdapter;
import com.talredex.Mirivex.UI.CurvedList.CurvedListItem;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomFaithServiceLanding extends AbstractFramedSubModule
{

    /**
     * Links each built row item back to its SubModule; the click listener reaches it through
     * curvedListItems using the row's index.
     */
    private Map<CurvedListItem, SubModule> listMap = new HashMap<CurvedListItem, SubModule>();

    private LinearLayout listLayout, menuLayoutContainer;

    private ArrayList<CurvedListItem> curvedListItems;

    private GestureDetector gesturesListener;

    /**
     * Handed to CurvedListAdapter as row drawables and colors; index 6 is a title text size, whose
     * default of 15 onCreate replaces with an integer resource.
     */
    protected int[] resources = { R.drawable.faithservice_topmidrow, R.drawable.faithservice_topmidrow,
            R.drawable.faithservice_bottomrow, R.color.faithservice_landing_rowcolor, R.color.black,
            R.drawable.faithservice_topmidrow, 15 };

    /**
     * Icons keyed by submodule code identifier; "faith_service_default" is the fallback for
     * identifiers with no entry.
     */
    protected HashMap<String, Drawable> icons = new HashMap<String, Drawable>();

    /**
     * Code identifiers whose rows open an activity directly; identifiers not in this map go
     * through the PDF check or parseItemClick.
     */
    protected HashMap<String, Class<Activity>> activites = new HashMap<String, Class<Activity>>();

    /**
     * Titles of "faith_service_quote" submodules, emptied on each rebuild, shown in the flipper
     * and passed to the Bible screen.
     */
    private ArrayList<String> quoteList = new ArrayList<String>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.faithservice_faithservicelanding_main);
        // Written into the shared array before any adapter is built, because setupListElements
        // passes this same array to CurvedListAdapter.
        resources[6] = getResources().getInteger(R.integer.int_fb_ui_curvedlist_title_tsize);
        menuLayoutContainer = (LinearLayout) findViewById(R.id.faithservice_landing_listlayout);
        ImageView logo = (ImageView) findViewById(R.id.faithservice_quote_logo);
        if (ApplicationController.isXXHighResolution) {
            logo.setImageDrawable(Utils.resizeToXXhdpi(context, logo.getDrawable()));
        }

        // setupListElements and the click listener both read these two maps.
        setListIcons();
        setActivities();
    }

    protected void setListIcons()
    {
        icons.put("faith_service_prayers", Utils.getDrawable(context, null, R.drawable.faithservice_prayer));

        icons.put("faith_service_saint", Utils.getDrawable(context, null, R.drawable.faithservice_saint));

        icons.put("faith_service_daily_readings", Utils.getDrawable(context, null, R.drawable.faithservice_readings));

        icons.put("faith_service_the_bible", Utils.getDrawable(context, null, R.drawable.faithservice_bible));

        icons.put("faith_service_mass_schedule", Utils.getDrawable(context, null, R.drawable.faithservice_mass));

        icons.put("faith_service_contact_campus_ministries",
                Utils.getDrawable(context, null, R.drawable.faithservice_contact));

        icons.put("faith_service_resources", Utils.getDrawable(context, null, R.drawable.faithservice_resources));
        
        icons.put("faith_service_video", Utils.getDrawable(context, null, R.drawable.videos_icon));

        icons.put("faith_service_default", Utils.getDrawable(context, null, R.drawable.faithservice_links));
    }

    @SuppressWarnings("unchecked")
    protected void setActivities()
    {
        // Each entry stores the class the application controller returns for the key, with the
        // listed activity passed as the default.
        ApplicationController app = ((ApplicationController) getApplication());

        activites.put("faith_service_prayers",
                (Class<Activity>) app.getCustomClasses("faith_service_prayers", FaithPrayer.class));

        activites.put("faith_service_saint",
                (Class<Activity>) app.getCustomClasses("faith_service_saint", FaithSaintLanding.class));

        activites.put("faith_service_daily_readings",
                (Class<Activity>) app.getCustomClasses("faith_service_daily_readings", DailyReadings.class));

        activites.put("faith_service_the_bible",
                (Class<Activity>) app.getCustomClasses("faith_service_the_bible", CustomFaithBible.class));

        activites.put("faith_service_mass_schedule",
                (Class<Activity>) app.getCustomClasses("faith_service_mass_schedule", FaithSchedule.class));

        activites.put("faith_service_contact_campus_ministries",
                (Class<Activity>) app.getCustomClasses("faith_service_contact_campus_ministries", FaithContact.class));

        // Both contact-form keys default to ContactFormActivity; the click listener adds a
        // ModuleID of "35" for either one.
        activites.put("admissions_contact_form",
                (Class<Activity>) app.getCustomClasses("admissions_contact_form", ContactFormActivity.class));

        activites.put("faith_contact_form",
                (Class<Activity>) app.getCustomClasses("faith_contact_form", ContactFormActivity.class));
    }

    @Override
    protected String getDefaultParam()
    {
        // Same module number the click listener sends as ModuleID for the contact forms.
        return "35";
    }

    @Override
    protected String getDefaultTitle()
    {
        return getResources().getString(R.string.faithservice_heading);
    }

    @Override
    protected void setList(SubModuleData feedComponent)
    {
        // Drops the previous list so that repeated calls replace the rows rather than stacking
        // them.
        menuLayoutContainer.removeAllViews();
        listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        setupListElements(feedComponent);
        menuLayoutContainer.addView(listLayout);
        progressBar.setVisibility(View.GONE); // Progress bar off (off if not
                                              // alrdy)
    }

    private void setupListElements(SubModuleData feedComponent)
    {
        curvedListItems = new ArrayList<CurvedListItem>();
        quoteList.clear();

        // Quote entries are collected whether enabled or not and never become rows; other entries
        // get a row only when enabled.
        for (SubModule element : feedComponent.getSubModules()) {
            if (element.getCodeIdentifier().equalsIgnoreCase("faith_service_quote")) {
                quoteList.add(element.getTitle());
                continue;
            }
            if (element.isEnabled()) {
                CurvedListItem item = new CurvedListItem();
                item.setTitle(element.getTitle());
                if (icons.containsKey(element.getCodeIdentifier())) {
                    item.setIcon(icons.get(element.getCodeIdentifier()));
                } else {
                    item.setIcon(icons.get("faith_service_default"));
                }

                // A custom image named by the submodule overrides the icon picked from the map,
                // but only when one is found.
                Drawable icon_drawable = Utils.getCustomDrawable(context, element.getImageName());
                if (icon_drawable != null) {
                    item.setIcon(icon_drawable);
                }

                curvedListItems.add(item);
                listMap.put(item, element);

            }
        }

        LayoutInflater factory = LayoutInflater.from(this);
        ViewFlipper quoteFlipper = (ViewFlipper) findViewById(R.id.faithservice_quote_flipper);
        // Emptied first so that quotes from an earlier feed do not stay in the flipper.
        quoteFlipper.removeAllViews();
        for (String quote : quoteList) {
            final TextView quoteView = (TextView) factory.inflate(R.layout.faithservice_bible_quote_row, null);
            LayoutParams layoutparams = new LayoutParams(                     
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            quoteView.setText(processQuote(quote));                    
            quoteView.setGravity(Gravity.CENTER_VERTICAL);          
            quoteFlipper.addView(quoteView, layoutparams);
        }



        CurvedListAdapter listAdapter = new CurvedListAdapter(this, curvedListItems, resources);
        listAdapter.setRowLayout(R.layout.faithservice_faithservicelanding_row);

        // Rows are built straight from the adapter. Each row's tag is its index i, which the click
        // listener uses to look it up in curvedListItems. Because listLayout is new, child i is
        // the row just added, and its id is also set to i.
        for (int i = 0; i < listAdapter.getCount(); i++)
        {
            View view = listAdapter.getView(i, null, null);
            view.setTag(Integer.valueOf(i));
            RelativeLayout wrapper = (RelativeLayout) view.findViewById(R.id.ui_curvedlist_wrapper);
            Utils.enableFocus(context, wrapper);
            setFocusFlowToBB(wrapper);
            view.setOnClickListener(clickListener);
            listLayout.addView(view);
            listLayout.getChildAt(i).setId(i);
        }

        Utils.enableFocusToLayoutItems(listLayout);

        // The guard keeps getCount() - 1 from being -1 when no row was built.
        if (!listAdapter.isEmpty())
        {
            
            setFocusFlowRightToBB(listLayout.getChildAt(listAdapter.getCount() - 1), listLayout.getChildAt(
                    listAdapter.getCount() - 1).getId());
        }
    }

    /**
     * Parses the quote as HTML, then right-aligns the first styled run. For example, "Love
     * <i>John</i>" becomes "Love John " with a length of 10, and the italic run 5..9 becomes
     * alignment range 5..10.
     */
    private CharSequence processQuote(String quote)
    {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(quote));
        // The trailing space keeps spanEnd + 1 within the text even when the styled run ends the
        // quote.
        text.append(" ");
        StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
        // A quote with no bold or italic run is returned with only the space added.
        if (spans.length >= 1) {
            StyleSpan from = spans[0];
            int spanStart = text.getSpanStart(from);
            int spanEnd = text.getSpanEnd(from) + 1;
            text.setSpan(new AlignmentSpan.Standard(Alignment.ALIGN_OPPOSITE), spanStart, spanEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        return text;
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Tag index, then curvedListItems, then listMap gives the SubModule behind the clicked
            // row.
            SubModule subModule = listMap.get(curvedListItems.get(((Integer) v.getTag()).intValue()));
            
            Intent intent;
            if (activites.containsKey(subModule.getCodeIdentifier())) {
                intent = new Intent(CustomFaithServiceLanding.this, activites.get(subModule.getCodeIdentifier()));                
                intent.putExtra("Title", subModule.getTitle());
                intent.putExtra("Url", subModule.getFeedURL());
                if(subModule.getCodeIdentifier().equalsIgnoreCase("faith_service_the_bible"))
                {
                    // Only the Bible screen receives the quotes collected during the last rebuild.
                    intent.putExtra("quotes", quoteList);
                }
                if (subModule.getCodeIdentifier().equalsIgnoreCase("admissions_contact_form")) {
                    intent.putExtra("ModuleID", String.valueOf(35));
                }

                if (subModule.getCodeIdentifier().equalsIgnoreCase("faith_contact_form")) {
                    intent.putExtra("ModuleID", String.valueOf(35));
                }
                
            } else {
                // An unmapped submodule whose feed URL is a PDF is downloaded, and the method
                // returns before the activity launch and the tracking event.
                if (isPdf(subModule.getFeedURL(), false)) {
                    Utils.downloadPdf(context, subModule.getFeedURL()); // Download the pdf
                    return;
                }
                intent = parseItemClick(subModule);
            }
            // Request code 0; the selection is tracked only after an activity has been started.
            startActivityForResult(intent, 0);
            addTrackEvent("FaithService", "Selected Module", subModule.getTitle(), 0);
        }

    };

    private View.OnTouchListener fliperTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent me)
        {
            // Touches on the flipper are handed to the gesture detector, and its result decides
            // whether they are consumed.
            return gesturesListener.onTouchEvent(me);
        }
    };

    @Override
    public void onBackButtonPressed(View v)
    {
        // Back simply finishes this screen.
        finish();
    }

}
