/*
 * Shows an editable list of labels in a RecyclerView backed by MapMakerLabelListAdapter. Labels
 * travel as "id|title|partyDesc|masterDesc" strings under the key "lList" in the arguments and the
 * saved state. onCreateView parses these into MapMakerLabelItem objects, and updateArguments and
 * onSaveInstanceState format them back. The getters delegate to the adapter and give null before
 * the view is created.
 */
package com.cytevo.advmapmaker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.advmapmaker.R;
import com.cytevo.advmapmaker.adapter.MapMakerLabelListAdapter;
import com.cytevo.advmapmaker.items.MapMakerLabelItem;

import java.util.ArrayList;

public class MapMakerLabelListFragment extends Fragment {

    private MapMakerLabelListAdapter listAdapter;

    private ArrayList<String> labelListString = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(savedInstanceState != null)
            labelListString = savedInstanceState.getStringArrayList("lList");
        else if(getArguments() != null)
            labelListString = getArguments().getStringArrayList("lList");
        ArrayList<MapMakerLabelItem> labelList = new ArrayList<>();
        if(labelListString != null) {
            for (String str : labelListString) {
                // The pipe is escaped because split takes a regex, and trailing empty fields are
                // dropped. For example, "7|Gate| hidden|" gives ["7","Gate"," hidden"], so
                // partyDesc is "hidden" and masterDesc is "". Each entry needs an id and a title,
                // and a title that contains | would shift the fields.
                String[] arrayStr = str.split("\\|");
                MapMakerLabelItem item = new MapMakerLabelItem();
                item.id = arrayStr[0];
                item.title = arrayStr[1].trim();
                if(arrayStr.length > 2)
                    item.partyDesc = arrayStr[2].trim();
                else
                    item.partyDesc = "";
                // With more than four fields, masterDesc stays "". Only title and the descriptions
                // are trimmed, not the id.
                if(arrayStr.length == 4)
                    item.masterDesc = arrayStr[3].trim();
                else
                    item.masterDesc = "";
                labelList.add(item);
            }
        }
        View view = inflater.inflate(R.layout.adv_map_maker_view_simple_recyclerview, container, false);
        RecyclerView layersList = (RecyclerView) view.findViewById(R.id.adv_map_maker_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listAdapter = new MapMakerLabelListAdapter(getActivity(),true);
        layersList.setLayoutManager(layoutManager);
        listAdapter.setList(labelList,true);
        layersList.setAdapter(listAdapter);
        return view;
    }

    /**
     * Does nothing until onCreateView has created the adapter.
     */
    public void setLabelList(ArrayList<MapMakerLabelItem> layerList, boolean overwrite) {
        if(listAdapter != null)
            listAdapter.setList(layerList, overwrite);
    }

    public ArrayList<MapMakerLabelItem> getLabelList() {
        if(listAdapter != null) {
            return listAdapter.getList();
        }
        return null;
    }

    /**
     * Needs onCreateView to have run, because listAdapter is used without a null check.
     */
    public boolean wasModified() {
        return listAdapter.wasModified();
    }

    /**
     * Writes the current items back into the arguments, so a recreation from arguments shows the
     * edits. Needs the view, since the list is iterated without a null check, and gives null when
     * there are no arguments.
     */
    public ArrayList<MapMakerLabelItem> updateArguments() {
        if(getArguments() != null) {
            ArrayList<MapMakerLabelItem> items = getLabelList();
            ArrayList<String> listString = new ArrayList<>();
            for(MapMakerLabelItem item : items)
                listString.add(item.id.concat("|").concat(item.title).concat("|").concat(item.partyDesc).concat("|").concat(item.masterDesc));
            getArguments().putStringArrayList("lList", listString);
            return items;
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves whenever the list has been created, even if it started empty. Otherwise
        // nothing is saved.
        ArrayList<MapMakerLabelItem> items = getLabelList();
        if(items != null) {
            ArrayList<String> listString = new ArrayList<>();
            for (MapMakerLabelItem item : items)
                listString.add(item.id.concat("|").concat(item.title).concat("|").concat(item.partyDesc).concat("|").concat(item.masterDesc));
            outState.putStringArrayList("lList", listString);
        }
        super.onSaveInstanceState(outState);
    }
}
