/*
 * Shows a horizontal list of markers to choose from and passes each tapped MarkerItem to an
 * OnMarkerViewListener. onMarkerViewReady fires from whichever of onCreateView and setListener
 * finds both the listener and the adapter present, so it also fires again each time the view is
 * rebuilt. The colour and selection methods act on the adapter and do nothing, or return null,
 * before the view exists.
 */
package com.cytevo.rpg.campaign.manager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.adapters.MarkerSelectorAdapter;
import com.cytevo.rpg.campaign.manager.items.MarkerItem;
import com.cytevo.rpg.campaign.manager.listeners.OnMarkerViewListener;

public class MarkerViewFragment extends Fragment {
    private MarkerSelectorAdapter adapter ;

    private OnMarkerViewListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_marker_selector, container, false);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        RecyclerView mRecyclerView = view.findViewById(R.id.marker_list);
        mRecyclerView.setLayoutManager(mLayoutManager);
        adapter = new MarkerSelectorAdapter(getContext());

        // The action string is ignored; every tap is treated as a selection and cast to
        // MarkerItem.
        adapter.setListener((item, action) -> {
            MarkerItem markerItem = (MarkerItem) item;

            if (listener!=null){
                listener.onMarkerSelected(markerItem);
            }

        });

        mRecyclerView.setAdapter(adapter);

        // A listener set before the view exists is told here; one set later, by setListener.
        if (listener!=null){
            listener.onMarkerViewReady();
        }

        return view;
    }

    /************************************** START CLASS METHODS **********************************************/

    public void setListener(OnMarkerViewListener listener) {
        this.listener = listener;
        if (listener!=null && adapter!=null) listener.onMarkerViewReady();
    }

    /**
     * Has no effect before onCreateView has created the adapter.
     */
    public void setMarkerColor(int color) {
        if (adapter!=null) adapter.setMarkerColor(color);
    }

    /************************************** START SELECTED ITEM ACTION **********************************************/

    public void setSelectedMarker(MarkerItem markerItem){
        if (adapter!=null) adapter.setSelected(markerItem);
    }

    /**
     * The type is handed to the adapter unchanged; before the view exists the result is null.
     */
    public MarkerItem getSelectedMarker(int type){
        if (adapter!=null) return adapter.getSelected(type);
        else return null;
    }

}
