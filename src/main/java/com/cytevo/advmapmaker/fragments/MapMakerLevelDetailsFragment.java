/*
 * Form for a new level: a name field and two number pickers for width and height, limited to 1–99
 * and starting at 20. createLevel checks the name and, only when it is valid, writes the extras
 * lName, lWidth and lHeight into the caller's Intent.
 */
package com.cytevo.advmapmaker.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cytevo.advmapmaker.R;
import com.cytevo.framework.view.FontableEditText;

public class MapMakerLevelDetailsFragment extends Fragment {

    private FontableEditText adv_map_maker_level_name;
    private NumberPicker  adv_map_maker_level_width;
    private NumberPicker  adv_map_maker_level_height;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.adv_map_maker_fragment_level_details, container, false);
        adv_map_maker_level_name = view.findViewById(R.id.adv_map_maker_level_name);
        adv_map_maker_level_width = view.findViewById(R.id.adv_map_maker_level_width);
        adv_map_maker_level_height = view.findViewById(R.id.adv_map_maker_level_height);
        // The range is set before the value because NumberPicker clamps setValue to the current
        // min and max, so 20 would not survive the default range.
        adv_map_maker_level_width.setMinValue(1);
        adv_map_maker_level_width.setMaxValue(99);
        adv_map_maker_level_width.setValue(20);
        adv_map_maker_level_height.setMinValue(1);
        adv_map_maker_level_height.setMaxValue(99);
        adv_map_maker_level_height.setValue(20);
        return view;
    }

    /**
     * On false the intent is left untouched and the error is shown on the name field.
     */
    public boolean createLevel(Intent intent) {
        if(checkErrors()) {
            intent.putExtra("lName", adv_map_maker_level_name.getText() == null ? "" : adv_map_maker_level_name.getText().toString());
            intent.putExtra("lWidth", adv_map_maker_level_width.getValue());
            intent.putExtra("lHeight", adv_map_maker_level_height.getValue());
            return true;
        }
        return false;
    }

    /**
     * Gives false when the view is not created or the name is empty. "Cave" clears the error and
     * passes, while "" sets the error. Whitespace such as "  " passes because the text is not
     * trimmed, and null text passes as well.
     */
    private boolean checkErrors() {
        boolean checkOk = false;
        if(adv_map_maker_level_name != null) {
            if(adv_map_maker_level_name.getText() != null && adv_map_maker_level_name.getText().toString().isEmpty())
                adv_map_maker_level_name.setError(getResources().getString(R.string.adv_map_maker_level_name_is_empty));
            else {
                adv_map_maker_level_name.setError(null);
                checkOk = true;
            }
        }
        return checkOk;
    }
}
