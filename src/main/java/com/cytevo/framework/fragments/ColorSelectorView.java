/*
 * Shows a horizontal list of colors and reports each pick, as a color int and its string form, to
 * one OnColorViewListener. onCreateView builds the ColorAdapter, and until then the adapter is
 * null, so setSelectedColor does nothing and both getSelectedColor overloads return null. The
 * listener gets onColorViewReady once both it and the adapter exist, from whichever of
 * onCreateView or setListener runs second.
 */
package com.cytevo.framework.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.R;
import com.cytevo.framework.adapters.ColorAdapter;
import com.cytevo.framework.items.ColorItems;
import com.cytevo.framework.listeners.OnColorViewListener;

public class ColorSelectorView extends Fragment {
    private OnColorViewListener listener;
    private ColorAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.framework_color_list_view,container, false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        RecyclerView myList = view.findViewById(R.id.color_list);
        myList.setLayoutManager(mLayoutManager);
        adapter = new ColorAdapter(getContext(),false,true);
        // The adapter reports its item as a plain object, which is cast back to ColorItems so both
        // the int color and its string form can be passed on.
        adapter.setListener((color, colorString) -> {
            ColorItems colorItems = (ColorItems) color;
            if(listener != null) listener.onColorSelected(colorItems.getColor(),colorItems.getColorString());
        });
        myList.setAdapter(adapter);
        // A listener set before the view exists is told here; one set later, by setListener.
        if(listener != null) listener.onColorViewReady();
        return view;
    }


    /**
     * A null listener is stored as given, so later picks are dropped silently.
     */
    public void setListener(OnColorViewListener listener) {
        this.listener = listener;
        if(listener != null && adapter != null) listener.onColorViewReady();
    }
    public void setSelectedColor(int selectedColor){
        if(adapter != null) adapter.setSelected(selectedColor);
    }
    /**
     * Before onCreateView there is no adapter to ask, so null is returned even though defColor is
     * given.
     */
    public String getSelectedColor(int defColor){
        if(adapter != null) return adapter.getSelected(defColor);
        else return null;
    }
    public String getSelectedColor(){
        if(adapter != null) return adapter.getSelected();
        else return null;
    }

}
