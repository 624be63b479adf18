/*
 * Shows the attachments of the pin held by the hosting MarkerActivity as a three-column grid, with
 * a search box and a per-item menu for tags, properties, cover image and deletion. onCreateView
 * reads the pin, setting and role, wires the views, then searchAttachments makes sure the groups
 * are loaded and searchAttachmentsEnd queries the Attachments class through ParseUtils, turning
 * each result into an AttachmentItem with a type code and a color. attachmentList holds the full
 * set; checkSearchQuery hands the adapter a filtered copy, while refreshAttachment and
 * addAttachment merge changes back in. The tags and properties dialogs share tagAdapter,
 * attTagList, tagList and propertiesDialog, which each opening resets. On save, the attachment is
 * saved first, and the setting's tag vocabulary is saved only after that succeeds.
 */
package com.cytevo.rpg.campaign.manager.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnParseObjectsLoaded;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp;
import com.cytevo.rpg.campaign.manager.activities.MarkerActivity;
import com.cytevo.rpg.campaign.manager.adapters.AttachmentsAdapter;
import com.cytevo.rpg.campaign.manager.adapters.SpinnerVisibilityCheckbox;
import com.cytevo.rpg.campaign.manager.adapters.TagAdapter;
import com.cytevo.rpg.campaign.manager.items.AttachmentItem;
import com.cytevo.rpg.campaign.manager.items.GroupItem;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Expects to be hosted by MarkerActivity; calls to the activity are guarded by instanceof checks,
 * and without that host the fragment shows only its bare layout.
 */
public class MarkerAttachmentsFragment extends Fragment {
    private AttachmentsAdapter attachmentsAdapter;
    /**
     * Full, unfiltered list of items for this pin; the adapter may be showing a filtered copy
     * built by checkSearchQuery, so additions and removals go here.
     */
    private List<AttachmentItem> attachmentList = new ArrayList<>();

    /**
     * Tag list of the attachment open in a tags or properties dialog; the Done editor action and
     * the tag adapter's remove listener both change it in place.
     */
    private List<String> attTagList;
    /**
     * The currently open tags or properties dialog; its positive button gets its real handler
     * after show(), so the handler dismisses it itself.
     */
    private AlertDialog propertiesDialog;

    /**
     * Setting-wide tag vocabulary used for autocomplete, reloaded from currentSetting each time a
     * dialog opens and merged into the setting with addUnique on save.
     */
    private List<String> tagList;
    /**
     * Created once and shared by both dialogs; each dialog rebinds it to attTagList.
     */
    private TagAdapter tagAdapter = new TagAdapter();
    private ArrayAdapter<String> autoTextAdapter;
    /**
     * Role of the user; "Master" gets the master menus and an unfiltered query, any other value
     * the player menus and a visibility filter.
     */
    private String roleId;
    private ParseObject currentPin, currentSetting;

    /**
     * Package-private; cleared after a successful save so the grid goes back to showing all items.
     */
    SearchView search;

    /**
     * Adapter of the visibility spinner in the properties dialog, rebuilt each time that dialog
     * opens.
     */
    private SpinnerVisibilityCheckbox spinnerVisibilityCheckbox;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recyclergallery, parent, false);

        // Pin and setting come from the host; if either is missing the bare layout is returned and
        // no adapter, search listener or query is set up, so attachmentsAdapter stays null.
        if(getActivity() != null) {
            if(getActivity() instanceof MarkerActivity) {
                currentPin = ((MarkerActivity) getActivity()).getCurrentPin();
            }
        }

        if(currentPin == null) {
            return view;
        }

        if(getActivity() != null) {
            if(getActivity() instanceof MarkerActivity) {
                currentSetting = ((MarkerActivity) getActivity()).getCurrentSetting();
            }
        }

        if(currentSetting == null) {
            return view;
        }

        // Saved state wins over arguments so the role survives recreation; onSaveInstanceState
        // stores it under the same key.
        if(savedInstanceState != null) {
            roleId = savedInstanceState.getString("roleId");
        } else {
            if(getArguments() != null) {
                roleId = getArguments().getString("roleId");
            }
        }

        search = view.findViewById(R.id.searchView);
        // Filtering runs on every text change; submit is consumed without further action.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                checkSearchQuery(newText);
                return false;
            }
        });

        RecyclerView attRecyclerview = view.findViewById(R.id.recycler_view);
        // Three columns of attachment tiles; the adapter receives the write flag once, when it is
        // built.
        GridLayoutManager attGridLayoutManager = new GridLayoutManager(getContext(), 3);
        attRecyclerview.setLayoutManager(attGridLayoutManager);
        attachmentsAdapter = new AttachmentsAdapter(getContext(),
                attachmentList,
                canWrite());
        // Only the "moreOption" action is handled; it opens a popup whose menu resource depends on
        // the role and on whether the item may become the cover.
        attachmentsAdapter.setListener((data, action, view1) -> {
            if(action.equals("moreOption")) {
                if(getContext() == null) {
                    return;
                }

                AttachmentItem item = (AttachmentItem)data;
                PopupMenu popupMenu = new PopupMenu(getContext(), view1);

                // Items whose Parse object has no Visibility list get no menu.
                List<String> visibility = item.parent.getList("Visibility");
                if(visibility == null) {
                    return;
                }

                // The cover entry is offered only for an image (type 0) that is not Master-only
                // and is not already the pin's cover, compared by thumbnail URL. Masters and
                // players get separate menu resources for the same choice.
                if(roleId.equals("Master")) {
                    if((visibility.size() == 1 && visibility.contains("Master")) || item.type != 0 || (currentPin.has("coverImage") && currentPin.getString("coverImage") != null && currentPin.getString("coverImage").equals(item.url))) {
                        popupMenu.getMenuInflater().inflate(R.menu.party_pin_menu, popupMenu.getMenu());
                    } else {
                        popupMenu.getMenuInflater().inflate(R.menu.party_pin_menu_cover, popupMenu.getMenu());
                    }
                } else {
                    if((visibility.size() == 1 && visibility.contains("Master")) || item.type != 0 || (currentPin.has("coverImage") && currentPin.getString("coverImage") != null && currentPin.getString("coverImage").equals(item.url))) {
                        popupMenu.getMenuInflater().inflate(R.menu.party_pin_players_menu, popupMenu.getMenu());
                    } else {
                        popupMenu.getMenuInflater().inflate(R.menu.party_pin_players_menu_cover, popupMenu.getMenu());
                    }
                }

                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    if(menuItem.getItemId() == R.id.tag) {
                        fileTags(item);
                    } else if(menuItem.getItemId() == R.id.properties) {
                        fileProperties(item);
                    } else if(menuItem.getItemId() == R.id.cover) {
                        // The cover is stored as the thumbnail URL (item.url), not the full file
                        // URL, which is what the comparisons above and in refreshAttachment check
                        // against.
                        currentPin.put("coverImage", item.url);
                        // Saved without a listener, so the result is not reported back here.
                        ParseUtils.getInstance().PinAndSave(getContext(), currentPin, null, null, false);
                    } else if(menuItem.getItemId() == R.id.delete) {
                        if(getContext() == null) {
                            return true;
                        }

                        // Deletion needs a confirmation; "no" closes the dialog and changes
                        // nothing.
                        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getContext());
                        alert.setTitle(R.string.warning);
                        alert.setMessage(R.string.delete_attachments_msg);
                        // Progress is shown here and hidden by deleteItem on each of its outcomes.
                        alert.setPositiveButton(R.string.yes, (dialog, which) -> {
                            if(getActivity() != null) {
                                if(getActivity() instanceof MarkerActivity) {
                                    ((MarkerActivity) getActivity()).showProgress(true, R.string.loading);
                                }
                            }

                            // The item travels in a parameter map so the same map can be handed
                            // back to deleteItem when the user retries.
                            HashMap<String, Object> parameters = new HashMap<>();
                            parameters.put("item", item);

                            deleteItem(parameters);
                        });
                        alert.setNegativeButton(R.string.no, (dialog, id) -> {

                        });
                        alert.show();
                    }
                    return true;
                });
                popupMenu.show();

            }
        });
        attRecyclerview.setAdapter(attachmentsAdapter);

        // A tap on a tag in the tags or properties dialog takes it off the attachment's list.
        tagAdapter.setListener((tag, pos) -> {
            attTagList.remove(tag);
            tagAdapter.setList(attTagList);
        });

        // Starts the asynchronous load; the grid stays empty until the query returns.
        searchAttachments();

        return view;
    }

    /**
     * Builds a new list of matches without touching attachmentList, so clearing the query restores
     * every item. Matching is a case-insensitive substring test: for "DRAG", an item with tags
     * "#dragon, #cave" is kept by the tag test and one named "drag_map.png" by the name test; an
     * item matching both is added once because of the else.
     */
    private void checkSearchQuery(String newText) {
        List<AttachmentItem> filterAttachment = new ArrayList<>();
        if(newText == null || newText.isEmpty()) {
            filterAttachment.addAll(attachmentList);
        } else {
            //Filter the attachments by tags or file name
            for(AttachmentItem item : attachmentList) {
                if(item.tags != null && item.tags.toLowerCase().contains(newText.toLowerCase())) {
                    filterAttachment.add(item);
                } else {
                    if(item.name != null && item.name.toLowerCase().contains(newText.toLowerCase())) {
                        filterAttachment.add(item);
                    }
                }
            }
        }
        // attachmentsAdapter is null when onCreateView returned early.
        if(attachmentsAdapter != null) {
            attachmentsAdapter.setList(filterAttachment);
            attachmentsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes the attachment's Parse object through ParseUtils.unPinDelete. The map must hold the
     * AttachmentItem under "item"; on success the item is read back from the callback's map and
     * removed from attachmentList, and both failure paths offer a retry that calls this method
     * again with the same map.
     */
    private void deleteItem(HashMap<String, Object> parameters) {
        AttachmentItem item = (AttachmentItem)parameters.get("item");
        // Hides the progress the caller showed, since no callback will run to hide it.
        if(item == null) {
            if(getActivity() != null) {
                if(getActivity() instanceof MarkerActivity) {
                    ((MarkerActivity) getActivity()).showProgress(false, R.string.loading);
                }
            }
            return;
        }
        ParseObject parseObject = item.parent;
        ParseUtils.getInstance().unPinDelete(getContext(), parseObject, parameters, new ParseUtils.OnUnPinAndDeleteListener() {
            @Override
            public void onDeletedCorrectly(HashMap<String, Object> data, boolean isData) {
                if (getActivity() != null) {
                    if (getActivity() instanceof MarkerActivity) {
                        ((MarkerActivity) getActivity()).showProgress(false, R.string.loading);
                    }
                }

                AttachmentItem item = (AttachmentItem)data.get("item");
                if(attachmentList != null) {
                    if(item != null) {
                        attachmentList.remove(item);
                    }
                }

                if(attachmentsAdapter != null) {
                    attachmentsAdapter.setList(attachmentList);
                }
            }

            @Override
            public void onDeletedError(ParseException e, HashMap<String, Object> data, boolean isData) {
                e.printStackTrace();
                if (getActivity() != null) {
                    if (getActivity() instanceof MarkerActivity) {
                        ((MarkerActivity) getActivity()).showProgress(false, R.string.loading);
                    }
                }

                if(getContext() == null) {
                    return;
                }

                // Choosing retry sends the same parameter map back through deleteItem; choosing no
                // leaves the attachment in place.
                MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getContext());
                alert.setTitle(R.string.warning);
                alert.setMessage(R.string.framework_something_retry);
                alert.setPositiveButton(R.string.framework_retry, (dialog, which) -> {
                    deleteItem(data);
                });
                alert.setNegativeButton(R.string.no, (dialog, id) -> {

                });
                alert.show();
            }

            @Override
            public void onDeletedConnectionError(HashMap<String, Object> data) {
                if (getActivity() != null) {
                    if (getActivity() instanceof MarkerActivity) {
                        ((MarkerActivity) getActivity()).showProgress(false, R.string.loading);
                    }
                }

                if(getContext() == null) {
                    return;
                }

                // Same retry dialog as above, with the connection-error message.
                MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getContext());
                alert.setTitle(R.string.warning);
                alert.setMessage(R.string.framework_connection_error_retry);
                alert.setPositiveButton(R.string.framework_retry, (dialog, which) -> {
                    deleteItem(data);
                });
                alert.setNegativeButton(R.string.no, (dialog, id) -> {

                });
                alert.show();
            }
        }, true);
    }

    /**
     * Makes sure the shared groups map in RPGCampaignManagerApp is loaded before the attachment
     * query, because player filtering and colors read it. When it is already loaded the query runs
     * at once; otherwise loadGroups runs for this setting and role and the query follows in
     * onLoaded. If the app instance, setting or role is missing, nothing is loaded and the grid
     * stays empty.
     */
    private void searchAttachments() {
        if(RPGCampaignManagerApp.groupsList == null) {
            if(RPGCampaignManagerApp.app != null) {
                if(currentSetting != null && roleId != null) {
                    if(getActivity() != null) {
                        if(getActivity() instanceof MarkerActivity) {
                            ((MarkerActivity) getActivity()).showProgress(true, R.string.loading);
                        }
                    }

                    RPGCampaignManagerApp.app.loadGroups(currentSetting.getObjectId(), roleId, null, new OnParseObjectsLoaded() {
                        @Override
                        public void onLoaded(HashMap<String, Object> data) {
                            searchAttachmentsEnd();
                        }

                        @Override
                        public void onFailed(HashMap<String, Object> data) {
                            // On failure only the progress is hidden; no query runs.
                            if(getActivity() != null) {
                                if(getActivity() instanceof MarkerActivity) {
                                    ((MarkerActivity) getActivity()).showProgress(false, R.string.loading);
                                }
                            }
                        }
                    });
                }
            }
        } else {
            searchAttachmentsEnd();
        }
    }

    /**
     * Queries Attachments whose Parent is the pin's object id and rebuilds attachmentList from the
     * results. It needs a context, pin, role and loaded groups; without them it only hides the
     * progress.
     */
    private void searchAttachmentsEnd() {
        if((getContext() != null) && (currentPin != null) &&
                (roleId != null) && (RPGCampaignManagerApp.groupsList != null)) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Attachments");
            query.whereEqualTo("Parent", currentPin.getObjectId());
            //Players only see attachments shared with the party or with their groups
            if(!roleId.equals("Master")) {
                // For a player whose loaded groups are g1 and g2 the filter values are ["Party",
                // "g1", "g2"], so attachments marked only "Master" are left out.
                List<String> visibilityList = new ArrayList<>();
                visibilityList.add("Party");
                for(ParseObject groups : RPGCampaignManagerApp.groupsList.values()) {
                    if(groups != null) {
                        visibilityList.add(groups.getObjectId());
                    }
                }
                query.whereContainedIn("Visibility", visibilityList);
            }
            ParseUtils.getInstance().FindQueryAndPin(getContext(),
                    query, null, new ParseUtils.OnQueryAndPinListener() {
                        @Override
                        public void onQueryCorrectly(Object data, HashMap<String, Object> parameters, boolean isData) {
                            // The list is cleared before refilling, so a retry or repeated query
                            // replaces the items instead of appending to them.
                            ArrayList<ParseObject> objectArrayList = (ArrayList<ParseObject>)data;
                            if(attachmentList == null) {
                                attachmentList = new ArrayList<>();
                            }
                            attachmentList.clear();
                            for(ParseObject parseObject : objectArrayList) {
                                //Now I can get main info for the attachment
                                if(parseObject == null) {
                                    continue;
                                }

                                // Thumb may be absent, leaving url null; its URL is the one cover
                                // comparisons use, while real_url comes from File.
                                ParseFile thumb = parseObject.getParseFile("Thumb");
                                ParseFile file = parseObject.getParseFile("File");

                                AttachmentItem att = new AttachmentItem();
                                att.name = parseObject.getString("FileName");
                                if(thumb != null) {
                                    att.url = thumb.getUrl();
                                }
                                // Next the type code is taken from the lowercased file name's
                                // ending, checked in this order: 1 for pdf, 2 for spreadsheet
                                // formats, 3 for txt or doc, 0 for image formats, 4 for anything
                                // else. No dot is required, so "map.JPG" gets 0 and "notes.docx"
                                // gets 4; only type 0 can become the cover.
                                att.real_url = file.getUrl();

                                //Check what type of attachment
                                //it is
                                if((att.name.toLowerCase().endsWith("pdf"))) {
                                    att.type = 1;
                                } else if(att.name.toLowerCase().endsWith("xls") ||
                                        att.name.toLowerCase().endsWith("xlsx") ||
                                        att.name.toLowerCase().endsWith("ods") ||
                                        att.name.toLowerCase().endsWith("csv"))
                                {
                                    att.type = 2;
                                } else if((att.name.toLowerCase().endsWith("txt") ||
                                        att.name.toLowerCase().endsWith("doc")))
                                {
                                    att.type = 3;
                                } else if((att.name.toLowerCase().endsWith("jpg") ||
                                        att.name.toLowerCase().endsWith("bmp") ||
                                        att.name.toLowerCase().endsWith("png") ||
                                        att.name.toLowerCase().endsWith("gif") ||
                                        att.name.toLowerCase().endsWith("tga") ||
                                        att.name.toLowerCase().endsWith("jpeg") ||
                                        att.name.toLowerCase().endsWith("webp")))
                                {
                                    att.type = 0;
                                } else {
                                    att.type = 4;
                                }
                                // parent keeps the Parse object so menus, dialogs and deletion can
                                // read and change its fields.
                                att.parent = parseObject;

                                // Objects without a Visibility list are skipped after the item is
                                // built, so they never reach the grid.
                                List<String> visibility = parseObject.getList("Visibility");
                                if(visibility == null) {
                                    continue;
                                }

                                List<String> tagList = parseObject.getList("Tags");
                                if(tagList != null) {
                                    // Tags are kept as one comma-joined string, e.g. ["#dragon",
                                    // "#cave"] becomes "#dragon, #cave", which the search filter
                                    // matches against.
                                    att.tags = TextUtils.join(", ", tagList);
                                }

                                // A Master-only list gets the master color, a list holding "Party"
                                // the party color, and otherwise its first entry is looked up
                                // among the loaded groups. Colors are hex text parsed as a long
                                // and cast to int, so "FF336699" gives the signed ARGB int
                                // 0xFF336699; a group's "0x" prefix is stripped first. If no group
                                // matches, color is left unset here.
                                if((visibility.size() == 1 && visibility.contains("Master"))) {
                                    att.color = (int)Long.parseLong(getResources().getString(R.string.MasterColor), 16);
                                    attachmentList.add(att);
                                } else if(!(visibility.size() == 1 && visibility.contains("Master"))) {
                                    if(!visibility.contains("Party")) {
                                        for(ParseObject parseObject1 : RPGCampaignManagerApp.groupsList.values()) {
                                            if(parseObject1.getObjectId().equals(visibility.get(0))) {
                                                String colorRes = parseObject1.getString("Color");
                                                colorRes = colorRes.replace("0x", "");
                                                att.color = (int) Long.parseLong(colorRes, 16);
                                                break;
                                            }
                                        }
                                    } else {
                                        att.color = (int) Long.parseLong(getResources().getString(R.string.PartyColor), 16);
                                    }
                                    attachmentList.add(att);
                                }
                            }
                            // Rebinds the adapter to the full list, then hides the progress
                            // started by searchAttachments or a retry.
                            if(attachmentsAdapter != null) {
                                attachmentsAdapter.setList(attachmentList);
                                attachmentsAdapter.notifyDataSetChanged();
                            }
                            if(getActivity() instanceof MarkerActivity) {
                                ((MarkerActivity) getActivity()).showProgress(false, R.string.loading);
                            }
                        }

                        @Override
                        public void onQueryError(ParseException e, HashMap<String, Object> parameters, boolean isData) {
                            e.printStackTrace();
                            // Retry shows progress again and repeats only the query, not the group
                            // load.
                            showErrorWithRetry(R.string.framework_something_retry, () -> {
                                if(getActivity() instanceof MarkerActivity) {
                                    ((MarkerActivity) getActivity()).showProgress(true, R.string.loading);
                                }
                                searchAttachmentsEnd();
                            });
                        }

                        @Override
                        public void onQueryConnectionError(HashMap<String, Object> parameters) {

                        }
                    }, false);
        } else {
            // Preconditions not met: only hide any progress shown by searchAttachments.
            if(getActivity() != null) {
                if(getActivity() instanceof MarkerActivity) {
                    ((MarkerActivity) getActivity()).showProgress(false, R.string.loading);
                }
            }
        }
    }

    /**
     * Recomputes the tags and color of an item after its Parse object was saved, then makes sure
     * it is in attachmentList and rebinds the adapter to the full list. Both dialogs call it from
     * their save listeners.
     */
    final void refreshAttachment(AttachmentItem att) {
        if(att == null) {
            return;
        }

        // Only a non-empty list replaces att.tags; an absent or empty one leaves the previous
        // string in place.
        List<String> tagList = att.parent.getList("Tags");
        if(tagList != null && !tagList.isEmpty()) {
            att.tags = TextUtils.join(", ", tagList);
        }

        List<String> visibility = att.parent.getList("Visibility");
        // Because both dialogs append "Master" on save, a list of exactly ["Master"] means no
        // party or group was chosen. In that case an image that is currently the pin's cover has
        // its coverImage field removed and the pin is saved.
        if(visibility != null && (visibility.size() == 1 && visibility.contains("Master"))) {
            att.color = (int)Long.parseLong(getResources().getString(R.string.MasterColor), 16);

            if(att.type == 0) {
                if(currentPin.has("coverImage") && currentPin.getString("coverImage") != null && currentPin.getString("coverImage").equals(att.url)) {
                    currentPin.remove("coverImage");
                    ParseUtils.getInstance().PinAndSave(getContext(), currentPin, null, null, false);
                }
            }
        } else if(visibility != null && !(visibility.size() == 1 && visibility.contains("Master"))) {

            // Same color rules as in the query handler. After a properties save "Master" is
            // appended last, so ["abc", "Master"] takes group abc's color.
            if(!visibility.contains("Party")) {
                for(ParseObject parseObject1 : RPGCampaignManagerApp.groupsList.values()) {
                    if(parseObject1.getObjectId().equals(visibility.get(0))) {
                        String colorRes = parseObject1.getString("Color");
                        colorRes = colorRes.replace("0x", "");
                        att.color = (int) Long.parseLong(colorRes, 16);
                        break;
                    }
                }
            } else {
                att.color = (int)Long.parseLong(getResources().getString(R.string.PartyColor), 16);
            }
        }
        // The contains check lets an item already in the list be updated in place without a
        // duplicate.
        if(attachmentList != null) {
            if(!attachmentList.contains(att)) {
                attachmentList.add(att);
            }
        }
        if(attachmentsAdapter != null) {
            attachmentsAdapter.setList(attachmentList);
            attachmentsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the host's write permission, or false when not hosted by MarkerActivity; it is read
     * once, when the adapter is built.
     */
    private boolean canWrite() {
        if(getActivity() != null) {
            if(getActivity() instanceof MarkerActivity) {
                return ((MarkerActivity) getActivity()).canWrite();
            }
        }
        return false;
    }

    /**
     * Hides the progress, then offers a retry dialog whose positive button runs retry and whose
     * negative button does nothing. Without a context only the progress is hidden.
     */
    private void showErrorWithRetry(int messageId, Runnable retry) {
        if(getActivity() instanceof MarkerActivity) {
            ((MarkerActivity) getActivity()).showProgress(false, R.string.loading);
        }
        if(getContext() == null) {
            return;
        }
        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getContext());
        alert.setTitle(R.string.warning);
        alert.setMessage(messageId);
        alert.setPositiveButton(R.string.framework_retry, (dialog, which) -> retry.run());
        alert.setNegativeButton(R.string.no, (dialog, id) -> {

        });
        alert.show();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Pairs with the restore in onCreateView; only roleId is kept, since the pin and setting
        // are read from the host again.
        outState.putString("roleId", roleId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the tag editor for one attachment. attTagList holds the attachment's tags shown
     * through tagAdapter, and tagList the setting's vocabulary for autocomplete. Save writes
     * tagAdapter's list to the Parse object and saves it; on success it saves the setting and
     * refreshes the item.
     */
    private void fileTags(AttachmentItem item) {
        if(getActivity() == null) {
            return;
        }

        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getActivity());
        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.file_tag, null);
        alert.setView(layoutView);

        alert.setTitle(R.string.tags);
        // Empty placeholder; the real handler is attached to the button after show(), which keeps
        // the dialog open until that handler dismisses it.
        alert.setPositiveButton(R.string.save, (dialog, id) -> {

        });
        alert.setNegativeButton(R.string.cancel, (dialog, id) -> {
            //Nothing to do
        });

        // Starts from the stored list; a null list becomes an empty one so the editor can add to
        // it.
        attTagList = item.parent.getList("Tags");
        if(attTagList == null) {
            attTagList = new ArrayList<>();
        }

        tagAdapter.setList(attTagList);

        tagList = currentSetting.getList("Tags");
        if(tagList == null) {
            tagList = new ArrayList<>();
        }
        propertiesDialog = alert.create();
        propertiesDialog.show();

        // getButton can return the button only after show(), which is why this wiring follows it.
        propertiesDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            if(propertiesDialog == null || tagAdapter == null) {
                return;
            }

            if(getActivity() == null) {
                return;
            }

            if(getActivity() != null) {
                if(getActivity() instanceof MarkerActivity) {
                    ((MarkerActivity) getActivity()).showProgress(true, R.string.loading);
                }
            }

            //Save the tags for the parse object
            List<String> tags = tagAdapter.getList();
            // Along with the tags, "Master" is added to Visibility if missing, so each save from
            // this dialog keeps the master in the list.
            item.parent.put("Tags", tags);
            item.parent.addUnique("Visibility", "Master");

            // Every vocabulary entry, including ones typed in this dialog, is added to the
            // setting; the setting itself is saved only once the attachment save succeeds.
            if(tagList != null && !tagList.isEmpty()) {
                for(String tagString : tagList) {
                    currentSetting.addUnique("Tags", tagString);
                }
            }

            ParseUtils parseUtils = ParseUtils.getInstance();

            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("currentSetting", currentSetting);
            // The map carries the setting and the item into the listener, which reads them back by
            // these keys.
            parameters.put("attachments", item);

            parseUtils.PinAndSave(getActivity(), item.parent, parameters, new ParseUtils.OnPinAndSaveListener() {
                @Override
                public void onSavedCorrectly(HashMap<String, Object> parameters, boolean isData) {
                    // Clearing the query resets the filter through the text listener; the setting
                    // is then saved with no listener of its own.
                    if (search != null) {
                        search.setQuery("", false);
                        search.setIconified(true);
                    }

                    ParseObject currentSetting = (ParseObject)parameters.get("currentSetting");
                    ParseUtils parseUtils = ParseUtils.getInstance();

                    if(currentSetting != null && getActivity() != null) {
                        parseUtils.PinAndSave(getActivity(), currentSetting, null, null, false);
                    }

                    AttachmentItem item = (AttachmentItem)parameters.get("attachments");
                    refreshAttachment(item);
                    if(getActivity() instanceof MarkerActivity) {
                        ((MarkerActivity) getActivity()).showProgress(false, R.string.loading);
                    }
                }

                @Override
                public void onSavedError(ParseException e, HashMap<String, Object> parameters, boolean isData) {
                    if(getActivity() != null) {
                        if(getActivity() instanceof MarkerActivity) {
                            ((MarkerActivity) getActivity()).showProgress(false, R.string.loading);
                        }
                    }
                }

                @Override
                public void onSavedConnectionError(HashMap<String, Object> parameters) {

                }
            }, false);

            // Dismissed right after the save starts; the result arrives later through the
            // listener.
            propertiesDialog.dismiss();
        });

        RecyclerView tagRecyclerView = layoutView.findViewById(R.id.tag_recycler);
        LinearLayoutManager tagLayoutManager = new LinearLayoutManager(getActivity());
        tagRecyclerView.setLayoutManager(tagLayoutManager);
        tagRecyclerView.setAdapter(tagAdapter);

        AppCompatAutoCompleteTextView tagEdit = layoutView.findViewById(R.id.tagEdit);
        // Suggestions come from the setting's vocabulary in tagList.
        autoTextAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, tagList);
        tagEdit.setAdapter(autoTextAdapter);

        // On Done, a typed tag goes into the vocabulary both as typed and with a leading "#", and
        // only the "#" form goes onto the attachment. Typing "dragon" adds "dragon" and "#dragon"
        // to the suggestions and tagList, and "#dragon" to attTagList. Empty input is consumed and
        // ignored.
        tagEdit.setOnEditorActionListener((TextView textView, int actionId, KeyEvent keyEvent) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                String tag = tagEdit.getText().toString();
                if(tag.isEmpty()) {
                    return true;
                }
                autoTextAdapter.add(tag);
                if(!tagList.contains(tag)) {
                    tagList.add(tag);
                }
                if(!tag.startsWith("#")) {
                    tag = "#" + tag;
                }
                autoTextAdapter.add(tag);
                if(!attTagList.contains(tag)) {
                    attTagList.add(tag);
                }
                tagAdapter.setList(attTagList);
                if(!tagList.contains(tag)) {
                    tagList.add(tag);
                }
                tagEdit.setText("");
                return true;
            }

            return false;
        });
    }

    /**
     * Public entry for a new item: adds it once to attachmentList, then reapplies the current
     * search text so it shows only if it matches the filter.
     */
    public void addAttachment(AttachmentItem item) {
        if(item == null) {
            return;
        }

        if(attachmentList == null) {
            attachmentList = new ArrayList<>();
        }

        if(!attachmentList.contains(item)) {
            attachmentList.add(item);
        }

        // Empty text shows all items when there is no search view.
        String textQuery = "";

        if(search != null) {
            textQuery = search.getQuery().toString();
        }

        //Check query string for filter!
        checkSearchQuery(textQuery);
    }

    /**
     * Opens the properties dialog, which edits both visibility and tags. It needs the shared
     * pin-setting and group maps; without them, or when the pin's setting entry is not found, no
     * dialog is shown.
     */
    private void fileProperties(AttachmentItem item) {
        if (getActivity() == null || RPGCampaignManagerApp.pinSettingList == null || RPGCampaignManagerApp.groupsList == null) {
            return;
        }

        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getActivity());
        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.file_properties, null);
        alert.setView(layoutView);

        alert.setTitle(R.string.fileProperties);
        alert.setPositiveButton(R.string.save, (dialog, id) -> {

        });
        alert.setNegativeButton(R.string.cancel, (dialog, id) -> {
            //Nothing to do
        });

        //First of all I need to retrieve how this pin is seen by players!
        List<GroupItem> groupList = new ArrayList<>();
        // The pin's PinSetting id picks its settings object, whose Visibility says which groups
        // can see the pin.
        ParseObject pinSetting = RPGCampaignManagerApp.pinSettingList.get(currentPin.getString("PinSetting"));
        if (pinSetting != null) {
            List<String> pinGroupList = pinSetting.getList("Visibility");

            // "Everyone" is added first and maps to the "Party" id.
            GroupItem item1 = new GroupItem();
            item1.groupName = getResources().getString(R.string.Everyone);
            item1.color = (int) Long.parseLong(getResources().getString(R.string.PartyColor), 16);
            item1.groupId = "Party";
            groupList.add(item1);

            for (ParseObject groups : RPGCampaignManagerApp.groupsList.values()) {
                // A group is offered when the pin's setting has no Visibility list, when it holds
                // "Party", or when it names the group. For a setting visible to ["g1"], only g1
                // follows Everyone.
                if (pinGroupList != null && !pinGroupList.contains("Party") && !pinGroupList.contains(groups.getObjectId())) {
                    continue;
                }
                GroupItem groupItem = new GroupItem();

                // Same hex parsing as the attachment colors, after removing "0x".
                String colorRes = groups.getString("Color");
                colorRes = colorRes.replace("0x", "");
                groupItem.color = (int) Long.parseLong(colorRes, 16);

                groupItem.groupName = groups.getString("Name");
                groupItem.groupId = groups.getObjectId();

                groupList.add(groupItem);
            }

            attTagList = item.parent.getList("Tags");
            if (attTagList == null) {
                attTagList = new ArrayList<>();
            }

            spinnerVisibilityCheckbox = new SpinnerVisibilityCheckbox(getContext(), R.layout.spinner_group_adapter_view, groupList);

            // Entries already in the attachment's Visibility start checked; "Master" has no entry
            // in groupList, so it never shows as a choice.
            List<String> attachmentsVisibility = item.parent.getList("Visibility");
            ArrayList<GroupItem> selectedItems = new ArrayList<>();

            for(GroupItem group : groupList) {
                if(attachmentsVisibility != null) {
                    if(attachmentsVisibility.contains(group.groupId)) {
                        selectedItems.add(group);
                    }
                }
            }

            spinnerVisibilityCheckbox.setSelected(selectedItems);

            tagAdapter.setList(attTagList);

            tagList = currentSetting.getList("Tags");
            if (tagList == null) {
                tagList = new ArrayList<>();
            }
            propertiesDialog = alert.create();
            propertiesDialog.show();

            propertiesDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (propertiesDialog == null || tagAdapter == null || spinnerVisibilityCheckbox == null) {
                    return;
                }

                if (getActivity() != null) {
                    if (getActivity() instanceof MarkerActivity) {
                        ((MarkerActivity) getActivity()).showProgress(true, R.string.loading);
                    }
                }

                List<GroupItem> selected = spinnerVisibilityCheckbox.getSelected();
                List<String> selectedVisibility = new ArrayList<>();
                //Get the list of strings that
                //Will be saved with the correct role!
                for(GroupItem group : selected) {
                    selectedVisibility.add(group.groupId);
                }

                // Visibility is replaced by the checked ids and "Master" is then appended if
                // absent: checking Everyone and g1 stores ["Party", "g1", "Master"], while
                // checking nothing stores ["Master"], which refreshAttachment treats as
                // Master-only.
                item.parent.put("Visibility", selectedVisibility);

                //Save the tags for the parse object
                List<String> tags = tagAdapter.getList();
                item.parent.put("Tags", tags);
                item.parent.addUnique("Visibility", "Master");

                if (tagList != null && !tagList.isEmpty()) {
                    for (String tagString : tagList) {
                        currentSetting.addUnique("Tags", tagString);
                    }
                }

                ParseUtils parseUtils = ParseUtils.getInstance();

                HashMap<String, Object> parameters = new HashMap<>();
                parameters.put("currentSetting", currentSetting);
                parameters.put("attachments", item);

                // Same save chain as the tags dialog: attachment first, then the setting and the
                // item refresh on success.
                parseUtils.PinAndSave(getActivity(), item.parent, parameters, new ParseUtils.OnPinAndSaveListener() {
                    @Override
                    public void onSavedCorrectly(HashMap<String, Object> parameters, boolean isData) {
                        if (search != null) {
                            search.setQuery("", false);
                            search.setIconified(true);
                        }

                        if(getActivity() != null) {
                            if(getActivity() instanceof MarkerActivity) {
                                ((MarkerActivity) getActivity()).showProgress(false, R.string.loading);
                            }
                        }

                        ParseObject currentSetting = (ParseObject) parameters.get("currentSetting");
                        ParseUtils parseUtils = ParseUtils.getInstance();

                        if (currentSetting != null && getActivity() != null) {
                            parseUtils.PinAndSave(getActivity(), currentSetting, null, null, false);
                        }

                        AttachmentItem item = (AttachmentItem) parameters.get("attachments");
                        refreshAttachment(item);
                    }

                    @Override
                    public void onSavedError(ParseException e, HashMap<String, Object> parameters, boolean isData) {
                        if (getActivity() != null) {
                            if (getActivity() instanceof MarkerActivity) {
                                ((MarkerActivity) getActivity()).showProgress(false, R.string.loading);
                            }
                        }
                    }

                    @Override
                    public void onSavedConnectionError(HashMap<String, Object> parameters) {

                    }
                }, false);

                propertiesDialog.dismiss();
            });
        }

        // This wiring runs after the pin-setting block; the spinner gets an adapter only when one
        // exists.
        Spinner accessSpinner = layoutView.findViewById(R.id.access_spinner);
        if (spinnerVisibilityCheckbox != null) {
            spinnerVisibilityCheckbox.setDropDownViewResource(R.layout.spinner_checkbox);
            accessSpinner.setAdapter(spinnerVisibilityCheckbox);
        }
        RecyclerView tagRecyclerView = layoutView.findViewById(R.id.tag_recycler);
        LinearLayoutManager tagLayoutManager = new LinearLayoutManager(getContext());
        tagRecyclerView.setLayoutManager(tagLayoutManager);
        tagRecyclerView.setAdapter(tagAdapter);

        AppCompatAutoCompleteTextView tagEdit = layoutView.findViewById(R.id.tagEdit);
        autoTextAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, tagList);
        tagEdit.setAdapter(autoTextAdapter);

        // Same tag entry rules as in fileTags.
        tagEdit.setOnEditorActionListener((TextView textView, int actionId, KeyEvent keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String tag = tagEdit.getText().toString();
                if (tag.isEmpty()) {
                    return true;
                }
                autoTextAdapter.add(tag);
                if (!tagList.contains(tag)) {
                    tagList.add(tag);
                }
                if (!tag.startsWith("#")) {
                    tag = "#" + tag;
                }
                autoTextAdapter.add(tag);
                if (!attTagList.contains(tag)) {
                    attTagList.add(tag);
                }
                tagAdapter.setList(attTagList);
                if (!tagList.contains(tag)) {
                    tagList.add(tag);
                }
                tagEdit.setText("");
                return true;
            }

            return false;
        });
    }
}
