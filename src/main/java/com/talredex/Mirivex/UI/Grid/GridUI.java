/*
 * Builds the main menu screen as a grid of module tiles over a full-screen background, with a
 * logo, a settings button and a bottom bar along the bottom edge. setView assembles the layout,
 * loads the sorted modules into a GridUIAdapter that holds the same list, and sends grid clicks
 * back to onItemClick. On the first setView in a process it chains animations: the grid drops in
 * and bounces up, then the bottom bar slides in and the grid gets bottom padding to clear it. Five
 * quick taps on the logo open group chat.
 */
package com.talredex.Mirivex.UI.Grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.ui.activities.group.GroupListActivity;
import com.mirivex.groupchat.ui.activities.group.GroupWelcome;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.UI.BottomBar;
import com.talredex.Mirivex.UI.UIActivity;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.ui.R;

import java.util.ArrayList;

/*
 * GridUI UI
 *
 * This class displays the modules in grid UI.
 * 
 */
@SuppressLint("NewApi")
public class GridUI extends UIActivity {
	private static final String TAG = "GridUI";
	private BottomBar bottomBar;

	protected GridView gridview;
	protected RelativeLayout relativeLayout;

	/**
	 * Static, so it outlives this activity: the intro animation plays only on the first setView in
	 * the process, and later screens get the 40 dp grid padding directly.
	 */
	private static boolean animate = true;
	private int screenHeight;
	private boolean showLogoLine;

	private TranslateAnimation aniMoveDownwardsGridView;
	private TranslateAnimation aniMoveUpwardsGridView;
	protected Animation aniMoveUpwardBottomBar;

	private GridUIAdapter gridViewAdapter;

	private ArrayList<com.talredex.Mirivex.Config.Model.Module> items;

	/**
	 * Used to reset the logo tap counter after a delay.
	 */
	Handler handler = new Handler();
	/**
	 * Counts logo taps. It goes back to 0 three seconds after the first tap, or when the fifth tap
	 * opens chat.
	 */
	int tapCount = 0;

	public GridUI() {
		super(REGULAR_MODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Themes count as enabled when a custom "app_name" text is present and non-empty; any
			// exception is printed and leaves the flag as it was.
			String appName = ThemeManager.getCustomText("app_name");
			if (appName != null && !appName.isEmpty()) {
				ApplicationController.isThemesEnabled = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// customListener is a static field shared across the app, so each resume points it back at
		// this screen's bottom bar and context.
		if (ApplicationController.customListener != null) {
			ApplicationController.customListener.setBB(bottomBar);
			ApplicationController.customListener.setContext(this);
		}
	}

	@Override
	public void insertMenuIcon() {
		// Maps module ids to tile drawables, with several ids sharing admissions_tile or
		// customlogo. The adapter is given getIconsMap(), and for a module with no primary icon
		// and no entry for its id it falls back to links_tile.
		putMenuIconDrawable(1, R.drawable.campusnews_tile);
		putMenuIconDrawable(2, R.drawable.athletics_tile);
		putMenuIconDrawable(3, R.drawable.events_tile);
		putMenuIconDrawable(4,
				R.drawable.admissions_tile);
		putMenuIconDrawable(5,
				R.drawable.admissions_tile);
		putMenuIconDrawable(6, R.drawable.checklist_tile);
		putMenuIconDrawable(7, R.drawable.maps_tile);
		putMenuIconDrawable(8, R.drawable.twitter_tile);
		putMenuIconDrawable(9, R.drawable.polls_tile);
		putMenuIconDrawable(10, R.drawable.multimedia_tile);
		putMenuIconDrawable(11, R.drawable.courses_tile);
		putMenuIconDrawable(12, R.drawable.bulletins_tile);
		putMenuIconDrawable(13, R.drawable.chat_tile);
		putMenuIconDrawable(14, R.drawable.weather_tile);
		putMenuIconDrawable(15, R.drawable.directory_tile);
		putMenuIconDrawable(16, R.drawable.links_tile);
		putMenuIconDrawable(17,
				R.drawable.references_tile);
		putMenuIconDrawable(18,
				R.drawable.admissions_tile);
		putMenuIconDrawable(19,
				R.drawable.campustour_tile);
		putMenuIconDrawable(20,
				R.drawable.alumni_tile);
		putMenuIconDrawable(21,
				R.drawable.radio_tile);
		putMenuIconDrawable(22,
				R.drawable.admissions_tile);
		putMenuIconDrawable(23,
				R.drawable.library_tile);

		putMenuIconDrawable(24,
				R.drawable.customlogo);

		putMenuIconDrawable(26,
				R.drawable.emergency_tile);

		putMenuIconDrawable(30, R.drawable.blog_tile);
		putMenuIconDrawable(55,
				R.drawable.handbook_tile);

		putMenuIconDrawable(35,
				R.drawable.faithservice_tile);

		putMenuIconDrawable(57, R.drawable.facebook_tile);
		putMenuIconDrawable(58, R.drawable.linkedin_tile);

		putMenuIconDrawable(59,
				R.drawable.campusaccess_tile);

		putMenuIconDrawable(39,
				R.drawable.customlogo);

		putMenuIconDrawable(36,
				R.drawable.customlogo);
		putMenuIconDrawable(54, R.drawable.d2l_tile);
	}

	@Override
	public boolean isCoverflowSort() {
		return false;
	}

	@Override
	public void setView() {

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		showLogoLine = this.getResources().getBoolean(R.bool.showgridLogoLine);

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// The full display height in pixels is the logo's start offset, so the logo slides in from
		// above the screen.
		screenHeight = dm.heightPixels;

		// Setting Relative Layout
		relativeLayout = new RelativeLayout(this);
		relativeLayout.setId(R.id.grid_relative_layout);

		relativeLayout.setBackgroundDrawable(Utils.getCustomDrawable(context,
				R.drawable.background_tile));
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		LayoutInflater factory = LayoutInflater.from(this);

		View inflatedView = factory.inflate(R.layout.gridui, null);
		RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The inflated content fills the parent from the top, and the bottom bar added next
		// overlaps its lower edge, which is why the grid later gets 40 dp of bottom padding.
		relativeLayout.addView(inflatedView, relLayoutParams);

		// Setting Bottom Bar
		bottomBar = new BottomBar(this, true, true);
		bottomBar.setupBottomBarResources();
		// The bottom bar gets the same shared listener that onResume rebinds.
		bottomBar.setBottomBarListener(ApplicationController.customListener);

		RelativeLayout.LayoutParams bottomBarLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		bottomBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayout.addView(bottomBar, bottomBarLayoutParams);

		setContentView(relativeLayout);

		// Setting Grid View
		items = getSortedModules();

		// With no modules a dialog is shown and gridview stays null; the animation code below
		// checks for null before using it.
		if (items == null) {
			showDialog(DIALOG_NO_DATA);
		} else {
			gridview = (GridView) relativeLayout
					.findViewById(R.id.grid_ui_gridview);

			// These focus links let key or D-pad navigation move between the grid and the bottom
			// bar's main app icon.
			Utils.enableFocus(context, gridview);
			gridview.setNextFocusDownId(R.id.bottombar_mainapp_icon);
			findViewById(R.id.bottombar_mainapp_icon)
					.setNextFocusUpId(R.id.grid_ui_gridview);
			findViewById(R.id.bottombar_mainapp_icon)
					.setNextFocusLeftId(R.id.grid_ui_gridview);

			// The adapter keeps a reference to this same items list, so positions reported by the
			// grid index directly into items.
			gridViewAdapter = new GridUIAdapter(this, items, getIconsMap(),
					isBadgeIndicatorOn);
			gridview.setAdapter(gridViewAdapter);

			gridview.setOnItemClickListener(new GridViewListener());

		}

		View lineView = findViewById(R.id.grid_ui_lineView);

		// Settings Button
		ImageView infoView = (ImageView) findViewById(R.id.grid_ui_infoView);
		// District apps swap in their own settings icon; on extra-extra-high resolution, whichever
		// background is set gets resized.
		if(ApplicationController.isDistrictApp){
		    infoView.setBackgroundDrawable(Utils.getCustomDrawable(context,
                    R.drawable.ic_district_settings));
         } 

		if (ApplicationController.isXXHighResolution) {
			infoView.setBackgroundDrawable(Utils.resizeToXXhdpi(context,
					infoView.getBackground()));
		}

		infoView.setVisibility(View.VISIBLE);

		infoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				switchToInfo();
			}
		});

		if (showLogoLine) {
			lineView.setVisibility(View.VISIBLE);
			lineView.setBackgroundColor(getResources().getColor(
					R.color.tilelinecolor));
		} else {
			lineView.setVisibility(View.GONE);
		}

		// Logo
		ImageView logoView = (ImageView) findViewById(R.id.grid_ui_logoView);
		logoView.setImageDrawable(Utils.getCustomDrawable(context,
				R.drawable.logo_tile));

		if (ApplicationController.isXXHighResolution) {
			logoView.setImageDrawable(Utils.resizeToXXhdpi(context,
					logoView.getDrawable()));
		}

		// Five taps on the logo within the reset delay open group chat
		logoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tapCount++;

				if (tapCount == 1) {
					// The first tap schedules the counter reset 3000 ms later, so taps two to five
					// must fall inside that window.
					handler.postDelayed(new Runnable() {
						public void run() {
							tapCount = 0;
						}
					}, 3000);
				} else if (tapCount >= 5) {
					handler.removeCallbacks(null);
					Intent intent;
					// A non-empty stored "key_uid" opens the group list; otherwise the welcome
					// screen is shown.
					String loginInfo = DataManager.getInstance().getString(
							"key_uid",
							null);
					if (!TextUtils.isEmpty(loginInfo)) {
						intent = new Intent(context, GroupListActivity.class);
					} else {
						intent = new Intent(context, GroupWelcome.class);
					}
					startActivity(intent);
					tapCount = 0;
				}
			}
		});

		// ANIMATION

		if (animate) {
			// Logo Animation
			Animation movedownLogo = new TranslateAnimation(0, 0,
					-screenHeight, 0);
			// Moves from one screen height above to its resting place over 2000 ms, starting after
			// 100 ms. When the logo line is shown, the same animation object drives the line and
			// the settings icon so they move together with the logo.
			movedownLogo.setDuration(2000);
			movedownLogo.setStartOffset(100);
			logoView.startAnimation(movedownLogo);

			if (showLogoLine) {
				lineView.startAnimation(movedownLogo);
				infoView.startAnimation(movedownLogo);
			}

			// The grid animations are built only on this path, and their listeners chain the drop,
			// the bounce and the bottom bar slide.
			createAnimations();
			if (gridview != null) {
				gridview.startAnimation(aniMoveDownwardsGridView);
			}
		} else if (gridview != null) {
			// Without animation, the grid immediately gets the 40 dp bottom padding that the
			// bottom bar animation would otherwise apply at its end.
			gridview.setPadding(0, 0, 0, Utils.dipConverter(context, 40));
		}

		// Cleared after the first pass so that later screens in the same process skip the intro
		// animation.
		animate = false;

	}

	@Override
	protected String getActivityName() {
		return getResources().getString(R.string.app_name) + " - Grid UI";
	}

	private int gridDefaultHeight;

	private boolean isDisplayLimitReached;

	/**
	 * Sets an explicit pixel height. It is used to shrink the grid during the drop and to restore
	 * its measured height afterwards.
	 */
	private void updateGridHeight(int height) {

		ViewGroup.LayoutParams layoutParams = gridview.getLayoutParams();
		layoutParams.height = height;

		gridview.setLayoutParams(layoutParams);

	}

	// Animations
	protected void createAnimations() {

		// Up to Down
		aniMoveDownwardsGridView = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT,
				0.0F, Animation.RELATIVE_TO_PARENT, -1.0F,
				Animation.RELATIVE_TO_SELF, 0.3F);
		// Drops from one parent height above to 30% of its own height below its resting place;
		// fillAfter holds it there until the upward bounce starts.
		aniMoveDownwardsGridView.setDuration(2250);
		aniMoveDownwardsGridView.setStartOffset(100);
		aniMoveDownwardsGridView.setFillAfter(true);
		aniMoveDownwardsGridView.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {

				// Undoes the shrink applied when the animation started, then bounces the grid up
				// from 10% below back to rest.
				gridview.setPadding(0, 0, 0, 0);
				updateGridHeight(gridDefaultHeight);
				gridview.startAnimation(aniMoveUpwardsGridView);
			}

			public void onAnimationRepeat(final Animation arg0) {
			}

			public void onAnimationStart(final Animation arg0) {

				// The bottom bar stays hidden until the upward bounce begins.
				bottomBar.setVisibility(View.INVISIBLE);

				// This is the grid's laid-out height before any shrink, and it is restored when
				// the drop ends.
				gridDefaultHeight = gridview.getHeight();

				if (gridViewAdapter.getCount() > 16) {

					// A fresh tile is built only to read its text view's height, which the adapter
					// sets to the icon background's intrinsic height.
					LinearLayout view = (LinearLayout) gridViewAdapter.getView(
							0, null, null);

					int columnCount = 4;
					// Integer division happens first: for 18 items, 18/4 = 4, plus 0.5 gives 4.5,
					// which rounds to 5 rows.
					int rowCount = Math
							.round((gridViewAdapter.getCount() / columnCount) + .5f);
					int padding = Utils.dipConverter(context, 7.5f);
					int totalHeight = 0;

					TextView text = (TextView) view
							.findViewById(R.id.grid_icon_id);

					totalHeight = (text.getLayoutParams().height + padding)
							* rowCount;

					// Drop rows until the tiles fit into the grid
					while (totalHeight >= gridDefaultHeight) {

						// For example, with a 100 px tile, 10 px padding, a 500 px grid and 5
						// rows, the start value is 550. The first pass gives 540 and 4 rows, the
						// second gives 430 and 3 rows, and 430 < 500 ends the loop.
						totalHeight = (text.getLayoutParams().height + padding)
								* rowCount;
						totalHeight = totalHeight - padding;

						rowCount = rowCount - 1;
					}

					// The grid takes the fitted height and the rest becomes bottom padding, for
					// example 500 − 430 = 70 px.
					updateGridHeight(totalHeight);
					gridview.setPadding(0, 0, 0, gridDefaultHeight - totalHeight);
				}

			}

		});

		// Down to Up
		aniMoveUpwardsGridView = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT,
				0.0F, Animation.RELATIVE_TO_SELF, 0.1F,
				Animation.RELATIVE_TO_SELF, 0.0F);
		// A 200 ms bounce from 10% of its own height below back to its resting place.
		aniMoveUpwardsGridView.setDuration(200);
		aniMoveUpwardsGridView.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (isDisplayLimitReached && !isHighResolution) {
					for (int i = 12; i < items.size(); i++) {
						gridViewAdapter.add(items.get(i));
					}
				}
			}

			public void onAnimationRepeat(final Animation arg0) {

			}

			public void onAnimationStart(final Animation arg0) {
				Log.d(TAG, "Upward Start");
				// Shows the bottom bar and slides it up from one bar height below over 1000 ms.
				bottomBar.setVisibility(View.VISIBLE);
				bottomBar.startAnimation(aniMoveUpwardBottomBar);
			}

		});

		// Bottom Bar Upward
		aniMoveUpwardBottomBar = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
				0.0F, Animation.RELATIVE_TO_SELF, 1.0F,
				Animation.RELATIVE_TO_SELF, 0.0F);
		aniMoveUpwardBottomBar.setDuration(1000);

		aniMoveUpwardBottomBar.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// Once the bar is in place, the grid gets 40 dp of bottom padding so its last row
				// is not hidden behind the bar.
				gridview.setPadding(0, 0, 0,
						Utils.dipConverter(context, 40));
			}

			public void onAnimationRepeat(final Animation arg0) {

			}

			public void onAnimationStart(final Animation arg0) {

			}

		});
	}

	private class GridViewListener implements AdapterView.OnItemClickListener {
		public void onItemClick(final AdapterView<?> parent, final View v,
				final int position, final long id) {

			// The position maps straight into items because the adapter shows that same list.
			GridUI.this.onItemClick(items.get(position));
		}
	}

	@Override
	public void onItemClick(com.talredex.Mirivex.Config.Model.Module selectedModule) {
		super.onItemClick(selectedModule);
	}

}
