/*
 * Shows the party-visible description stored under "Desc" on the hosting MarkerActivity's pin, and
 * sets the action bar title from the pin's "Name". When the host reports write access, the text
 * goes into an editable EditableTextView. Otherwise the editor is hidden and the text goes into a
 * read-only FontableTextView. roleId and settingId come from the arguments or from saved state,
 * and are passed on to activities opened from links in either view. The host supplies a formatting
 * toolbar and a focus listener. setSave marks a pending save, and checkSave writes the editor's
 * HTML to the pin only when one is pending, then always reloads the editor.
 */
package com.cytevo.rpg.campaign.manager.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cytevo.framework.listeners.OnEditableTextFocused;
import com.cytevo.framework.utils.Utils;
import com.cytevo.framework.view.EditableTextView;
import com.cytevo.framework.view.FontableTextView;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.activities.ForumContentActivity;
import com.cytevo.rpg.campaign.manager.activities.MapActivity;
import com.cytevo.rpg.campaign.manager.activities.MarkerActivity;
import com.cytevo.rpg.campaign.manager.view.RPGCMFormattableToolbar;
import com.parse.ParseObject;

public class MarkerInfoPartyFragment extends Fragment {
	private EditableTextView descEdit;
	/**
	 * Set by setSave, cleared by clearEditTexts(true) and set by clearEditTexts(false); checkSave
	 * writes only while it is true.
	 */
	private boolean mustSave = false;
	private String roleId;
	private ParseObject currentPin;
	private String settingId;
	private RPGCMFormattableToolbar formatterView;
	private View.OnFocusChangeListener listener;

	public MarkerInfoPartyFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_marker_info_party, container, false);
		// Without a MarkerActivity host, currentPin stays null and the view returns before
		// descEdit is assigned. The null checks on descEdit elsewhere depend on this.
		if (getActivity() != null && getActivity() instanceof MarkerActivity) {
			currentPin = ((MarkerActivity) getActivity()).getCurrentPin();
		}
		if (currentPin == null) {
			return rootView;
		}
		// Saved state takes priority over the arguments because onSaveInstanceState stores the
		// same keys.
		if (savedInstanceState != null) {
			roleId = savedInstanceState.getString("roleId");
			settingId = savedInstanceState.getString("settingId");
		} else if (getArguments() != null) {
			roleId = getArguments().getString("roleId");
			settingId = getArguments().getString("settingId");
		}
		descEdit = (EditableTextView) rootView.findViewById(R.id.descEdit);
		// The read-only view shows the description when the user cannot write.
		FontableTextView descText = (FontableTextView) rootView.findViewById(R.id.descText);

		// Read-only users see the plain text view instead of the editor
		if (!canWrite()) {
			descText.setVisibility(View.VISIBLE);
			descEdit.setVisibility(View.GONE);
		}

		if (currentPin.has("Name")) {
			// The title is built from the trimmed name, converted from HTML. The action bar is
			// only touched when the host is a MarkerActivity that has one.
			if (getActivity() != null && getActivity() instanceof MarkerActivity && ((MarkerActivity) getActivity()).getSupportActionBar() != null) {
				((MarkerActivity) getActivity()).getSupportActionBar().setTitle(Utils.getInstance().getHtmlString(currentPin.getString("Name").trim()));
			}
		} else {
			// With no name, the title is set to an empty string instead of keeping whatever the
			// action bar held before.
			if (getActivity() != null && getActivity() instanceof MarkerActivity && ((MarkerActivity) getActivity()).getSupportActionBar() != null) {
				((MarkerActivity) getActivity()).getSupportActionBar().setTitle("");
			}
		}

		// Only the view that canWrite leaves visible gets the text. canWrite is asked again here
		// rather than cached.
		if (currentPin.has("Desc") && canWrite()) {
			descEdit.setUnformattedText(Utils.getInstance().getHtmlString(currentPin.getString("Desc").trim()));
		} else if (currentPin.has("Desc") && !canWrite()) {
			descText.setUnformattedText(Utils.getInstance().getHtmlString(currentPin.getString("Desc").trim()));
		}

		descEdit.setOnEditableTextFocusable(new OnEditableTextFocused() {

			@Override
			public void onEditableTextFocusChange(boolean isFocus) {
				if (listener != null) {
					// The listener gets a null View, so it can rely only on the focus flag.
					listener.onFocusChange(null, isFocus);
				}
				if (getActivity() != null && getActivity() instanceof MarkerActivity && isFocus) {
					((MarkerActivity) getActivity()).textFocused();
				}
				if (isFocus && formatterView != null) {
					// The shared toolbar is bound to this editor on each focus gain, so its
					// formatting, quote and link actions target this field.
					formatterView.setEditText(descEdit);
					formatterView.showQuoteBtn(View.VISIBLE);
					formatterView.setLinkEnable(true);
				}
			}

			@Override
			public void onEditableTextBackCalled() {

			}
		});

		descEdit.setOnUrlClickedListener(this::clickedUrl);
		// The read-only view is wired as well, so readers without write access can still follow
		// links.
		descText.setOnUrlClickedListener(this::clickedUrl);
		return rootView;
	}


	public void setFormatterView(RPGCMFormattableToolbar view) {
		formatterView = view;
	}

	public void setSave(boolean has) {
		mustSave = has;
	}

	public void setOnFocusListener(View.OnFocusChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Defaults to false when the host is not a MarkerActivity, which makes the fragment read-only.
	 */
	private boolean canWrite() {
		if (getActivity() != null && getActivity() instanceof MarkerActivity) {
			return ((MarkerActivity) getActivity()).canWrite();
		}
		return false;
	}

	public void clearEditTexts(boolean clearText) {
		// With true, a pending save is dropped and the editor is reloaded from "Desc". With false,
		// the edits stay and a save is marked pending.
		mustSave = !clearText;
		if (descEdit != null) {
			descEdit.clearFocus();
			if (clearText) {
				if (currentPin.has("Desc")) {
					// Only the editor is reloaded; descText keeps the text set in onCreateView.
					descEdit.setUnformattedText(Utils.getInstance().getHtmlString(currentPin.getString("Desc").trim()));
				}
			}
		}

	}

	// "mp:" shows a marker on its map, "m:" opens a marker, "b:" opens forum content; anything else is opened as a URI
	public void clickedUrl(final String last) {
		if (last != null && getActivity() != null) {
			if (last.startsWith("mp:")) {
				// replace removes every occurrence of the prefix. For example, "mp:a1" gives "a1",
				// which is sent under the "markerId" extra.
				String mapId = last.replace("mp:", "");
				Intent intent = new Intent(getActivity(), MapActivity.class);
				intent.putExtra("settingId", settingId);
				intent.putExtra("roleId", roleId);
				intent.putExtra("markerId", mapId);
				getActivity().startActivity(intent);
			} else if (last.startsWith("m:")) {
				String markerId = last.replace("m:", "");
				Intent intent = new Intent(getActivity(), MarkerActivity.class);
				intent.putExtra("pinId", markerId);
				intent.putExtra("roleId", roleId);
				intent.putExtra("settingId", settingId);
				getActivity().startActivity(intent);
			} else if (last.startsWith("b:")) {
				String bId = last.replace("b:", "");
				Intent intent = new Intent(getActivity(), ForumContentActivity.class);
				intent.putExtra("settingId", settingId);
				intent.putExtra("roleId", roleId);
				intent.putExtra("contentId", bId);
				getActivity().startActivity(intent);
			} else {
				Intent browser = new Intent(Intent.ACTION_VIEW);
				browser.setData(Uri.parse(last));
				try {
					// A URI that no installed app can handle is ignored.
					startActivity(browser);
				} catch (ActivityNotFoundException ignored) {
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored so onCreateView can restore the ids after the fragment is recreated.
		outState.putString("roleId", roleId);
		outState.putString("settingId", settingId);
		super.onSaveInstanceState(outState);
	}

	public boolean isFocused() {
		// Returns false when the view was never bound because there was no pin.
		return descEdit != null && descEdit.isFocused();
	}

	// Writes the edited text back to the pin when a save is pending, then resets the editor
	public boolean checkSave() {
		boolean valueReturn = false;
		if (descEdit != null && mustSave) {
			// A focused editor gives its live spanned text. Otherwise the unformatted text is
			// wrapped in a SpannedString for Html.toHtml.
			if (descEdit.isFocused()) {
				// This only updates the field on the ParseObject; nothing here saves it.
				currentPin.put("Desc", Html.toHtml(descEdit.getText()).trim());
			} else {
				currentPin.put("Desc", Html.toHtml(new SpannedString(descEdit.getUnFormattedText())).trim());
			}
			valueReturn = true;
		}
		// Always runs, so mustSave ends false and the editor matches the pin.
		clearEditTexts(true);
		return valueReturn;
	}

}
