/*
 * Builds each row of a rounded-corner list. It picks the background by whether the row is the
 * only, first, last or a middle one, fills the icon from a URL or a drawable, and sets the title
 * and subtitle text and colors. The row layout, the background drawables, the colors and the item
 * list come from CurvedListAdapter, and recycled views are reset on every call.
 */
package com.talredex.Mirivex.UI.CurvedList;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.List;

public class LibraryCurvedListAdapter extends CurvedListAdapter {

    private final static String TAG = "LibraryCurvedListAdapter";

    public LibraryCurvedListAdapter(Context context, List<CurvedListItem> items, int resource[]) {
        super(context, items, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(rowLayout, null);
        }

        RelativeLayout bgView = (RelativeLayout) convertView.findViewById(R.id.ui_curvedlist_background_container);

        // Padding is reset here because a recycled view may have been the last row and still carry
        // the extra bottom padding set below.
        convertView.setPadding(0, 0, 0, 0);

        if (getCount() == 1) {
            bgView.setBackgroundDrawable(singleRow);
        } else {
            if (position == 0) {
                bgView.setBackgroundDrawable(topRow);

            } else if (position == (getCount() - 1)) {

                bgView.setBackgroundDrawable(bottomRow);
                // Converts 40 dp to pixels for the current display, for example 80 px at density
                // 2.0, so the last row gets extra space below it.
                int extraLayoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
                convertView.setPadding(0, 0, 0, extraLayoutHeight);
            } else {
                bgView.setBackgroundDrawable(middleRow);
            }
        }

        ImageView img = (ImageView) convertView.findViewById(R.id.ui_curvedlist_icon);
        // A recycled row may have been made invisible by the final branch below, so visibility is
        // restored before the icon is chosen.
        img.setVisibility(View.VISIBLE);
        if (items.get(position).getImageURL() != null) {
            // The URL is also stored as the view's tag when the image is loaded through
            // Utils.displayImage, and a URL takes precedence over a local icon drawable.
            img.setTag(items.get(position).getImageURL());
            Utils.displayImage(items.get(position).getImageURL(), context, img, getImageSize());
        } else if ((items.get(position)).getIcon() != null) {
            img.setImageDrawable((items.get(position)).getIcon());
        } else {
            img.setVisibility(View.INVISIBLE);
        }

        TextView mainTileText = (TextView) convertView.findViewById(R.id.ui_curvedlist_title);
        mainTileText.setText((items.get(position)).getTitle());
        mainTileText.setTextColor(titleColor);

        TextView subTileText = (TextView) convertView.findViewById(R.id.ui_curvedlist_subTitle);
        if (items.get(position).getSubTitle() != null) {
            subTileText.setVisibility(View.VISIBLE);
        }
        if (subTileText != null) {
            subTileText.setText((items.get(position)).getSubTitle());
            subTileText.setTextColor(subtitleColor);
        }

        return convertView;
    }

}
