/*
 * Lets the user name a new map marker and pick its type from chips built out of the app's pin
 * settings. All results go back through one OnFragmentDataExchange listener as bundles: an empty
 * bundle on close, "create" with the typed name, and "change" with the pin setting whenever a chip
 * becomes checked. refresh must run after onCreateView, since it fills the chip group created
 * there, and it filters the pin settings by the role it is given.
 */
package com.cytevo.rpg.campaign.manager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.cytevo.framework.utils.Utils;
import com.cytevo.framework.view.FontDrawable;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class AddMarkerFragment extends Fragment {

    private OnFragmentDataExchange listener;
    private ChipGroup markerTypes;
    private EditText markName;
    private String roleId;
    private TextView create;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_marker, container, false);
        view.findViewById(R.id.framework_close).setOnClickListener((v) -> {
            Bundle bundle = new Bundle();
            if (listener != null) listener.onFragmentData(bundle);
        });

        // The role comes from saved state when the fragment is recreated, otherwise from the
        // "roleId" argument; a later refresh overwrites it.
        if (savedInstanceState != null) {
            roleId = savedInstanceState.getString("roleId");
        } else {
            if (getArguments()!= null) roleId = getArguments().getString("roleId");
        }

        markName = view.findViewById(R.id.mark_name);
        markerTypes = view.findViewById(R.id.marker_type);
        // Single selection means checking one chip unchecks the previous one, so at most one
        // marker type is picked at a time.
        markerTypes.setSingleSelection(true);

        create = view.findViewById(R.id.create);
        create.setOnClickListener((v) -> {
            if (listener != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("create", true);
                bundle.putString("name", markName.getText().toString());
                listener.onFragmentData(bundle);
            }
        });

        return view;
    }

    public void refresh(String roleId) {
        // Does nothing when the fragment has no context, since inflating chips and fonts needs
        // one.
        if (getContext() == null) return;
        LayoutInflater inflater = LayoutInflater.from(getContext());

        this.roleId = roleId;
        markerTypes.removeAllViews();
        Object[] pins = RPGCampaignManagerApp.pinSettingList.values().toArray();
        List<ParseObject> pinssettings = new ArrayList<>();
        // Non-Master roles get only undeleted settings whose WritePermission list holds "Party" or
        // a role key present in groupsList; the contains check keeps a setting from being added
        // twice when several of its roles match.
        if (!roleId.equals("Master")) {
            for (Object pin : pins) {
                ParseObject pinsetting = (ParseObject) pin;
                if (pinsetting != null && !pinsetting.getBoolean("Deleted")) {
                    List<String> roles = pinsetting.getList("WritePermission");
                    if (roles.contains("Party")) pinssettings.add(pinsetting);
                    for (String role : roles) {
                        if (RPGCampaignManagerApp.groupsList.containsKey(role) && !pinssettings.contains(pinsetting)) pinssettings.add(pinsetting);
                    }
                }
            }
        } else {
            for (Object pin : pins) {
                ParseObject pinsetting = (ParseObject) pin;
                if (!pinsetting.getBoolean("Deleted")) {
                    pinssettings.add(pinsetting);
                }
            }
        }
        boolean first = true;
        for (ParseObject item : pinssettings) {
            Chip markerItem = (Chip) inflater.inflate(R.layout.chips_selectable, null);
            FontDrawable drawable = new FontDrawable(getContext(), item.getString("ImageType"), Utils.getInstance().getFontTypeface(getContext(), item.getString("FontName")));
            // The color is parsed as hex after removing "0x", through long so that an 8-digit
            // value with a high alpha byte fits; "0xFF336699" parses to 4281558681, and the int
            // cast gives -13408615, the same ARGB bits.
            drawable.color((int) Long.parseLong((item.getString("Color").replace("0x", "")), 16));
            markerItem.setChipIcon(drawable);
            markerItem.setChipIconVisible(true);
            markerItem.setText(item.getString("Name"));
            markerItem.setTag(item);
            // The first chip is checked before its listener is attached, so this initial selection
            // sends no "change" bundle.
            if (first) {
                markerItem.setChecked(true);
                first = false;
            }
            markerItem.setOnCheckedChangeListener((compoundButton, b) -> {
                // Only a chip becoming checked is reported; the uncheck of the previously selected
                // chip sends nothing.
                if (b && listener != null) {
                    ParseObject tag = (ParseObject) compoundButton.getTag();
                    if (listener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("change", true);
                        bundle.putParcelable("setting", tag);
                        listener.onFragmentData(bundle);
                    }
                }
            });
            markerTypes.addView(markerItem);
        }
    }

    public void setOnFragmentDataExchange(OnFragmentDataExchange listener) {
        this.listener = listener;
    }
}
