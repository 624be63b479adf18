/*
 * Shows level names in a RecyclerView backed by MapMakerLevelNameAdapter, loaded from the key
 * "lName" in the saved state, or else in the arguments. getLevelList reads the adapter's list,
 * updateArguments stores it back into the arguments and onSaveInstanceState saves it under the
 * same key.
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
import com.cytevo.advmapmaker.adapter.MapMakerLevelNameAdapter;

import java.util.ArrayList;

public class MapMakerLevelNameFragment extends Fragment {

    private MapMakerLevelNameAdapter levelNameAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Stays null when neither source has the key, and the adapter then keeps its own starting
        // list.
        ArrayList<String> levelList = null;
        if(savedInstanceState != null)
            levelList = savedInstanceState.getStringArrayList("lName");
        else if(getArguments() != null)
            levelList = getArguments().getStringArrayList("lName");
        View view = inflater.inflate(R.layout.adv_map_maker_view_simple_recyclerview, container, false);
        RecyclerView layersList = (RecyclerView) view.findViewById(R.id.adv_map_maker_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        levelNameAdapter = new MapMakerLevelNameAdapter(getActivity(), true);
        layersList.setLayoutManager(layoutManager);
        if(levelList != null)
            levelNameAdapter.setList(levelList);
        layersList.setAdapter(levelNameAdapter);
        return view;
    }

    public ArrayList<String> getLevelList() {
        if(levelNameAdapter != null) {
            return levelNameAdapter.getList();
        }
        return null;
    }

    /**
     * Gives null when there are no arguments. Before the view exists it stores and returns null.
     */
    public ArrayList<String> updateArguments() {
        if(getArguments() != null) {
            getArguments().putStringArrayList("lName", getLevelList());
            return getLevelList();
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores null before the view is created. On recreation that reads back as null and the
        // adapter's list is left unset.
        outState.putStringArrayList("lName", getLevelList());
        super.onSaveInstanceState(outState);
    }
}
