/*
 * A fragment that shows the slide menu's module list as a bare ListView. The rows come from an
 * adapter set from outside. A tap hands the matching module to the main activity and then sets the
 * app-wide slide flag in ApplicationController. All three setters must be called before the view
 * is created, because onCreateView reads them then.
 */
package com.talredex.Mirivex.UI.CurveSlide.CurveSlide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.UI.UIActivity;

import java.util.ArrayList;

/**
 * The module list in the slide menu. A tap opens the module, and the menu is shown again when
 * the main screen is rebuilt on return.
 */
public class ListUI extends Fragment {

    private ArrayList<Module> items;
    private ArrayAdapter<Module> rowAdapter;
    private UIActivity main;

    public void setItems(ArrayList<Module> items) {
        this.items = items;
    }

    public void setRowAdapter(ArrayAdapter<Module> rowAdapter) {
        this.rowAdapter = rowAdapter;
    }

    public void setMainFragment(UIActivity main) {
        this.main = main;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(rowAdapter);
        // The click position indexes items, not the adapter, so items must hold the same modules
        // in the same order as the adapter's rows.
        list.setOnItemClickListener((parent, view, position, id) -> {
            main.onItemClick(items.get(position));
            // The flag is set only after onItemClick has returned.
            ApplicationController.setInSlideUI(true);
        });
        return list;
    }
}
