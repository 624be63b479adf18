/*
 * Shows a horizontal color palette that acts as a popup for picking a color. Its display options
 * (text mode, dark mode, a custom color list, small size) are stored in fields, so they can be set
 * before the view exists and are then used by onCreateView. If the view already exists, each
 * setIsText call builds a new ColorAdapter, wires the pick callback again and signals
 * onColorViewReady again. Showing and hiding only change the root view's visibility, and losing
 * focus hides it.
 */
package com.cytevo.framework.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.R;
import com.cytevo.framework.adapters.ColorAdapter;
import com.cytevo.framework.items.ColorItems;
import com.cytevo.framework.listeners.OnColorViewListener;

public class ColorView extends Fragment {
    private OnColorViewListener listener;
    private View mainView;
    private RecyclerView myList;
    private ColorAdapter adapter;
    private boolean isText = false;
    private boolean isDark = false;
    private boolean isSmall = false;
    /**
     * Null means the adapter's built-in palette; a non-null array selects the constructor that
     * also takes isSmall.
     */
    private String[] colors = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.framework_color_list,container, false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        myList = mainView.findViewById(R.id.color_list);
        myList.setLayoutManager(mLayoutManager);
        // Without a custom list, isSmall is not passed to the adapter at all.
        if(colors != null) adapter = new ColorAdapter(getContext(), isText,isDark, colors, isSmall);
        else adapter = new ColorAdapter(getContext(), isText,isDark);
        adapter.setListener((color, colorString) -> {
            ColorItems colorItems = (ColorItems) color;
            // Unlike ColorSelectorView, only the int color is forwarded; the string argument is
            // always null.
            if(listener != null) listener.onColorSelected(colorItems.getColor(),null);
        });
        myList.setAdapter(adapter);
        if(listener != null) listener.onColorViewReady();
        // The list must be focusable to get focus-change events, and losing focus is what closes
        // the popup.
        myList.setFocusable(true);
        myList.setFocusableInTouchMode(true);
        myList.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus) hidePopup();
        });
        return mainView;
    }

    /**
     * Returns 0 unless text mode is on and the fragment is attached; for example, with isText
     * false it returns 0 whatever the theme.
     */
    public int getDefaultColor(){
        if(isText && getContext() != null) return ContextCompat.getColor(getContext(), R.color.secondary_text);
        else return 0;
    }

    public  void setListener(OnColorViewListener listener) {
        this.listener = listener;
    }

    /**
     * Before the view exists, only the field is set, and onCreateView picks it up later.
     */
    public void setIsText(boolean isText){
        this.isText = isText;
        if(getContext() != null && myList != null){
            // This overload changes only isText. isDark, colors and isSmall are taken from their
            // fields, as in onCreateView.
            if(colors != null) adapter = new ColorAdapter(getContext(), isText, isDark, colors, isSmall);
            else adapter = new ColorAdapter(getContext(), isText, isDark);
            adapter.setListener((color, colorString) -> {
                ColorItems colorItems = (ColorItems) color;
                if(listener != null) listener.onColorSelected(colorItems.getColor(),null);
            });
            myList.setAdapter(adapter);
            if(listener != null) listener.onColorViewReady();
        }
    }
    /**
     * Unlike the one-argument overload, this always uses the five-argument adapter constructor,
     * passing listColor as given.
     */
    public void setIsText(boolean isText, boolean isDark, String[] listColor, boolean isSmall){
        this.isText = isText;
        this.isDark = isDark;
        this.colors = listColor;
        this.isSmall = isSmall;
        if(getContext() != null && myList != null){
            adapter = new ColorAdapter(getContext(), isText, isDark,listColor, isSmall);
            adapter.setListener((color, colorString) -> {
                ColorItems colorItems = (ColorItems) color;
                if(listener != null) listener.onColorSelected(colorItems.getColor(),null);
            });
            myList.setAdapter(adapter);
            if(listener != null) listener.onColorViewReady();
        }
    }

    public void showPopup(){
        if(mainView != null){
            mainView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * INVISIBLE rather than GONE, so the popup keeps its layout space while hidden.
     */
    public void hidePopup(){
        if(mainView != null){
            mainView.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Ignored before onCreateView, since there is no adapter yet to mark.
     */
    public void setSelectedColor(int selectedColor){
        if(adapter != null) adapter.setSelected(selectedColor);
    }


}
