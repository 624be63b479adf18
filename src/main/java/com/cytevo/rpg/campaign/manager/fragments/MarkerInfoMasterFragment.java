/*
 * Shows and edits the master-only description stored under "DescMaster" on the pin held by the
 * hosting MarkerActivity. The stored HTML is loaded into an EditableTextView, and checkSave writes
 * it back as HTML. roleId and settingId come from the arguments or from saved state, and are
 * passed on to any activity opened from a link in the text. The host supplies a formatting toolbar
 * and a focus listener through setters. setSave marks a pending save, and checkSave writes only
 * when one is pending, then always reloads the editor from the pin.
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
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.activities.ForumContentActivity;
import com.cytevo.rpg.campaign.manager.activities.MapActivity;
import com.cytevo.rpg.campaign.manager.activities.MarkerActivity;
import com.cytevo.rpg.campaign.manager.view.RPGCMFormattableToolbar;
import com.parse.ParseObject;

public class MarkerInfoMasterFragment extends Fragment {
	private EditableTextView descEditMaster;
	/**
	 * Set by setSave, cleared by clearEditTexts(true) and set by clearEditTexts(false); checkSave
	 * writes the pin only while it is true.
	 */
	private boolean mustSave = false;
	private String roleId;
	private ParseObject currentPin;
	private String settingId;
	private RPGCMFormattableToolbar formatterView;
	private View.OnFocusChangeListener listener;

	public MarkerInfoMasterFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_marker_info_master, container, false);
		// Any other host leaves currentPin null, so the view comes back unbound and descEditMaster
		// stays null. Every later method checks descEditMaster before it touches currentPin.
		if (getActivity() != null && getActivity() instanceof MarkerActivity) {
			currentPin = ((MarkerActivity) getActivity()).getCurrentPin();
		}
		if (currentPin == null) {
			return rootView;
		}
		// Saved state wins over the arguments because onSaveInstanceState writes the same two
		// keys.
		if (savedInstanceState != null) {
			roleId = savedInstanceState.getString("roleId");
			settingId = savedInstanceState.getString("settingId");
		} else if (getArguments() != null) {
			roleId = getArguments().getString("roleId");
			settingId = getArguments().getString("settingId");
		}
		descEditMaster = (EditableTextView) rootView.findViewById(R.id.descEditMaster);

		if (currentPin.has("DescMaster")) {
			// The stored value is HTML and goes through getHtmlString before it is shown.
			descEditMaster.setUnformattedText(Utils.getInstance().getHtmlString(currentPin.getString("DescMaster")));
		}

		descEditMaster.setOnEditableTextFocusable(new OnEditableTextFocused() {

			@Override
			public void onEditableTextFocusChange(boolean isFocus) {
				if (listener != null) {
					// The listener gets a null View, so it must rely only on the focus flag.
					listener.onFocusChange(null, isFocus);
				}
				if (getActivity() != null && getActivity() instanceof MarkerActivity && isFocus) {
					((MarkerActivity) getActivity()).textFocused();
				}
				if (isFocus && formatterView != null) {
					// The shared toolbar is re-pointed at this editor on each focus gain, so its
					// formatting, quote and link actions act on this field.
					formatterView.setEditText(descEditMaster);
					formatterView.showQuoteBtn(View.VISIBLE);
					formatterView.setLinkEnable(true);
				}
			}

			@Override
			public void onEditableTextBackCalled() {

			}
		});

		// Links tapped inside the text are routed through clickedUrl.
		descEditMaster.setOnUrlClickedListener(this::clickedUrl);

		return rootView;
	}

	// "mp:" shows a marker on its map, "m:" opens a marker, "b:" opens forum content; anything else is opened as a URI
	public void clickedUrl(final String last) {
		if (last != null && getActivity() != null) {
			if (last.startsWith("mp:")) {
				// replace strips every occurrence of the prefix, not only the leading one. For
				// example, "mp:x7" gives "x7".
				String mapId = last.replace("mp:", "");
				Intent intent = new Intent(getActivity(), MapActivity.class);
				intent.putExtra("settingId", settingId);
				intent.putExtra("roleId", roleId);
				// The stripped id is sent under the "markerId" extra.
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
				// If no installed app can open the URI, the tap is silently ignored.
				try {
					startActivity(browser);
				} catch (ActivityNotFoundException ignored) {
				}
			}
		}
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

	public void clearEditTexts(boolean clearText) {
		// With true, a pending save is dropped and unsaved edits are replaced by the pin's text.
		// With false, the text is kept and a save is marked pending.
		mustSave = !clearText;
		if (descEditMaster != null) {
			descEditMaster.clearFocus();
			if (clearText) {
				if (currentPin.has("DescMaster")) {
					descEditMaster.setUnformattedText(Utils.getInstance().getHtmlString(currentPin.getString("DescMaster").trim()));
				}
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeps the ids so that a recreated fragment can restore them in onCreateView.
		outState.putString("roleId", roleId);
		outState.putString("settingId", settingId);
		super.onSaveInstanceState(outState);
	}

	public boolean isFocused() {
		// Returns false when the view was never bound because no pin was found.
		return descEditMaster != null && descEditMaster.isFocused();
	}

	// Writes the edited text back to the pin when a save is pending, then resets the editor
	public boolean checkSave() {
		boolean valueReturn = false;
		if (descEditMaster != null && mustSave) {
			// While focused, the live text with its spans is read. Otherwise the unformatted text
			// is wrapped in a SpannedString so Html.toHtml can convert it.
			if (descEditMaster.isFocused()) {
				// Only sets the field on the ParseObject; no save call is made here.
				currentPin.put("DescMaster", Html.toHtml(descEditMaster.getText()).trim());
			} else {
				currentPin.put("DescMaster", Html.toHtml(new SpannedString(descEditMaster.getUnFormattedText())).trim());
			}
			valueReturn = true;
		}
		// Runs whether or not anything was written, so mustSave ends up false and the editor shows
		// the pin's current value.
		clearEditTexts(true);
		return valueReturn;
	}

}
