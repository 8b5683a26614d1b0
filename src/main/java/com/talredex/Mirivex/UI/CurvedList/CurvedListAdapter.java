/*
 * Adapts a list of CurvedListItem to rows inflated from rowLayout. The constructor resolves every
 * drawable and color once, from one packed resource array. getView then picks each row's
 * background by where the row sits in the list, and fills the icon, title and subtitle with the
 * shared colors. Subclasses can reach the protected fields to change the layout or the drawables.
 */
package com.talredex.Mirivex.UI.CurvedList;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talredex.Mirivex.R;

import java.util.List;

/**
 * List rows drawn as one rounded block: the first, middle and last rows (or a lone row) take
 * their own backgrounds.
 */
public class CurvedListAdapter extends BaseAdapter {

    protected Context context;
    protected List<CurvedListItem> items;
    protected int rowLayout = R.layout.ui_curvedlist_row;
    protected Drawable topRow, middleRow, bottomRow, singleRow;
    protected int titleColor, subtitleColor;
    /**
     * Kept as the raw number at resources[6], not resolved as a resource. It is only handed out
     * through getImageSize.
     */
    private final int imageSize;

    /**
     * @param resources top, middle and bottom row drawables, title and subtitle color
     *                  resources, single-row drawable, image size
     */
    public CurvedListAdapter(Context context, List<CurvedListItem> items, int[] resources) {
        this.context = context;
        this.items = items;
        // The array must have at least seven entries, or an ArrayIndexOutOfBoundsException is
        // thrown. Indexes 0 to 2 and 5 are drawable ids, 3 and 4 are color ids, and 6 is a plain
        // number.
        topRow = ContextCompat.getDrawable(context, resources[0]);
        middleRow = ContextCompat.getDrawable(context, resources[1]);
        bottomRow = ContextCompat.getDrawable(context, resources[2]);
        titleColor = ContextCompat.getColor(context, resources[3]);
        subtitleColor = ContextCompat.getColor(context, resources[4]);
        singleRow = ContextCompat.getDrawable(context, resources[5]);
        imageSize = resources[6];
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever items are inserted or removed.
        return position;
    }

    public int getImageSize() {
        return imageSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. Only new rows are inflated, against parent without being
        // attached to it.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        }
        // With one item, last is 0 and the row gets singleRow. With three items, positions 0, 1
        // and 2 get top, middle and bottom. With two items, they get top and bottom.
        int last = getCount() - 1;
        convertView.findViewById(R.id.ui_curvedlist_background_container).setBackground(last == 0 ? singleRow
                : position == 0 ? topRow : position == last ? bottomRow : middleRow);
        CurvedListItem item = items.get(position);
        ((ImageView) convertView.findViewById(R.id.ui_curvedlist_icon)).setImageDrawable(item.getIcon());
        TextView title = convertView.findViewById(R.id.ui_curvedlist_title);
        title.setText(item.getTitle());
        title.setTextColor(titleColor);
        TextView subTitle = convertView.findViewById(R.id.ui_curvedlist_subTitle);
        subTitle.setText(item.getSubTitle());
        subTitle.setTextColor(subtitleColor);
        return convertView;
    }

    /**
     * This affects only rows inflated afterwards; rows already recycled keep the old layout.
     */
    public void setRowLayout(int rowLayout) {
        this.rowLayout = rowLayout;
    }
}
