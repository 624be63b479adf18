/*
 * Builds the form where a map's name, short and long descriptions, author and language are
 * entered, and turns it into a saved map file. Values come from saved instance state first and
 * from the fragment arguments second, and getDetails reads them back off the views.
 * updateArguments and onSaveInstanceState both use those values, under the same keys that
 * onCreateView reads. createMapFile runs checkErrors first, writes the file, and on success
 * remembers the author for the next form. The language is shown as a display name in the dropdown
 * and converted to a code whenever it is read out.
 */
package com.cytevo.advmapmaker.fragments;

import android.content.Context;
import android.content.Intent;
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
import androidx.fragment.app.Fragment;

import com.cytevo.advmapmaker.R;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.framework.utils.Utils;
import com.cytevo.framework.view.FontableEditText;
import com.parse.ParseUser;

import java.util.Locale;

public class MapMakerMapDetailsFragment extends Fragment {

    /**
     * Values loaded at creation time; null means the key was absent, and the matching view then
     * keeps its layout text.
     */
    private String mName = null, lDesc = null, sDesc = null, author = null, lang = null, ownerId = null;
    private FontableEditText adv_map_maker_map_name, adv_map_maker_map_long_description, adv_map_maker_map_short_description, adv_map_maker_map_author;
    private AutoCompleteTextView editTextFilledExposedDropdown;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Saved state wins over the arguments, so edits made before a configuration change survive
        // even when the arguments still hold the older values.
        if (savedInstanceState != null) {
            mName = savedInstanceState.getString("mName", null);
            lDesc = savedInstanceState.getString("lDesc", null);
            sDesc = savedInstanceState.getString("sDesc", null);
            author = savedInstanceState.getString("author", null);
            this.lang = savedInstanceState.getString("lang", null);
            this.ownerId = savedInstanceState.getString("ownerId", null);
        } else if (getArguments() != null) {
            mName = getArguments().getString("mName", null);
            lDesc = getArguments().getString("lDesc", null);
            sDesc = getArguments().getString("sDesc", null);
            author = getArguments().getString("author", null);
            this.lang = getArguments().getString("lang", null);
            this.ownerId = getArguments().getString("ownerId", null);
        }

        View inflate = inflater.inflate(R.layout.adv_map_maker_fragment_map_details, container, false);

        adv_map_maker_map_name = inflate.findViewById(R.id.adv_map_maker_map_name);
        adv_map_maker_map_long_description = inflate.findViewById(R.id.adv_map_maker_map_long_description);
        adv_map_maker_map_short_description = inflate.findViewById(R.id.adv_map_maker_map_short_description);
        adv_map_maker_map_author = inflate.findViewById(R.id.adv_map_maker_map_author);


        if (mName != null)
            adv_map_maker_map_name.setText(mName);
        if (lDesc != null)
            adv_map_maker_map_long_description.setText(lDesc);
        if (sDesc != null)
            adv_map_maker_map_short_description.setText(sDesc);

        // When no author was passed in, the Parse user's stored "Author" is used, but only for a
        // verified email. Otherwise the value from local preferences is used, which createMapFile
        // writes for users who are not verified.
        if (author == null) {

            if (ParseUser.getCurrentUser() != null && (ParseUser.getCurrentUser().getBoolean("emailVerified") || ParseUser.getCurrentUser().getBoolean("customEmailVerified"))) {
                author = ParseUser.getCurrentUser().getString("Author");
            }
            if (author == null) {
                if (getContext() != null) {
                    author = getContext().getSharedPreferences("ADV_TILE_MAP", Context.MODE_PRIVATE).getString("Author", null);
                }
            }
        }
        // The author field is locked only when an owner id is known and a user is logged in with a
        // different object id; with no logged-in user it stays editable.
        if (ownerId != null) {
            if (ParseUser.getCurrentUser() != null) {
                if (!ParseUser.getCurrentUser().getObjectId().equals(ownerId)) {
                    adv_map_maker_map_author.setEnabled(false);
                }
            }
        }
        if (author != null)
            adv_map_maker_map_author.setText(author);


        // The adapter's entries are display names, the same list that checkErrors checks the typed
        // text against.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.adv_map_maker_dropdown_language, Utils.getInstance().getLanguageList());
        editTextFilledExposedDropdown = inflate.findViewById(R.id.filled_exposed_dropdown);
        editTextFilledExposedDropdown.setAdapter(adapter);
        // With no stored code, the device locale's display language is preselected, so a new map
        // starts with a valid choice if that name is in the list.
        editTextFilledExposedDropdown.setText(lang == null ? Locale.getDefault().getDisplayLanguage() : Utils.getInstance().getLanguageFromCode(lang));
        editTextFilledExposedDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking an entry clears any error left by checkErrors for text that is not in
                // the list.
                editTextFilledExposedDropdown.setError(null);
            }
        });
        editTextFilledExposedDropdown.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed, closing the keyboard and the suggestion list;
                // any other action returns false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Utils.getInstance().closeKeyboard(getContext(), v);
                    editTextFilledExposedDropdown.dismissDropDown();
                    handled = true;
                }
                return handled;
            }
        });
        return inflate;
    }

    /**
     * Returns true only when validation passes and saveMapFile succeeds, and in that case it puts
     * the file name into the intent under "fName". If either step fails, it returns false without
     * touching the intent and without storing the author.
     */
    public boolean createMapFile(@NonNull Intent intent, String id) {
        if (checkErrors()) {
            String language = editTextFilledExposedDropdown.getText().toString();
            language = Utils.getInstance().getLanguageCode(language);
            MapMakerMapFile mapFile = MapMakerMapFile.createMapMakerFile();
            if (ParseUser.getCurrentUser() != null) {
                mapFile.setParseOwnerObjectId(ParseUser.getCurrentUser().getObjectId());
            }
            // The four leading nulls are passed as is, and the unique id and Parse object id come
            // from the newly created file object.
            byte[] bytes = mapFile.prepareSaveFileData(null, null, null, null, adv_map_maker_map_name.getText().toString(), adv_map_maker_map_short_description.getText().toString(), adv_map_maker_map_long_description.getText().toString(), adv_map_maker_map_author.getText().toString(), mapFile.getUniqueId(), mapFile.getParseObjectId(), language);
            if (com.cytevo.advmapmaker.util.Utils.getInstance().saveMapFile(getActivity(), mapFile.getFileName(), bytes, id)) {
                // A blank author is never stored. A verified Parse user gets it saved on the
                // account in the background; otherwise it goes to local preferences, the same
                // places onCreateView reads from.
                if (!adv_map_maker_map_author.getText().toString().trim().isEmpty()) {
                    if (ParseUser.getCurrentUser() != null && (ParseUser.getCurrentUser().getBoolean("emailVerified") || ParseUser.getCurrentUser().getBoolean("customEmailVerified"))) {
                        ParseUser.getCurrentUser().put("Author", adv_map_maker_map_author.getText().toString().trim());
                        ParseUser.getCurrentUser().saveInBackground();
                    } else if (getContext() != null) {
                        getContext().getSharedPreferences("ADV_TILE_MAP", Context.MODE_PRIVATE).edit().putString("Author", adv_map_maker_map_author.getText().toString().trim()).apply();
                    }
                }
                intent.putExtra("fName", mapFile.getFileName());
                return true;
            }
        }
        return false;
    }

    /**
     * Returns name, short description, long description, author and language code at indexes 0 to
     * 4. An entry stays null when its view has not been created, as before onCreateView.
     */
    public String[] getDetails() {
        String[] strings = new String[5];
        if (adv_map_maker_map_name != null) {
            strings[0] = adv_map_maker_map_name.getText().toString();
        }
        if (adv_map_maker_map_short_description != null) {
            strings[1] = adv_map_maker_map_short_description.getText().toString();
        }
        if (adv_map_maker_map_long_description != null) {
            strings[2] = adv_map_maker_map_long_description.getText().toString();
        }
        if (adv_map_maker_map_author != null) {
            strings[3] = adv_map_maker_map_author.getText().toString();
        }
        if (editTextFilledExposedDropdown != null) {
            String language = editTextFilledExposedDropdown.getText().toString();
            language = Utils.getInstance().getLanguageCode(language);
            strings[4] = language;
        }
        return strings;
    }

    /**
     * Runs every check instead of stopping at the first failure, so each invalid field shows its
     * error at once. A missing name view fails the check without showing an error.
     */
    public boolean checkErrors() {
        boolean check = true;
        if (adv_map_maker_map_name != null) {
            if (!adv_map_maker_map_name.getText().toString().isEmpty()) {
                adv_map_maker_map_name.setError(null);
            } else {
                check = false;
                adv_map_maker_map_name.setError(getResources().getString(R.string.adv_map_maker_dungeon_name_is_empty));
            }
        } else {
            check = false;
        }
        // The text must match a list entry exactly. For example, a half-typed "Engl" fails even if
        // it is the start of an entry.
        if (!Utils.getInstance().getLanguageList().contains(editTextFilledExposedDropdown.getText().toString())) {
            check = false;
            editTextFilledExposedDropdown.setError(getResources().getString(R.string.adv_map_maker_language_error));
        } else {
            editTextFilledExposedDropdown.setError(null);
        }
        return check;
    }

    /**
     * Copies the current view values into the existing arguments bundle, so a fragment rebuilt
     * from its arguments shows the edits. Returns null and stores nothing when no arguments were
     * set.
     */
    public String[] updateArguments() {
        if (getArguments() != null) {
            String[] details = getDetails();
            getArguments().putString("mName", details[0]);
            getArguments().putString("lDesc", details[2]);
            getArguments().putString("sDesc", details[1]);
            getArguments().putString("author", details[3]);
            getArguments().putString("lang", details[4]);
            // The owner id comes from the fields and not from a view, and it is written only when
            // known, so the author lock applies again after recreation.
            if (ownerId != null) {
                getArguments().putString("ownerId", ownerId);
            }
            return details;
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        String[] details = getDetails();
        outState.putString("mName", details[0]);
        outState.putString("lDesc", details[2]);
        outState.putString("sDesc", details[1]);
        outState.putString("author", details[3]);
        outState.putString("lang", details[4]);
        if (ownerId != null) {
            outState.putString("ownerId", ownerId);
        }


        super.onSaveInstanceState(outState);
    }
}
