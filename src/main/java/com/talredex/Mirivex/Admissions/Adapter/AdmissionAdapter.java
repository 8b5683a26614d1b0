/*
 * Binds one row per sub-module of the SubModuleData, inflating admission_row and filling in its
 * title and arrow. The item count follows getSubModules().size(). Colours come from ThemeManager
 * by the keys in colorKeys; only index 0 (title) and index 2 (row background) are read here.
 */
package com.talredex.Mirivex.Admissions.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talredex.Mirivex.R;
import com.talredex.Mirivex.SubModuleConfig.Model.SubModuleData;
import com.talredex.Mirivex.ThemeManager.ThemeManager;

/**
 * The Admissions rows: each sub-module's title. colorKeys are theme colour keys for the title,
 * subtitle, row, arrow and outline; showArrow shows the arrow.
 */
public class AdmissionAdapter extends RecyclerView.Adapter<AdmissionAdapter.Row> {
    private final Context context;
    private final SubModuleData data;
    private final String[] colorKeys;
    private final boolean showArrow;

    public AdmissionAdapter(Context context, SubModuleData data, String[] colorKeys, boolean showArrow) {
        this.context = context;
        this.data = data;
        this.colorKeys = colorKeys;
        this.showArrow = showArrow;
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView arrow;

        Row(View view) {
            super(view);
            title = view.findViewById(R.id.admission_row_title);
            arrow = view.findViewById(R.id.admission_row_arrow);
        }
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        return new Row(LayoutInflater.from(context).inflate(R.layout.admission_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        row.title.setText(data.getSubModules().get(position).getTitle());
        // GONE rather than INVISIBLE, so a hidden arrow takes no room in the row.
        row.arrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);
        // A colour of 0 counts as unset and leaves the layout's own colour in place. colorKeys
        // must hold at least three entries, since index 2 is read.
        int title = ThemeManager.getCustomColor(colorKeys[0]);
        int background = ThemeManager.getCustomColor(colorKeys[2]);
        if (title != 0) row.title.setTextColor(title);
        if (background != 0) row.itemView.setBackgroundColor(background);
    }

    @Override
    public int getItemCount() {
        return data.getSubModules().size();
    }
}
