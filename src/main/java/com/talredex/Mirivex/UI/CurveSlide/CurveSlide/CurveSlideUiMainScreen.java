/*
 * Shows a home screen where modules sit on a curved, animated wheel, with a sliding side list as a
 * second way to open them. setView loads two sorted module lists and builds the screen: the wheel
 * and its ImageAdapter, a curve image sized to the screen width, the bottom bar, the clock,
 * weekday and arrows, and a hidden five-tap gesture on the logo. It then calls initCurveList,
 * which adds the SlidingMenu holding a ListUI fragment fed by ListRowAdapter. Icons come from two
 * id-keyed tables filled by insertMenuIcon, which the adapters read. The selected wheel position,
 * the list-mode button and the menu are fields shared between the build code and the listeners.
 */
package com.talredex.Mirivex.UI.CurveSlide.CurveSlide;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.ui.activities.group.GroupListActivity;
import com.mirivex.groupchat.ui.activities.group.GroupWelcome;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.UI.BottomBar;
import com.talredex.Mirivex.UI.CurveSlide.Curve.CurveView;
import com.talredex.Mirivex.UI.UIActivity;
import com.talredex.Mirivex.UI.WheelUI;
import com.talredex.Mirivex.UI.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.ui.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class CurveSlideUiMainScreen extends UIActivity {

    private final static String TAG = "CurveSlideUiMainScreen";
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity; it
     * is only used to reset the logo tap counter after a delay.
     */
    Handler handler = new Handler();
    public WheelUI wheelUi;
    /**
     * Logo taps counted inside the current three-second window; five of them open the group chat.
     */
    int tapCount = 0;

    public ImageView curvelogo;
    public BottomBar bb;

    private TextView coverFlowName;

    /**
     * Wheel modules from getSortedModules, which ImageAdapter reads by position; set in setView
     * before the adapter is created.
     */
    private ArrayList<Module> items;
    /**
     * Side-list modules from getSortedListModules; the same list object is given to ListRowAdapter
     * and ListUI in initCurveList.
     */
    private ArrayList<Module> listitems;
    private ImageView listmode;
    private SlidingMenu menu;
    /**
     * -1 means no wheel position has been chosen yet, so setView takes getDefaultPos; after that,
     * the field keeps the last selection when the view is rebuilt.
     */
    private int coverflowSelectedPos = -1;
    /**
     * Maps a module id to the drawable used for that module's row in the side list; filled by
     * insertMenuIconSlide.
     */
    private final HashMap<Integer, Integer> slideIcons = new HashMap<>();

    public CurveSlideUiMainScreen() {
        super(REGULAR_MODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.tag(TAG).e(": creation of  CoverFlow object ");
        stopTime();
    }

    /**
     * Needs listitems and listmode to be set already, because the adapter wraps listitems and the
     * open and close listeners change listmode's background; setView calls this only after both
     * are assigned.
     */
    protected void initCurveList() {
        menu = new SlidingMenu(this);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setMode(SlidingMenu.LEFT);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadowright);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.75f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.slide_list_mainlayout);
        // Tapping the header area at the top of the menu closes or opens the menu again.
        menu.getMenu().findViewById(R.id.slide_list_toplayout).setOnClickListener(v -> menu.toggle());
        // On close the in-slide flag is cleared and the button shows the list icon again; on open
        // it shows the wheel icon, so the button always points to the other view.
        menu.setOnCloseListener(() -> {
            ApplicationController.setInSlideUI(false);
            listmode.setBackground(ContextCompat.getDrawable(CurveSlideUiMainScreen.this, R.drawable.list));
        });
        menu.setOnOpenListener(() -> listmode.setBackground(ContextCompat.getDrawable(context, R.drawable.wheelview)));
        ListRowAdapter adapter = new ListRowAdapter(context,
                R.layout.slide_list_row, listitems);
        ListUI uifrag = new ListUI();
        uifrag.setItems(listitems);
        uifrag.setRowAdapter(adapter);
        uifrag.setMainFragment(this);

        // commitAllowingStateLoss lets the fragment be placed even if the activity state has
        // already been saved, accepting that this change is not restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.slide_list_listlayout, uifrag).commitAllowingStateLoss();
        // The header logo in the menu layout uses the same view id as a row icon, so it is looked
        // up inside the menu view.
        ImageView logo = (ImageView) (menu.getMenu().findViewById(R.id.slide_list_rowicon));

        logo.setBackgroundDrawable(Utils.getCustomDrawable(context, R.drawable.slideui_logo));
        // On extra-high-resolution screens the logo set just above is replaced with a copy resized
        // for xxhdpi.
        if (ApplicationController.isXXHighResolution) {
            logo.setBackgroundDrawable(Utils.resizeToXXhdpi(context,
                    Utils.getCustomDrawable(context, R.drawable.slideui_logo)));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open side list; only with the menu closed, or never built because
        // there were no modules, does it leave the screen.
        if (menu != null && menu.isMenuShowing()) {
            menu.showContent();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points the shared bottom-bar listener at this screen and its bar whenever the screen
        // returns; bb is still null if setView found no modules.
        if (ApplicationController.customListener != null) {
            ApplicationController.customListener.setBB(bb);
            ApplicationController.customListener.setContext(this);
        }
    }

    /**
     * Adapter for the rows of the slide list
     */
    public class ListRowAdapter extends ArrayAdapter<Module> {
        private final LayoutInflater inflater;
        private final int layoutId;

        public ListRowAdapter(Context context, int layoutId, List<Module> objects) {
            super(context, layoutId, objects);
            this.layoutId = layoutId;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses a recycled row view when one is given and inflates without a parent otherwise;
         * the row data is read from listitems by position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(this.layoutId, null);
            }

            ImageView icon = convertView.findViewById(R.id.slide_list_rowicon);

            Module e = listitems.get(position);

            // Uses the module's primary icon when the primary UI is "slide" and its secondary icon
            // otherwise; a null result falls through to the built-in slide icons below.
            Drawable icd = Utils.getCustomDrawable(context, (ApplicationController.primaryUI.equalsIgnoreCase("slide"))
                    ? e.getPrimaryicon() : e.getSecondaryicon());

            // If there isn't a custom drawable set, use the default drawable
            if (icd == null) {
                // getSlideIconDrawable falls back to the id-16 entry for unknown ids; the second
                // null check then falls back to curvelinks_slide.
                icd = ContextCompat.getDrawable(context, getSlideIconDrawable(e.getId()));
            }
            if (icd == null) {
                icd = ContextCompat.getDrawable(context, R.drawable.curvelinks_slide);
            }

            // Module 82 gets a badge drawn onto its icon only while the badge indicator flag is
            // on; module 86 always gets one, with the extra true argument. List rows pass 6 to the
            // badge helper, where the wheel passes 15.
            if (e.getId() == 82) {
                if (isBadgeIndicatorOn) {
                    icd = Utils.addBadgeCountInBitmap(context, icd, 6, R.color.badge_color);
                }

            }

            if (e.getId() == 86) {
                icd = Utils.addBadgeCountInBitmap(context, icd, 6, R.color.badge_color, true);

            }
            icon.setBackground(icd);

            TextView tv = convertView.findViewById(R.id.slide_list_rowtext);
            tv.setText(e.getDisplayName());
            return convertView;
        }
    }

    @Override
    public void insertMenuIcon() {
        putMenuIconDrawable(1, R.drawable.news_wheel);
        putMenuIconDrawable(2, R.drawable.athletics_wheel);
        putMenuIconDrawable(3, R.drawable.events_wheel);
        putMenuIconDrawable(4, R.drawable.discuss_wheel);
        putMenuIconDrawable(5, R.drawable.groups_wheel);
        putMenuIconDrawable(6, R.drawable.check_wheel);
        putMenuIconDrawable(7, R.drawable.maps_wheel);
        putMenuIconDrawable(8, R.drawable.twitter_wheel);
        putMenuIconDrawable(9, R.drawable.polls_wheel);
        putMenuIconDrawable(10, R.drawable.multi_wheel);
        putMenuIconDrawable(11, R.drawable.courses_wheel);
        putMenuIconDrawable(12, R.drawable.bulletin_wheel);
        putMenuIconDrawable(13, R.drawable.chat_wheel);
        putMenuIconDrawable(14, R.drawable.weather_wheel);
        putMenuIconDrawable(15, R.drawable.directory_wheel);
        putMenuIconDrawable(16, R.drawable.links_wheel);
        putMenuIconDrawable(17, R.drawable.reference_wheel);
        putMenuIconDrawable(18, R.drawable.settings_wheel);
        putMenuIconDrawable(19, R.drawable.campustour_wheel);
        putMenuIconDrawable(20, R.drawable.alumni_wheel);
        putMenuIconDrawable(21, R.drawable.radio_wheel);
        putMenuIconDrawable(22, R.drawable.admissions_wheel);
        putMenuIconDrawable(23, R.drawable.library_wheel);
        putMenuIconDrawable(55, R.drawable.handbook_wheel);
        putMenuIconDrawable(54, R.drawable.d2l_wheel);
        putMenuIconDrawable(24, R.drawable.custommodule_wheel);
        putMenuIconDrawable(26, R.drawable.emergency_wheel);
        putMenuIconDrawable(30, R.drawable.blog_wheel);
        putMenuIconDrawable(35, R.drawable.faithservice_wheel);
        putMenuIconDrawable(39, R.drawable.custommodule2_wheel);
        putMenuIconDrawable(36, R.drawable.customlogo);
        putMenuIconDrawable(57, R.drawable.facebook_wheel);
        putMenuIconDrawable(59, R.drawable.campusaccess_wheel);
        putMenuIconDrawable(58, R.drawable.linkedin_wheel);
        insertMenuIconSlide();
    }

    /** Icons for the slide list, keyed by module id **/
    public void insertMenuIconSlide() {
        putSlideIconDrawable(1, R.drawable.curvenews_slide);
        putSlideIconDrawable(2, R.drawable.curveathletics_slide);
        putSlideIconDrawable(3, R.drawable.curveevents_slide);
        putSlideIconDrawable(4, R.drawable.curvediscuss_slide);
        putSlideIconDrawable(5, R.drawable.curvelinks_slide);
        putSlideIconDrawable(6, R.drawable.curvechecklist_slide);
        putSlideIconDrawable(7, R.drawable.curvemap_slide);
        putSlideIconDrawable(8, R.drawable.curvetwitter_slide);
        putSlideIconDrawable(9, R.drawable.curvepolls_slide);
        putSlideIconDrawable(10, R.drawable.curvemulti_slide);
        putSlideIconDrawable(11, R.drawable.curvecourses_slide);
        putSlideIconDrawable(12, R.drawable.curvebulletins_slide);
        putSlideIconDrawable(13, R.drawable.curvechat_slide);
        putSlideIconDrawable(14, R.drawable.curveweather_slide);
        putSlideIconDrawable(15, R.drawable.curvedirectory_slide);
        putSlideIconDrawable(16, R.drawable.curvelinks_slide);
        putSlideIconDrawable(17, R.drawable.curvereferences_slide);
        putSlideIconDrawable(18, R.drawable.curvesettings_slide);
        putSlideIconDrawable(19, R.drawable.curvetour_slide);
        putSlideIconDrawable(20, R.drawable.curvealumni_slide);
        putSlideIconDrawable(21, R.drawable.curveradio_slide);
        putSlideIconDrawable(22, R.drawable.curveadmissions_slide);
        putSlideIconDrawable(23, R.drawable.curvelibrary_slide);
        putSlideIconDrawable(24, R.drawable.curvecustom_slide);
        putSlideIconDrawable(26, R.drawable.curveemergency_slide);
        putSlideIconDrawable(30, R.drawable.curveblog_slide);
        putSlideIconDrawable(35, R.drawable.curvefaith_slide);
        putSlideIconDrawable(47, R.drawable.curvelinks_slide);
        putSlideIconDrawable(39, R.drawable.curvecustom2_slide);
        putSlideIconDrawable(36, R.drawable.curvesubmodule2_slide);

        putSlideIconDrawable(55, R.drawable.curvehandbook_slide);
        putSlideIconDrawable(57, R.drawable.curvefacebook_slide);
        putSlideIconDrawable(59, R.drawable.curvecampusaccess_slide);

        putSlideIconDrawable(58, R.drawable.curvelinkedin_slide);
    }

    /**
     * The position argument is used as a module id key; calling it again for the same id replaces
     * the earlier drawable.
     */
    private void putSlideIconDrawable(int position, int resource) {
        slideIcons.put(position, resource);
    }

    /**
     * For an id with no entry, get returns null and unboxing it to int throws. The catch then
     * returns the id-16 entry, so module 54, for example, gets curvelinks_slide. This fallback
     * needs insertMenuIconSlide to have run first.
     */
    private int getSlideIconDrawable(int moduleId) {
        try {
            return slideIcons.get(moduleId);
        } catch (Exception e) {
            Timber.tag(TAG).d("Icon missing at " + moduleId + " setting links icon");
            return slideIcons.get(16);
        }
    }

    /**
     * Supplies the wheel's item views from items; getItem and getItemId both return the position
     * itself, not the module.
     */
    public class ImageAdapter extends BaseAdapter {

        private final Calendar calendar = Calendar.getInstance();

        public ImageAdapter() {
            Calendar.getInstance().add(Calendar.DATE, -7);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * The icon is chosen in this order: the module's custom primary icon, then the base
         * class's wheel icon for its id, then links_wheel.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Module e = items.get(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_arc, parent, false);
            }
            ImageView iv = convertView.findViewById(R.id.iv_grid_icon);

            ImageView iv_grid = convertView.findViewById(R.id.iv_grid_notification);
            Drawable custom = Utils.getCustomDrawable(context, e.getPrimaryicon());
            if (custom == null) {
                custom = ContextCompat.getDrawable(context, getMenuIconDrawable(e.getId()));
                if (custom == null) {
                    custom = ContextCompat.getDrawable(context, R.drawable.links_wheel);
                }
            }

            // The notification dot is hidden first because convertView may be a recycled view that
            // still shows the dot from another module.
            SharedPreferences prefs = getSharedPreferences("BulletinsPrefs", MODE_PRIVATE);
            iv_grid.setVisibility(View.GONE);
            // For a module with a last-updated value and the showBulletinBadge flag on, the dot
            // shows if that value is newer than the one stored under "mid_<id>" (0 if absent). For
            // example, 500 against a stored 400 shows it. With 500 against 500, the dot hides only
            // if bulletins_all_read is set.
            if (e.getLastUpdated() > 0 && getResources().getBoolean(R.bool.showBulletinBadge)) {
                if (e.getLastUpdated() - prefs.getLong("mid_" + e.getId(), 0) > 0) {
                    iv_grid.setVisibility(View.VISIBLE);

                } else if (prefs.getBoolean("bulletins_all_read", false)) {
                    iv_grid.setVisibility(View.GONE);
                } else {
                    iv_grid.setVisibility(View.VISIBLE);
                }
            } else {
                // Badges are drawn onto the icon only in this branch, so a module that takes the
                // bulletin-dot branch above never gets one.
                if (e.getId() == 82) {
                    if (isBadgeIndicatorOn) {
                        custom = Utils.addBadgeCountInBitmap(context, custom, 15, R.color.badge_color);
                    }

                }
                if (e.getId() == 86) {
                    custom = Utils.addBadgeCountInBitmap(context, custom, 15, R.color.badge_color, true);

                }
            }


            iv.setImageDrawable(custom);

            return convertView;
        }

    }

    @Override
    public void setView() {
        // When there are no wheel modules, only the no-data dialog is shown: the wheel, bottom bar
        // and menu are not built, and bb and menu stay null.
        items = getSortedModules();
        listitems = getSortedListModules();
        if (items.isEmpty()) {
            showDialog(DIALOG_NO_DATA);
        } else {
            // get the relative layout
            RelativeLayout layout = new RelativeLayout(this);

            RelativeLayout viewControls = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.curveui, null);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Leaves a strip 40 dp high free below the controls; the bottom bar is aligned to the
            // bottom of the same root layout.
            lp.bottomMargin = (int) (density * 40.0f);
            layout.addView(viewControls, lp);
            layout.setId(R.id.curve_relative_layout);
            coverFlowName = viewControls.findViewById(R.id.curve_ui_curvename);
            // Placeholder text; it is replaced with the selected module's name a few lines below.
            coverFlowName.setText("Check");
            CurveView curveView = null;
            int curveHeight = 0;
            // creating the coverflow
            wheelUi = new WheelUI(context);

            ImageView cfLogo = viewControls.findViewById(R.id.curve_ui_curveLogo);
            android.widget.RelativeLayout.LayoutParams cfl = (android.widget.RelativeLayout.LayoutParams) cfLogo
                    .getLayoutParams();

            ImageAdapter adapter = new ImageAdapter();
            wheelUi.setAdapter(adapter);
            if (coverflowSelectedPos == -1) {
                coverflowSelectedPos = getDefaultPos();

            }
            // Passing true animates the move to the chosen position.
            wheelUi.setSelection(coverflowSelectedPos, true);

            coverFlowName.setText(items.get(coverflowSelectedPos).getDisplayName()
                    .trim());

            wheelUi.setAnimationDuration(1000);
            // Keeps coverflowSelectedPos and the name label in step with the wheel, whether it
            // moves by swipe or by the arrow buttons.
            wheelUi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    coverflowSelectedPos = position;
                    coverFlowName.setText(items.get(coverflowSelectedPos).getDisplayName().trim());
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    // do nothing
                }
            });
            // Opens the module at coverflowSelectedPos, which the selection listener keeps
            // current, and clears the in-slide flag so that a rebuild shows the wheel, not the
            // list.
            wheelUi.setOnItemClickListener((parent, view, position, id) -> {
                coverFlowName.setText(items.get(coverflowSelectedPos).getDisplayName().trim());
                onItemClick(items.get(coverflowSelectedPos));
                ApplicationController.setInSlideUI(false);
            });
            // Known screen widths get a fixed curve height; any other width gets 0.7376 of it, so
            // a width of 412 gives 303 after the int cast. Width 240 also removes the logo's top
            // margin by editing its layout params in place.
            switch ((int) ApplicationController.screenWidth) {
                case 240:
                    curveHeight = 165;
                    cfl.topMargin = 0;
                    break;
                case 320:
                    curveHeight = 220;
                    break;
                case 360:
                    curveHeight = 250;
                    break;
                case 480:
                    curveHeight = 350;
                    break;
                case 540:
                    curveHeight = 400;
                    break;
                case 600:
                    curveHeight = 440;
                    break;
                case 640:
                    curveHeight = 480;
                    break;
                case 720:
                    curveHeight = 530;
                    break;
                case 768:
                    curveHeight = 570;
                    break;
                case 800:
                    curveHeight = 580;
                    break;
                case 1080:
                    curveHeight = 800;
                    break;
                default:
                    Timber.tag(TAG).d("NO WIDTH DEFAULT CASE");
                    curveHeight = (int) (ApplicationController.screenWidth * 0.7376f);
                    break;

            }

            Timber.tag(TAG).d("Screen: "
                    + ApplicationController.screenHeight + "x"
                    + ApplicationController.screenWidth);
            Timber.tag(TAG).d("Curve Height: %s", curveHeight);

            ThemeManager.changeTheme(this, layout);

            RelativeLayout.LayoutParams cfLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, curveHeight);
            cfLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // The wheel is placed at the bottom of the controls layout with the height chosen
            // above.
            viewControls.addView(wheelUi, cfLayoutParams);

            // add the bottom bar to the layout
            bb = new BottomBar(this, true, true);
            bb.setupBottomBarResources();
            bb.setBottomBarListener(ApplicationController.customListener);

            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout.addView(bb, rp);

            ImageView curveBackground = viewControls.findViewById(R.id.curve_ui_curvebg);
            curveBackground.getDrawable().setDither(true);

            // The curve image gets the same height and bottom alignment as the wheel, so the curve
            // lines up with it.
            ImageView curve = viewControls.findViewById(R.id.curve_ui_curve_dynamic);
            RelativeLayout.LayoutParams dlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, curveHeight);
            dlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            curve.setLayoutParams(dlp);

            curveView = new CurveView(context);
            // The curve drawable is told a height 64 dp greater than the curve area; for example,
            // a width of 720 at density 2 gives 530 + 128 = 658.
            curveView.setScreenHeight((int) (curveHeight + density * 64.0f));
            curve.setImageDrawable(curveView);

            setContentView(layout);
            super.setContextMenuView(layout);

            // The base-class time view is filled once by renewTime below; stopTime is called from
            // onStop and onDestroy.
            time = viewControls.findViewById(R.id.curve_ui_timecurve);

            TextView day = viewControls.findViewById(R.id.curve_ui_daycurve);

            listmode = viewControls.findViewById(R.id.curve_ui_listmodecurve);
            ImageView info = viewControls.findViewById(R.id.curve_ui_infocurve);
            ImageView leftarrow = viewControls.findViewById(R.id.curve_ui_leftarrowcurve);
            ImageView rightarrow = viewControls.findViewById(R.id.curve_ui_rightarrowcurve);
            // curvelogo and cfLogo are the same view, found by the same id. High-resolution
            // screens show the resized logo as a background; other screens clear the background
            // and show it as an image instead.
            curvelogo = viewControls.findViewById(R.id.curve_ui_curveLogo);
            leftarrow.setColorFilter(ContextCompat.getColor(context, R.color.curve_arrow_color));
            rightarrow.setColorFilter(ContextCompat.getColor(context, R.color.curve_arrow_color));
            if (ApplicationController.isXXHighResolution) {
                curvelogo.setBackground(Utils.resizeToXXhdpi(context,
                        Utils.getCustomDrawable(context, R.drawable.wheellogo)));
            } else {
                cfLogo.setBackground(null);
                cfLogo.setImageDrawable(Utils.getCustomDrawable(context, R.drawable.wheellogo));
            }

            // five taps on the logo within three seconds open the group chat
            curvelogo.setOnClickListener(v -> {
                // The first tap starts a three-second timer that resets the count. If a fifth tap
                // lands before the timer runs, the count is reset to 0 and group chat opens.
                tapCount = tapCount + 1;
                if (tapCount == 1) {
                    handler.postDelayed(() -> {
                        tapCount = 0;
                    }, 3000);
                } else if (tapCount >= 5) {
                    handler.removeCallbacks(null);
                    Intent intent;
                    // A non-empty stored "key_uid" opens the group list; otherwise the group
                    // welcome screen opens.
                    if (!TextUtils.isEmpty(DataManager.getInstance().getString("key_uid", null))) {
                        intent = new Intent(context, GroupListActivity.class);
                    } else {
                        intent = new Intent(context, GroupWelcome.class);
                    }
                    startActivity(intent);
                    tapCount = 0;
                }

            });

            // The arrows are brought to the front so the wheel, added to the same layout earlier,
            // does not cover them.
            leftarrow.bringToFront();
            rightarrow.bringToFront();
            renewTime();
            // "EEEE" gives the full weekday name in the device's default locale.
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.getDefault());
            String dayOfTheWeek = simpleDateformat.format(new Date());
            day.setText(dayOfTheWeek);

            listmode.setOnClickListener(ButtonListener);
            info.setOnClickListener(ButtonListener);
            leftarrow.setOnClickListener(ArrowListener);
            rightarrow.setOnClickListener(ArrowListener);

            // Runs last so that listmode and listitems are set. If the flag says the user was in
            // list mode, the menu is opened again after the rebuild.
            initCurveList();
            if (ApplicationController.isInSlideUI()) {
                menu.toggle();
            }
            if (context.getResources().getBoolean(R.bool.hideTitleShine)) {
                // INVISIBLE hides the shine bar but keeps its space in the layout.
                viewControls.findViewById(R.id.curve_ui_barimage).setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Reads menu only when clicked, so the menu must already be built by then; setView sets these
     * clicks only just before initCurveList builds it.
     */
    private final View.OnClickListener ButtonListener = v -> {
        if (v.getId() == R.id.curve_ui_infocurve) {
            switchToInfo();
        } else if (v.getId() == R.id.curve_ui_listmodecurve) {
            menu.toggle();
        }
    };

    /**
     * Moves the wheel by one item and stops at the ends instead of wrapping; with 5 items and item
     * 4 selected, the right arrow does nothing. The selection listener then updates the name.
     */
    private final View.OnClickListener ArrowListener = v -> {
        int selectedPosition = wheelUi.getSelectedItemPosition();
        int count = wheelUi.getCount();

        if (v.getId() == R.id.curve_ui_leftarrowcurve) {
            Timber.tag("ArrowListener").e("left arrow click");
            if (selectedPosition > 0 && count > 0) {
                wheelUi.setSelection(selectedPosition - 1);
            }
        } else if (v.getId() == R.id.curve_ui_rightarrowcurve) {
            if (selectedPosition < count - 1 && count > 0) {
                wheelUi.setSelection(selectedPosition + 1);
            }
        }
    };

    @Override
    protected String getActivityName() {
        return getResources().getString(R.string.app_name) + " - Curve UI";
    }

    @Override
    public boolean isCoverflowSort() {
        return true;
    }
}
