package com.talredex.Mirivex.UI.Grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.ui.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The GridUIAdapter is the data adapter for the Grid UI. In this case, the
 * the data set is the set of menu items we want to display.
 * 
 * GridView(the ViewGroup) in the GridUI requests a view for a menu item from
 * the GridUIAdapter. This data adapter is responsible for providing views of
 * the correct data item for any requested position in the data set.
 */
public class GridUIAdapter extends BaseAdapter {

	private final static String TAG = "GridUIAdapter";
	private Context context;
	private ArrayList<com.talredex.Mirivex.Config.Model.Module> items;
	private HashMap<Integer, Integer> icons;
	private boolean isBadgeIndicatorOn = false;

	private final Object lock = new Object();

	/**
	 * Created the adapter for the main menu items.
	 * 
	 * @param context
	 *            The context we are using
	 * @param items
	 *            List of items we want to display
	 */

	public GridUIAdapter(Context context,
			ArrayList<com.talredex.Mirivex.Config.Model.Module> items,
			HashMap<Integer, Integer> icons, boolean isBadgeIndicatorOn) {

		this.context = context;
		// The list is kept by reference, so add also grows the caller's list.
		this.items = items;
		this.icons = icons;
		this.isBadgeIndicatorOn = isBadgeIndicatorOn;
		// Keeps the color's RGB and replaces its alpha with 0x80, half transparency. For example,
		// 0xff336699 becomes "#80336699". The color needs an alpha byte of at least 0x10 so that
		// toHexString yields eight digits.
		String startColor = "#80"
				+ Integer.toHexString(
						Utils.createGradEndColor(
		                                context,context.getResources().getColor(R.color.grid_icon_bg_color),
		                                0.25f)).substring(2);

		String endColor = "#80"
				+ Integer.toHexString(
						context.getResources().getColor(
								R.color.grid_icon_bg_color)).substring(2);

		gradientColor[0] = Color.parseColor(startColor);
		gradientColor[1] = Color.parseColor(endColor);

	}

	/**
	 * Field initializers run before the constructor body, so the constructor always replaces these
	 * defaults before getView uses them.
	 */
	private int[] gradientColor = { 0x191919, 0x303030 };

	/**
	 * Need to override this in order to get number of items in the adapter
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Need to implement this in order to get the given item in the adapter
	 */
	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	/**
	 * Add an item to the adapter
	 * 
	 * @param item
	 */
	public void add(com.talredex.Mirivex.Config.Model.Module item) {

		synchronized (lock) {
			items.add(item);
			notifyDataSetChanged();
		}

	}

	/**
	 * This method will be called when something new is added to the adapter so
	 * that the data will be refreshed and displayed.
	 */
	@Override
	public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
	}


	/**
	 * Need to implement this in order to get the id of the given item in the
	 * adapter but currently not used...
	 */
	@Override
	public long getItemId(final int position) {
		return 0;
	}

	/**
	 * When the list item or row is created(view has been inflated) This method
	 * is called.
	 */

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {

		AutoResizeTextView iconbg;
		LinearLayout iconBorder;

		AbsListView.LayoutParams params;

		if (convertView == null) {
		    BitmapDrawable iconDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.iconbackground);

			if (ApplicationController.isXXHighResolution) {
				iconDrawable = Utils.resizeToXXhdpi(context,
						iconDrawable);
			}

			iconbg = new AutoResizeTextView(context);
			// GridUI finds the tile by this id and casts the root to LinearLayout. Recycled views
			// are looked up by the same id.
			iconbg.setId(R.id.grid_icon_id);
			// The tile is a square whose sides both equal the icon background's intrinsic height.
			iconbg.setLayoutParams(new AbsListView.LayoutParams(iconDrawable.getIntrinsicHeight(), iconDrawable.getIntrinsicHeight()));
			iconbg.setGravity(Gravity.CENTER_HORIZONTAL);

			iconBorder = new LinearLayout(context);
			params =  new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
					         AbsListView.LayoutParams.WRAP_CONTENT);

			iconBorder.setLayoutParams(params);
			iconBorder.setBackgroundDrawable(getIconBorder());

			iconBorder.addView(iconbg);


		} else {
			iconbg = ((AutoResizeTextView) convertView
					.findViewById(R.id.grid_icon_id));
			iconBorder = (LinearLayout) convertView;
		}

		// The background is reapplied on every call, recycled views included.
		iconbg.setBackgroundDrawable(Utils.getGradientRoundRect(
				Utils.RowType.SINGLEROW, 0,
				Utils.dipConverter(context, 9), gradientColor, 1));

		// The icon is chosen in this order: the module's custom primary icon, then the id map,
		// then the links tile.
		Drawable image = null;
		if (items.get(position).getPrimaryicon() != null) {
			image = Utils.getCustomDrawable(context, items.get(
					position).getPrimaryicon());
		}

		if (image == null) {
			if (icons != null
					&& icons.get((items.get(position)).getId()) != null) {
				image = context.getResources().getDrawable(
						icons.get((items.get(position)).getId()));
			} else {
				image = context.getResources().getDrawable(
						R.drawable.links_tile);
			}
		}

		// Module 82 gets a badge only when the indicator is on. Module 86 always gets one.
		if ((items.get(position)).getId() == 82
				&& isBadgeIndicatorOn) {

			image = Utils.addBadgeCountInBitmap(context, image, 11,
					R.color.badge_color);
		}

		if ((items.get(position)).getId() == 86) {
			image = Utils.addBadgeCountInBitmap(context, image, 11,
					R.color.badge_color, true);
		}

		iconbg.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);

		iconbg.setText((items.get(position)).getDisplayName());
		iconbg.setMaxLines(2);
		iconbg.setTextColor(context.getResources().getColor(
				R.color.gridui_item_title_color));

		iconbg.setPadding(Utils.dipConverter(context, 2),
				Utils.dipConverter(context, 5),
				Utils.dipConverter(context, 2),
				Utils.dipConverter(context, 5));
		return iconBorder;
	}
	
	private Drawable getIconBorder() {

		final int strokeWidth = Utils.dipConverter(context, 1);

		final int roundRadius = Utils.dipConverter(context, 9);

		final int strokeColor = context.getResources().getColor(
				R.color.tile_icon_border);

		final int fillColor = context.getResources().getColor(
				R.color.transparent);

		// Create a new gradient drawable
		final GradientDrawable gd = new GradientDrawable();
		// Transparent fill with a 1dp stroke. The 9dp radius matches the tile gradient's corner
		// radius.
		gd.setColor(fillColor);

		// Set the radius so the corners are round
		gd.setCornerRadius(roundRadius);

		// Set the stroke size and color
		gd.setStroke(strokeWidth, strokeColor);

		// Return the drawable
		return gd;

	}

	public float textSize() {
		float textSize = 11;

		// The first matching flag wins, so a 7-inch tablet that is also flagged high resolution
		// gets 14.
		if (ApplicationController.is7Tablet) {
			textSize = 14;
		} else if (ApplicationController.is10Tablet) {
			textSize = 18;
		} else if (ApplicationController.isXXHighResolution
				|| ApplicationController.isXHighResolution) {
			textSize = 11;
		} else if (ApplicationController.isHighResolution) {
			textSize = 10;
		} else if (ApplicationController.isLowResolution) {
			textSize = 13;
		} else {
			textSize = 10;
		}

		return textSize;
	}

	public int bgWidth() {
		int width = 10;
		// Uses the same first-match order as textSize.
		if (ApplicationController.is7Tablet) {
			width = 7;
		} else if (ApplicationController.is10Tablet) {
			width = 10;
		} else if (ApplicationController.isXXHighResolution) {
			width = 10;
		} else if (ApplicationController.isXHighResolution) {
			width = 11;
		} else if (ApplicationController.isHighResolution) {
			width = 5;
		} else {
			width = 3;
		}

		return width;
	}
}
