/*
 * Shows an admissions-style landing screen that lists sub-modules and opens the screen that
 * matches the tapped row. onCreate reads the module id from the launching intent and loads a
 * per-module logo and background. It then picks row drawables and theme color keys, sets up the
 * list, and fills the map from code identifier to activity class. setList stores the sub-module
 * data once and builds the adapter. The touch listener passes that stored data to
 * onItemClickListener, which starts a mapped activity or falls back to a PDF download or
 * parseItemClick. A single sub-module skips the list and is opened directly.
 */
package com.talredex.Mirivex.Admissions.Activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talredex.Mirivex.Admissions.Adapter.AdmissionAdapter;
import com.talredex.Mirivex.Admissions.Counselor.Activity.CustomListCounselor;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Bulletins.Activity.Bulletins;
import com.talredex.Mirivex.Calendar.Activity.Calendar;
import com.talredex.Mirivex.Call.ActivityDirectCall;
import com.talredex.Mirivex.Checklist.Activity.CheckListActivity;
import com.talredex.Mirivex.Contact.Activity.ContactFormActivity;
import com.talredex.Mirivex.Course.Activity.CourseList;
import com.talredex.Mirivex.FAQ.Activity.FAQCategory;
import com.talredex.Mirivex.HtmlReferences.Activity.HtmlReferencesActivity;
import com.talredex.Mirivex.Library.Activity.LibraryHours;
import com.talredex.Mirivex.Notifications.Activity.RecyclerTouchListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.SubModuleConfig.Activity.AbstractFramedSubModule;
import com.talredex.Mirivex.SubModuleConfig.Model.SubModuleData;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.XCampusNews.Activity.Campusnews;
import com.talredex.Mirivex.XMultimedia.Activity.Photostream;

import java.util.HashMap;
import java.util.Map;

/**
 * Landing screen built on the framed sub-module base, which supplies context, moduleID,
 * progressBar, setContentPane and parseItemClick.
 */
public class AdmissionsLanding extends AbstractFramedSubModule{
	
	private RecyclerView recyclerView;
	AdmissionAdapter admissionAdapter;
	private int mID;
	private SubModuleData subModuleData;
	/**
	 * Slots 0 to 2 hold row drawables and slots 3 and 4 hold colors, and onCreate overwrites these
	 * values.
	 */
	protected int[] resources = { R.drawable.toprow,
			R.drawable.middlerow, R.drawable.bottomrow, R.color.admissionslist, R.color.black, };
	
	/**
	 * Color name keys handed to the adapter; onCreate fills the first five slots, so the sixth
	 * keeps "black".
	 */
	protected String[] colorresources= {"black", "black", "black", "black", "black", "black"};

	/**
	 * Maps a sub-module code identifier to the activity class it opens; setActivities fills it
	 * during onCreate.
	 */
	protected Map<String, Class> activities = new HashMap<String, Class>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentPane(R.layout.admission_admissionslanding_main);
		Intent fromPrevious = getIntent();
		Bundle previousBundle = fromPrevious.getExtras();
		// The module id selects the custom drawables by name, so an id of 5 looks up "admislogo_5"
		// and "admisbackground_5".
		mID = previousBundle.getInt("ModuleID");
		ImageView iv = (ImageView) findViewById(R.id.admissions_landing_logo);
		RelativeLayout backgroundLayout = (RelativeLayout) findViewById(R.id.admissions_landing_layout);
		Drawable drawable = Utils.getCustomDrawable(context, "admislogo_"+mID);
		// The layout's own logo is replaced only when a custom drawable exists for this module.
		if(drawable != null) {
			iv.setImageDrawable(null);
			iv.setBackground(null);
			iv.setImageDrawable(drawable);
		}
		Drawable background = Utils.getCustomDrawable(context, "admisbackground_"+mID);
		if(background != null) {
			backgroundLayout.setBackground(null);
			backgroundLayout.setBackground(background);
		}
		
		if (ApplicationController.isXXHighResolution) {
			iv.setBackground(Utils.resizeToXXhdpi(context, iv.getBackground()));
		}

		// With default rows turned off, athletics or library rows are used when exactly one of
		// them is "true". When both are "true" they cancel out and the admissions row set is used,
		// as it is when neither is set.
		if (getResources().getString(R.string.useDefaultRows_Admissions)
				.equals("false")) {
			boolean isAthletics = getResources().getString(R.string.useAthleticsRows_Admissions).equals("true");
			boolean isLibrary = getResources().getString(R.string.useLibraryRows_Admissions).equals("true");
			if (isAthletics && isLibrary) {
				isAthletics = false;
				isLibrary = false;
			}
			resources[0] = (isAthletics) ? R.drawable.athleticstoprow : (isLibrary) ? R.drawable.librarytoprow : R.drawable.admistoprow;
			resources[1] = (isAthletics) ? R.drawable.athleticsmiddlerow : (isLibrary) ? R.drawable.librarymiddlerow : R.drawable.admismiddlerow;
			resources[2] = (isAthletics) ? R.drawable.athleticsbottomrow : (isLibrary) ? R.drawable.librarybottomrow : R.drawable.admisbottomrow;
		}
		// These two slots are set whether or not the default rows are used.
		resources[3] = R.color.admissionslist_title_color;
		resources[4] = R.color.admissionslist_subtitle_color;
		
		   // Unprefixed theme keys act as defaults that the per-module check below may replace.
		   colorresources[0]= "admissionslist_title_color";
		   colorresources[1]= "admissionslist_subtitle_color";
		   colorresources[2]= "admissionslist_row_color";
		   colorresources[3]= "admissionslist_arrow_color";
		   colorresources[4]= "admissionslist_outline_color";
		   
		   // For any module other than 22, which is the default param, each key gets the module id
		   // as a prefix only when ThemeManager returns a non-zero color for the prefixed key. For
		   // mID 7, if "7admissionslist_title_color" yields 0, the plain
		   // "admissionslist_title_color" key stays.
		   if(mID != 22){
			   String tabMID = String.valueOf(mID);
		   	    String titleColor= String.valueOf(ThemeManager.getCustomColor(tabMID+"admissionslist_title_color"));
		   	   if((titleColor.equals("0"))){
			   		colorresources[0]= "admissionslist_title_color";
			   	}else{
			   		colorresources[0]= tabMID+"admissionslist_title_color";
			   	} 
				// Subtitle and row keys are written prefixed first and then reverted when the
				// lookup gives 0, which ends in the same result as the title check.
				colorresources[1]= tabMID+"admissionslist_subtitle_color";
				String subtitleColor= String.valueOf(ThemeManager.getCustomColor(colorresources[1]));
				if((subtitleColor.equals("0"))){
					colorresources[1]= "admissionslist_subtitle_color";
			   	}else{
			   		colorresources[1]= tabMID+"admissionslist_subtitle_color";
			   	}
				colorresources[2]= tabMID+"admissionslist_row_color";
				String rowColor= String.valueOf(ThemeManager.getCustomColor(colorresources[2]));
				if((rowColor.equals("0"))){
					colorresources[2]= "admissionslist_row_color";
			   	}else{
			   		colorresources[2]= tabMID+"admissionslist_row_color";
			   	}
				String arrowColor= String.valueOf(ThemeManager.getCustomColor(tabMID+"admissionslist_arrow_color"));
				if((arrowColor.equals("0"))){
					colorresources[3]= "admissionslist_arrow_color";
			   	}else{
			   		colorresources[3]= tabMID+"admissionslist_arrow_color";
			   	}
				String outlineColor = String.valueOf(ThemeManager.getCustomColor(tabMID+"admissionslist_outline_color"));
				if((outlineColor.equals("0"))){
					colorresources[4]= "admissionslist_outline_color";
			   	}else{
			   		colorresources[4]= tabMID+"admissionslist_outline_color";
			   	}
			}//end of condition (mID != 22)
		
		recyclerView =  (RecyclerView) findViewById(R.id.admission_recyclerview);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// A tap forwards the position together with the field set by setList; long presses do
		// nothing.
		recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
			@Override
			public void onClick(View view, final int position) {
				onItemClickListener(subModuleData, position);
			}

			@Override
			public void onLongClick(View view, int position) {

			}
		}));
		setActivities();
	}

	/**
	 * Each identifier is resolved through getCustomClasses with a fallback class.
	 * "admissions_contact_form" is looked up under "admissions_contact", so both keys get the same
	 * class. Keys are case-sensitive, as in "admissions_Hours".
	 */
	protected void setActivities() {
		ApplicationController app = (ApplicationController) getApplication();
		activities.put("admissions_contact", app.getCustomClasses("admissions_contact", ContactFormActivity.class));
		activities.put("admissions_contact_form",
				app.getCustomClasses("admissions_contact", ContactFormActivity.class));
		activities.put("library_hours", app.getCustomClasses("library_hours", LibraryHours.class));
		activities.put("custom_event", app.getCustomClasses("custom_event", Calendar.class));
		activities.put("admissions_find",
				app.getCustomClasses("admissions_find",
						CustomListCounselor.class));
		activities.put("htmlreferences", app.getCustomClasses("htmlreferences", HtmlReferencesActivity.class));
		activities.put("admissions_events", app.getCustomClasses("admissions_events", Calendar.class));
		activities.put("directcall",
				app.getCustomClasses("directcall", ActivityDirectCall.class));
		activities.put("admission_course", app.getCustomClasses("admission_course", CourseList.class));
		activities.put("admissions_checklist",
				app.getCustomClasses("admissions_checklist", CheckListActivity.class));
		activities.put("admissions_faq",
				app.getCustomClasses("admissions_faq",
						FAQCategory.class));
		activities.put("admissions_news", app.getCustomClasses("admissions_news",
				Campusnews.class));
		activities.put("admissions_Hours",
				app.getCustomClasses("admissions_Hours", LibraryHours.class));
		activities.put("admissions_bulletins", app.getCustomClasses("admissions_bulletins", Bulletins.class));
		activities.put("admissions_flickr", app.getCustomClasses("admissions_flickr", Photostream.class));
		activities.put("admissions_vimeo",
				app.getCustomClasses("admissions_vimeo", Photostream.class));
	}

	@Override
	protected String getDefaultParam() {
		// Same id that onCreate exempts from per-module color keys.
		return "22";
	}

	@Override
	protected String getDefaultTitle() {
		return getResources().getString(R.string.admissionsheading);
	}

	@Override
	protected void setList(final SubModuleData subModuleData) {
		try {
			// With exactly one sub-module, that item opens at once and this screen finishes
			// without animation, so the list never shows.
			if (subModuleData.getSubModules().size() == 1) {
				onItemClickListener(subModuleData, 0);
				finish();
				overridePendingTransition(0, 0);
			} else {
				// Converts dp to pixels; at a density of 2.0, 10dp becomes 20px and 20dp becomes
				// 40px.
				int leftRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
				int topBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
				if (this.subModuleData != null) {
					// If the submodule data is set, we have already run this function and don't need to run again.
					return;
				} else {
					this.subModuleData = subModuleData;
				}
				// An empty or null sub-module list clears the adapter and leaves the list blank.
				if (subModuleData.getSubModules() != null && subModuleData.getSubModules().size() > 0) {
					admissionAdapter = new AdmissionAdapter(this, subModuleData, colorresources, true);
					recyclerView.setAdapter(admissionAdapter);
				} else {
					recyclerView.setAdapter(null);
				}

				recyclerView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
				// The spinner is hidden only on the multi-item path, because the single-item path
				// has already finished the screen.
				progressBar.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// Any exception is only printed, so the screen stays as it was when the failure
			// happened.
			e.printStackTrace();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void onItemClickListener( SubModuleData subModuleData, int pos) {
			// The position comes straight from the RecyclerView, so it indexes the same list that
			// the adapter was built from.
			SubModuleData.SubModule subItem = subModuleData.getSubModules().get(pos);
		// Launches from the bottom bar prefix tracker labels with "BottomBar_", and spaces become
		// underscores. A "Campus Tour" item is logged as "Selected BottomBar_Campus_Tour".
		boolean tabItem = getIntent().getBooleanExtra("fromBottom", false) ;
		if(tabItem) {
			ApplicationController.sendTrackerEvent(
					"Selected " + "BottomBar_" + subItem.getTitle().replace(" ", "_"),
					"BottomBar_" + getActivityTitle().toString().replace(" ", "_"),
					"BottomBar_" + subItem.getTitle().replace(" ", "_"), 0);
		} else {
			ApplicationController.sendTrackerEvent(
					"Selected " + subItem.getTitle().replace(" ", "_"),
					getActivityTitle().toString().replace(" ", "_"),
					subItem.getTitle().replace(" ", "_"), 0);
		}
			// Common extras for the target screen; the unmapped path below replaces this intent
			// and drops them.
			Intent intent = new Intent();
			intent.putExtra("Title", subItem.getTitle());
			intent.putExtra("SubModuleID", subItem.getSubModuleID());
			intent.putExtra("Param", subItem.getParam());
			intent.putExtra("Url", subItem.getFeedURL());
			intent.putExtra("isInitialCategory", subItem.getIsInitialCategory());
			intent.putExtra("isSkipDetails", subItem.isSkipDetails());
			// Mapped identifiers pass this screen's moduleID by default. A non-empty param is
			// parsed as an int and overwrites ModuleID, so a param of "42" sends 42.
			if (activities.get(subItem.getCodeIdentifier()) != null) {
				intent.setClass(context, activities.get(subItem.getCodeIdentifier()));
				intent.putExtra("ModuleID", moduleID);
				if (!TextUtils.isEmpty(subItem.getParam()))
					intent.putExtra("ModuleID", Integer.parseInt(subItem.getParam()));
				// Two specific module ids get an extra boolean flag for the target screen.
				if (mID == 1591) {
					intent.putExtra("redirect_detail", true);
				}
				if (mID == 1456) {
					intent.putExtra("isTodayView", true);
				}
			} else {
				// Unmapped items whose URL is a PDF are downloaded and start no activity.
				if (isPdf(subItem.getFeedURL(), false)) {
					Utils.downloadPdf(context, subItem.getFeedURL());
					return;
				}
				// parseItemClick builds a new intent, so only ModuleID, SubModuleID and useBrowser
				// are added on top of what it returns.
				intent = parseItemClick(subItem);
				intent.putExtra("ModuleID", moduleID);
				intent.putExtra("SubModuleID", subItem.getSubModuleID());
				intent.putExtra("useBrowser", subItem.isExternal());
			}//end
		// Reuse an existing instance by bringing it to the front
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Both paths reach this call unless the PDF branch returned earlier.
		startActivity(intent);
	}

}
