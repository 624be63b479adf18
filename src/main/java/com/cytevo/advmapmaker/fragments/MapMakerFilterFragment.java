/*
 * Edits a map search filter made of a list of languages shown as removable chips, two rating chips
 * and an own-map check box. onCreateView seeds the state from the saved instance state if there is
 * one, else from the arguments. Languages are added from the dropdown, by picking an entry or by
 * typing one and pressing Done, through addLanguageChip, which keeps the languages list and the
 * chip group in step. The filter button sends the state to the listener as a Bundle, clear resets
 * it, and refreshFilter reloads it from a bundle once the view exists. When filtering and saving,
 * the widgets are read, not the boolean fields.
 */
package com.cytevo.advmapmaker.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cytevo.advmapmaker.R;
import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.cytevo.framework.utils.Utils;
import com.cytevo.framework.view.FontableCheckView;
import com.cytevo.framework.view.FormattableTextView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;

public class MapMakerFilterFragment extends Fragment {

    private ChipGroup langChipGroup;
    private FontableCheckView ownMapCheck;
    private ChipGroup rateChipGroup;
    private Chip rateChip3;
    private Chip rateChip4;
    private AutoCompleteTextView editTextFilledExposedDropdown;

    private OnFragmentDataExchange listener;

    /**
     * Selected languages in the order they were added. addLanguageChip keeps duplicates out, and
     * this same list goes into the filter bundle.
     */
    private ArrayList<String> languages;
    /**
     * These three flags only seed the widgets; later toggles are read straight from the chips and
     * the check box.
     */
    private boolean ownMap = false;
    private boolean ratedMore3 = false;
    private boolean ratedMore4 = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // hideRate comes from the arguments, or from the saved state when the fragment is recreated.
        boolean hideRate = false;
        // Saved state wins over the arguments, so choices made before the fragment was recreated
        // are not lost to the first arguments.
        if(savedInstanceState != null) {
            languages = savedInstanceState.getStringArrayList("languages");
            ownMap = savedInstanceState.getBoolean("ownMap");
            ratedMore3 = savedInstanceState.getBoolean("ratedMore3");
            ratedMore4 = savedInstanceState.getBoolean("ratedMore4");
            hideRate = savedInstanceState.getBoolean("hideRate");
        } else if(getArguments() != null) {
            languages = getArguments().getStringArrayList("languages");
            ownMap = getArguments().getBoolean("ownMap");
            ratedMore3 = getArguments().getBoolean("ratedMore3");
            ratedMore4 = getArguments().getBoolean("ratedMore4");
            hideRate = getArguments().getBoolean("hideRate");
        }
        // getStringArrayList gives null when the key is absent, and addLanguageChip needs a
        // non-null list.
        if(languages == null)
            languages = new ArrayList<>();
        View view = inflater.inflate(R.layout.adv_map_maker_fragment_filter, container, false);
        langChipGroup = view.findViewById(R.id.adv_map_maker_langChipGroup);
        rateChip3 = view.findViewById(R.id.adv_map_maker_3_more);
        rateChip4 = view.findViewById(R.id.adv_map_maker_4_more);
        ownMapCheck = view.findViewById(R.id.adv_map_maker_ownMap);
        rateChipGroup = view.findViewById(R.id.adv_map_maker_rateChipGroup);
        // When hidden, the group is taken out of the layout and the rating chips are not set from
        // the state.
        if(hideRate)
            rateChipGroup.setVisibility(View.GONE);
        else {
            rateChip3.setChecked(ratedMore3);
            rateChip4.setChecked(ratedMore4);
        }
        ownMapCheck.setChecked(ownMap);
        if(languages != null) {
            for(String lang : languages) {
                addLanguageChip(lang);
            }
        }
        // Dropdown suggestions are the full language list from Utils, which is also the list
        // checked when a language is typed.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.adv_map_maker_dropdown_language,
                Utils.getInstance().getLanguageList());
        editTextFilledExposedDropdown = (AutoCompleteTextView) view.findViewById(R.id.filled_exposed_dropdown);
        editTextFilledExposedDropdown.setAdapter(adapter);

        editTextFilledExposedDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Utils.getInstance().closeKeyboard(getContext(), view);
                // The clicked row is cast to FormattableTextView, so the row layout must inflate
                // that type or this throws ClassCastException.
                addLanguageChip(((FormattableTextView) view).getText().toString());
                editTextFilledExposedDropdown.setText("");
            }
        });
        editTextFilledExposedDropdown.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action on text that exactly matches an entry in the language list
                // adds a chip. Returning true consumes the action, and any other case returns
                // false so the default handling runs.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    if (Utils.getInstance().getLanguageList().contains(v.getText().toString())) {
                        Utils.getInstance().closeKeyboard(getContext(), v);
                        addLanguageChip(v.getText().toString());
                        v.setText("");
                        return true;
                    }
                }
                return false;
            }
        });
        // Only true values are put in the bundle, and absent keys read back as false. For example,
        // with only the 4+ chip checked, the bundle holds languages and ratedMore4=true.
        view.findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, pressing filter does nothing.
                if(listener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("languages", languages);
                    if (rateChip3 != null && rateChip3.isChecked())
                        bundle.putBoolean("ratedMore3", true);
                    if (rateChip4 != null && rateChip4.isChecked())
                        bundle.putBoolean("ratedMore4", true);
                    if (ownMapCheck != null && ownMapCheck.isChecked())
                        bundle.putBoolean("ownMap", true);
                    listener.onFragmentData(bundle);
                }
            }
        });
        // Clear resets the list, the flags and the widgets, but leaves the rating group's
        // visibility as it is.
        view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(languages != null)
                    languages.clear();
                ownMap = false;
                ratedMore3 = false;
                ratedMore4 = false;
                if(langChipGroup != null)
                    langChipGroup.removeAllViews();
                if(rateChip3 != null)
                    rateChip3.setChecked(false);
                if(rateChip4 != null)
                    rateChip4.setChecked(false);
                if(ownMapCheck != null)
                    ownMapCheck.setChecked(false);
                if(editTextFilledExposedDropdown != null) {
                    // The view passed to closeKeyboard is the fragment's root view, not the
                    // clicked button, which is v.
                    Utils.getInstance().closeKeyboard(getContext(), view);
                    editTextFilledExposedDropdown.setText("");
                    editTextFilledExposedDropdown.dismissDropDown();
                }
            }
        });
        return view;
    }

    /**
     * Needs the view to exist, because rateChipGroup is used without a null check. The bundle uses
     * the same keys that onCreateView reads.
     */
    public void refreshFilter(Bundle bundleFilter) {
        boolean hideRate = false;
        // A fresh list is used so the old languages can't block re-adding through the contains
        // check. The bundle's langs are then re-added one by one, so ["en","en"] gives a single
        // chip.
        languages = new ArrayList<>();
        ArrayList<String> langs = bundleFilter.getStringArrayList("languages");
        ownMap = bundleFilter.getBoolean("ownMap");
        ratedMore3 = bundleFilter.getBoolean("ratedMore3");
        ratedMore4 = bundleFilter.getBoolean("ratedMore4");
        hideRate = bundleFilter.getBoolean("hideRate");
        // Hidden ratings are unchecked so that filter won't report them. The else branch only sets
        // the checked state and does not make the group visible again.
        if(hideRate) {
            rateChipGroup.setVisibility(View.GONE);
            if (rateChip3 != null)
                rateChip3.setChecked(false);
            if (rateChip4 != null)
                rateChip4.setChecked(false);
        }
        else {
            if (rateChip3 != null)
                rateChip3.setChecked(ratedMore3);
            if (rateChip4 != null)
                rateChip4.setChecked(ratedMore4);
        }
        if(ownMapCheck != null)
            ownMapCheck.setChecked(ownMap);
        if(langs == null)
            langs = new ArrayList<>();
        // If the view is not created yet, no languages are added and languages stays empty.
        if(langChipGroup != null) {
            langChipGroup.removeAllViews();
            for(String lang : langs) {
                addLanguageChip(lang);
            }
        }
    }

    /**
     * A language already in the list is ignored. If the chip group is null, the language is still
     * recorded but no chip is shown.
     */
    private void addLanguageChip(String language) {
        if(languages.contains(language))
            return;
        languages.add(language);
        Chip chip = new Chip(getContext());
        chip.setText(language);
        chip.setCloseIconVisible(true);
        chip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View chip) {
                if(langChipGroup != null) {
                    // The chip's text was set to the language string, so removing by text drops
                    // the matching list entry.
                    languages.remove(((Chip)chip).getText().toString());
                    langChipGroup.removeView(chip);
                }
            }
        });
        if(langChipGroup != null)
            langChipGroup.addView(chip);
    }

    public void setOnFragmentDataExchange(OnFragmentDataExchange listener) {
        this.listener = listener;
    }

    /**
     * Widget values are saved rather than the fields, so toggles made since creation survive. A
     * widget that is null leaves its key out, and that key then reads back as false.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putStringArrayList("languages", languages);
        if(rateChip3 != null)
            outState.putBoolean("ratedMore3", rateChip3.isChecked());
        if(rateChip4 != null)
            outState.putBoolean("ratedMore4", rateChip4.isChecked());
        if(ownMapCheck != null)
            outState.putBoolean("ownMap", ownMapCheck.isChecked());
        if(rateChipGroup != null)
            outState.putBoolean("hideRate", rateChipGroup.getVisibility() == View.GONE);
        super.onSaveInstanceState(outState);
    }
}
