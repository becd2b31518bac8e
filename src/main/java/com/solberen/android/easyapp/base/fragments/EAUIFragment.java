package com.solberen.android.easyapp.base.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The base of every page. Its arguments are its module's bundle; the page shows the moduleTitle,
 * and the "extra" argument where it has one.
 */
public class EAUIFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        String extra = getArguments().getString("extra");
        text.setText(extra != null ? getArguments().getString("moduleTitle") + "\n" + extra : getArguments().getString("moduleTitle"));
        return text;
    }

    public String getFragmentPath() {
        return getArguments().getString("fragmentPath");
    }

    /**
     * Shows the page's moduleTitle as the activity's title. Does nothing before the page is
     * attached.
     */
    public void onPageSelected() {
        if (isAdded()) {
            getActivity().setTitle(getArguments().getString("moduleTitle"));
        }
    }

    /**
     * Where a page adds its own options menu items. The base adds none.
     */
    public void addOptionsMenuItems(Menu menu, int color) {
    }
}
