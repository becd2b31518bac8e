package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solberen.android.easyapp.base.app.EABaseFragment;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The More tab: lists the modules that did not fit in the tabs ("extraBundles") by title, and
 * opens the one tapped in tab 4.
 */
public class EAMoreModuleFragment extends EAUIFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A LinkedList when it was put, an ArrayList once Android has saved and restored it.
        final List<Bundle> modules = (List<Bundle>) getArguments().getSerializable("extraBundles");
        ArrayList<String> titles = new ArrayList<>();
        for (Bundle module : modules) {
            titles.add(module.getString("moduleTitle"));
        }

        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((EABaseFragment) getParentFragment()).getTabLayoutPagerAdapter().setFourthFragment(modules.get(position).getString("moduleIdentifier"));
            }
        });
        return listView;
    }
}
