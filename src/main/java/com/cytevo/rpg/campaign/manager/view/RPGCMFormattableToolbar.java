/*
 * Adds a link button and a quote button to a text formatting toolbar. Tapping the link button
 * hides the keyboard and opens a bottom sheet for choosing a link target, scoped by the setting,
 * role and current map ids. When the sheet reports back, the chosen name and URL are written into
 * the edit text as a link markup token. The ids have to be set through setIds before a tap,
 * because the handler reads them when the tap happens.
 */
package com.cytevo.rpg.campaign.manager.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.cytevo.framework.fragments.FormattableToolbar;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp;
import com.cytevo.rpg.campaign.manager.fragments.LinkableBottomSheetFragment;

public class RPGCMFormattableToolbar extends FormattableToolbar {
    private String settingId = null;
    private String roleId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View toRet = super.onCreateView(inflater, container, savedInstanceState);

        // The keyboard is hidden so that it does not cover the bottom sheet.
        setOnLinkClick((view) -> {
            if(getContext() != null){
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(),0);
            }
            LinkableBottomSheetFragment dialog = new LinkableBottomSheetFragment();
            dialog.show(getChildFragmentManager(),"LinkableSheet");
            // The ids are passed at click time, so later calls to setIds take effect on the next
            // tap.
            dialog.setIds(settingId,roleId, RPGCampaignManagerApp.currentRootMapId);
            dialog.setOnFragmentDataExchange((data)->{
                if(data == null){
                    return;
                }
                // When the sheet is dismissed the keyboard is shown again, so the user can keep
                // typing.
                if(data.getBoolean("onDismiss")){
                    if(getContext() != null){
                        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                }

                if(data.containsKey("data")){
                    Bundle insData = data.getBundle("data");
                    if(editText != null && insData != null) {
                        // Negative selection values, such as -1 when there is no selection, are
                        // clamped to 0.
                        int selectionStart = Math.max(editText.getSelectionStart(), 0);
                        int selectionEnd = Math.max(editText.getSelectionEnd(), 0);

                        // Min and max are taken because a backward selection has start greater
                        // than end.
                        int min = Math.min(selectionStart, selectionEnd);
                        int max = Math.max(selectionStart, selectionEnd);


                        String namestr = insData.getString("name","");
                        String urlstr = insData.getString("url","");


                        String valueStr = !namestr.isEmpty() ? (namestr + (!urlstr.isEmpty() ? "["+urlstr+"]" : "") + "**/l**") : "";
                        String toIns = "**l**" + valueStr;
                        // The selected text, or just the cursor position, is replaced by the link
                        // markup.
                        editText.getText().replace(min, max, toIns, 0, toIns.length());
                    }
                }
            });
        });
        // The quote button applies the edit text's custom quote span to the current text.
        setCustomBtn1(R.drawable.baseline_format_quote_white_24,R.drawable.framework_button_selected_state,(v)->{
            if(editText != null){
                editText.spannableCustomQuote();
            }
        });

        return toRet;
    }
    public void showQuoteBtn(int visible){
        // The value is passed straight through as the custom button's visibility.
        setCustomBtn1Visible(visible);
    }
    public void setIds(String settingId, String roleId){
        this.settingId = settingId;
        this.roleId = roleId;
    }
}
