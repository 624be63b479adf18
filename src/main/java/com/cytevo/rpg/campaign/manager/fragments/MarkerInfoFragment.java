/*
 * Shows a map marker taken from the hosting MarkerActivity and lets permitted users edit its name,
 * hidden flag and details, with a party child fragment and, for the Master role only, a master
 * child fragment. Without a host marker the layout is returned unfilled. The host's canWrite
 * decides between an editable title and read-only text. Edits are tracked by a flag: showFormatter
 * marks the session as pending, and checkSave writes the title into the marker and asks the
 * visible child to save. checkSave then ends the session through clearEditTexts. Focus changes
 * from the title and both children all go to one listener, which receives a null view.
 */
package com.cytevo.rpg.campaign.manager.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cytevo.framework.fragments.ColorView;
import com.cytevo.framework.listeners.OnEditableTextFocused;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.framework.utils.Utils;
import com.cytevo.framework.view.EditableTextView;
import com.cytevo.framework.view.FontableTextView;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.activities.ForumContentActivity;
import com.cytevo.rpg.campaign.manager.activities.MapActivity;
import com.cytevo.rpg.campaign.manager.activities.MarkerActivity;
import com.cytevo.rpg.campaign.manager.util.AdvancedMode;
import com.cytevo.rpg.campaign.manager.view.RPGCMFormattableToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

public class MarkerInfoFragment extends Fragment {
    private ParseObject currentPin;
    private String settingId, roleId;
    /**
     * Gets focus changes from the title and both children, always with a null view, so only the
     * focus state is meaningful.
     */
    private View.OnFocusChangeListener listener;
    private TabLayout tabLayout;
    private MarkerInfoPartyFragment partyFragment;
    private MarkerInfoMasterFragment masterFragment;
    private RPGCMFormattableToolbar formatterView;
    /**
     * True while an edit session opened by showFormatter is pending; checkSave only writes the
     * title when it is set.
     */
    private boolean mustSave = false;
    private EditableTextView titleEdit;
    private ImageView backdrop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_marker_info, container, false);
        if (getActivity() != null && getActivity() instanceof MarkerActivity)
            currentPin = ((MarkerActivity) getActivity()).getCurrentPin();
        // Every later step reads currentPin, so a host other than MarkerActivity or a missing pin
        // leaves an empty layout.
        if (currentPin == null) return v;

        // Saved state takes priority over arguments; both carry the ids written in
        // onSaveInstanceState and by the creator.
        if (savedInstanceState != null) {
            roleId = savedInstanceState.getString("roleId");
            settingId = savedInstanceState.getString("settingId");
        } else if (getArguments() != null) {
            roleId = getArguments().getString("roleId");
            settingId = getArguments().getString("settingId");
        }
        backdrop = v.findViewById(R.id.backdrop);
        if (currentPin.has("coverImage")) {
            String coverImage = currentPin.getString("coverImage");
            Picasso.get().load(coverImage).placeholder(R.drawable.picture).into(backdrop);
            backdrop.setVisibility(View.VISIBLE);
        } else backdrop.setVisibility(View.GONE);

        if (AdvancedMode.canUseFeature(AdvancedMode.FEATURE_FORMATTABLE_TOOLBAR)) {
            // The formatter is only looked up when the feature is enabled; otherwise formatterView
            // stays null, and every formatter call below is skipped by null checks.
            formatterView = (RPGCMFormattableToolbar) getChildFragmentManager().findFragmentById(R.id.formatterView);
            if (formatterView != null) {
                formatterView.setIds(settingId, roleId);
                ColorView colorContainer = (ColorView) getChildFragmentManager().findFragmentById(R.id.colorView);
                formatterView.setPopupView(colorContainer);
            }
        }
        tabLayout = v.findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Calls the host's saveText before the child is swapped, so the outgoing tab's
                // text is handled before it leaves the container.
                if (getActivity() != null && getActivity() instanceof MarkerActivity)
                    ((MarkerActivity) getActivity()).saveText();
                Bundle bundle = new Bundle();
                bundle.putString("settingId", settingId);
                bundle.putString("roleId", roleId);

                String TAG = "LinkChild_" + tabLayout.getSelectedTabPosition();
                FragmentManager childFragmentManager = getChildFragmentManager();
                // Only position 1 shows the master fragment; any other position shows the party
                // fragment. Both are cached and reused across tab changes.
                if (tabLayout.getSelectedTabPosition() == 1) {
                    if (masterFragment == null) masterFragment = new MarkerInfoMasterFragment();
                    masterFragment.setArguments(bundle);
                    masterFragment.setFormatterView(formatterView);
                    // A freshly shown child starts without a pending save; showFormatter turns
                    // saving back on for whichever child is visible.
                    masterFragment.setSave(false);
                    masterFragment.setOnFocusListener((focusView, hasFocus) -> {
                        if (listener != null) listener.onFocusChange(null, hasFocus);
                    });
                    childFragmentManager.beginTransaction().replace(R.id.frag_container, masterFragment, TAG).commit();
                } else {
                    if (partyFragment == null) partyFragment = new MarkerInfoPartyFragment();
                    partyFragment.setArguments(bundle);
                    partyFragment.setFormatterView(formatterView);
                    partyFragment.setSave(false);
                    partyFragment.setOnFocusListener((focusView, hasFocus) -> {
                        if (listener != null) listener.onFocusChange(null, hasFocus);
                    });
                    childFragmentManager.beginTransaction().replace(R.id.frag_container, partyFragment, TAG).commit();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Roles other than "Master" never see the tabs, so they only ever get the party fragment
        // shown below.
        if (!roleId.equals("Master"))
            tabLayout.setVisibility(View.GONE);
        Bundle bundle = new Bundle();
        bundle.putString("settingId", settingId);
        bundle.putString("roleId", roleId);

        String TAG = "LinkChild_" + tabLayout.getSelectedTabPosition();
        FragmentManager childFragmentManager = getChildFragmentManager();
        // The party fragment is shown first for every role, with the same tag scheme as the tab
        // listener.
        if (partyFragment == null) partyFragment = new MarkerInfoPartyFragment();
        partyFragment.setArguments(bundle);
        partyFragment.setFormatterView(formatterView);
        partyFragment.setOnFocusListener((focusView, hasFocus) -> {
            if (listener != null) listener.onFocusChange(null, hasFocus);
        });
        childFragmentManager.beginTransaction().replace(R.id.frag_container, partyFragment, TAG).commit();

        titleEdit = v.findViewById(R.id.titleEdit);
        titleEdit.setOnEditableTextFocusable(new OnEditableTextFocused() {
            @Override
            public void onEditableTextBackCalled() {

            }

            @Override
            public void onEditableTextFocusChange(boolean hasFocus) {
                if (listener != null) listener.onFocusChange(null, hasFocus);

                if (getActivity() != null && getActivity() instanceof MarkerActivity && hasFocus)
                    ((MarkerActivity) getActivity()).textFocused();
                // While the title has focus the formatter edits it, with the link action and the
                // first custom button turned off.
                if (hasFocus) {
                    if (formatterView != null) {
                        formatterView.setEditText(titleEdit);
                        formatterView.setLinkEnable(false);
                        formatterView.setCustomBtn1Visible(View.GONE);
                    }
                }
            }
        });
        titleEdit.setOnUrlClickedListener(this::clickedUrl);

        FontableTextView titleText = v.findViewById(R.id.titleText);
        // Users without write access see the name as plain text and never get the editable title.
        if (!canWrite()) {
            titleText.setVisibility(View.VISIBLE);
            titleEdit.setVisibility(View.GONE);
        }
        // The stored name is HTML-converted and trimmed, and also becomes the action bar title; a
        // marker with no "Name" gets an empty title.
        if (currentPin.has("Name")) {
            if (canWrite())
                titleEdit.setUnformattedText(Utils.getInstance().getHtmlString(currentPin.getString("Name").trim()));
            else
                titleText.setUnformattedText(Utils.getInstance().getHtmlString(currentPin.getString("Name").trim()));
            if (getActivity() != null && getActivity() instanceof MarkerActivity && ((MarkerActivity) getActivity()).getSupportActionBar() != null)
                ((MarkerActivity) getActivity()).getSupportActionBar().setTitle(Utils.getInstance().getHtmlString(currentPin.getString("Name").trim()));
        } else if (getActivity() != null && getActivity() instanceof MarkerActivity && ((MarkerActivity) getActivity()).getSupportActionBar() != null)
            ((MarkerActivity) getActivity()).getSupportActionBar().setTitle("");
        v.findViewById(R.id.help_hide).setOnClickListener(helpView -> {
            if (getActivity() == null) return;
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.help);
            builder.setMessage(R.string.tutorial_hide);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });
            builder.show();
        });

        SwitchCompat hidden = v.findViewById(R.id.hidden);
        // The initial state is set before the listener is attached, so loading the view does not
        // trigger a save.
        hidden.setChecked(currentPin.getBoolean("Hidden"));
        hidden.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (currentPin == null) return;
            // Saves only on a real change, so a callback that matches the stored flag causes no
            // write.
            if (currentPin.getBoolean("Hidden") != isChecked) {
                currentPin.put("Hidden", isChecked);
                ParseUtils parseUtils = ParseUtils.getInstance();
                if (getActivity() != null)
                    parseUtils.PinAndSave(getActivity(), currentPin, null, null, false);
            }
        });
        // The setting view stays visible only for the Master role or when the marker's "Owner"
        // equals the current user's object id.
        if (!roleId.equals("Master") && !currentPin.getString("Owner").equals(ParseUser.getCurrentUser().getObjectId()))
            v.findViewById(R.id.setting).setVisibility(View.GONE);
        return v;
    }

    public void setOnFocusListener(View.OnFocusChangeListener listener) {
        this.listener = listener;
    }

    public void hideFormatter() {
        if (formatterView != null) formatterView.hideFormatter();
    }

    /**
     * Opens an edit session: visible children are told to save, and mustSave makes the next
     * checkSave write the title.
     */
    public void showFormatter() {
        if (formatterView != null) formatterView.showFormatter();
        if (partyFragment != null && partyFragment.isVisible()) partyFragment.setSave(true);
        if (masterFragment != null && masterFragment.isVisible()) masterFragment.setSave(true);
        mustSave = true;
    }

    /**
     * Write access is delegated to the host; any other host or a detached fragment counts as
     * read-only.
     */
    private boolean canWrite() {
        if (getActivity() != null && getActivity() instanceof MarkerActivity)
            return ((MarkerActivity) getActivity()).canWrite();
        return false;
    }

    public void clearEditTexts(boolean forceSave) {
        // forceSave true ends the session (mustSave false); false leaves an edit pending for a
        // later checkSave.
        mustSave = !forceSave;
        if (titleEdit != null) {
            titleEdit.clearFocus();
            // After a forced save the title is reloaded from the marker, so the editor shows the
            // stored value.
            if (forceSave) {
                if (currentPin.has("Name"))
                    titleEdit.setUnformattedText(Utils.getInstance().getHtmlString(currentPin.getString("Name").trim()));
            }
        }
        if (partyFragment != null && partyFragment.isVisible()) partyFragment.clearEditTexts(forceSave);
        if (masterFragment != null && masterFragment.isVisible()) masterFragment.clearEditTexts(forceSave);
        if (getActivity() == null) return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed using the title's window token, so nothing is hidden when the
        // title view is absent.
        if (imm != null && titleEdit != null) imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
    }

    public void clickedUrl(String url) {
        if (url == null) return;
        if (getActivity() == null) return;
        Intent intent;
        // Prefixes choose the target: "mp:" opens the map with the rest as markerId, "m:" opens a
        // marker as pinId, "b:" opens forum content as contentId. For example "m:abc" opens
        // MarkerActivity with pinId "abc".
        if (url.startsWith("mp:")) {
            url = url.replace("mp:", "");
            intent = new Intent(getActivity(), MapActivity.class);
            intent.putExtra("settingId", settingId);
            intent.putExtra("roleId", roleId);
            intent.putExtra("markerId", url);
            getActivity().startActivity(intent);
        } else if (url.startsWith("m:")) {
            url = url.replace("m:", "");
            intent = new Intent(getActivity(), MarkerActivity.class);
            intent.putExtra("pinId", url);
            intent.putExtra("roleId", roleId);
            intent.putExtra("settingId", settingId);
            getActivity().startActivity(intent);
        } else if (url.startsWith("b:")) {
            url = url.replace("b:", "");
            intent = new Intent(getActivity(), ForumContentActivity.class);
            intent.putExtra("settingId", settingId);
            intent.putExtra("roleId", roleId);
            intent.putExtra("contentId", url);
            getActivity().startActivity(intent);
        } else {
            // Any other string is handed to the system as a URI; when no app can open it the
            // exception is swallowed and the tap does nothing.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keeps the ids across recreation; onCreateView reads them back ahead of the arguments.
        outState.putString("roleId", roleId);
        outState.putString("settingId", settingId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only visible children count, so a cached child on a hidden tab never reports focus.
     */
    public boolean isFocused() {
        return (titleEdit != null && titleEdit.isFocused()) || (partyFragment != null && partyFragment.isVisible() && partyFragment.isFocused()) || (masterFragment != null && masterFragment.isVisible() && masterFragment.isFocused());
    }

    /**
     * Returns true only when the title was written; the children's saves do not affect the result.
     */
    public boolean checkSave() {
        boolean isChanged = false;
        if (titleEdit != null && mustSave) {
            // A focused editor holds the live styled text, while an unfocused one is read through
            // its stored unformatted text; both are turned into trimmed HTML.
            if (titleEdit.isFocused())
                currentPin.put("Name", Html.toHtml(titleEdit.getText()).trim());
            else
                currentPin.put("Name", Html.toHtml(new SpannedString(titleEdit.getUnFormattedText())).trim());
            isChanged = true;
        }
        if (partyFragment != null && partyFragment.isVisible())
            partyFragment.checkSave();
        if (masterFragment != null && masterFragment.isVisible())
            masterFragment.checkSave();
        // Ends the session: mustSave becomes false, so a second checkSave without a new
        // showFormatter returns false.
        clearEditTexts(true);
        return isChanged;
    }
}
