/*
 * Bottom sheet that creates a Group in a setting, or edits an existing one, from a name, a color
 * and a checked list of players. The setting id, modify flag, group and player list come from
 * saved state or arguments and are saved again on recreation. The create button validates the
 * name, writes the fields onto a new ParseObject or the group's existing one, and pins and saves
 * it. It then pushes a notice to members who were not in the group before, hands the saved group
 * to the listener and closes. Save failures offer a retry that repeats the whole build.
 */
package com.cytevo.rpg.campaign.manager.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.fragments.ColorSelectorView;
import com.cytevo.framework.listeners.OnColorViewListener;
import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp;
import com.cytevo.rpg.campaign.manager.adapters.PlayerCheckAdapter;
import com.cytevo.rpg.campaign.manager.items.GroupItem;
import com.cytevo.rpg.campaign.manager.items.PlayerItem;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class CreateGroupBottomSheet extends BottomSheetDialogFragment {

    private OnFragmentDataExchange listener;
    /**
     * Players shown as checkable rows; they are passed in, not loaded here.
     */
    private ArrayList<PlayerItem> onlyPlayer;
    private View mainLayout;
    private EditText roleName;
    private ColorSelectorView colorView;
    /**
     * Color string written to the group. It comes from the color view or, when modifying, from the
     * existing group.
     */
    private String colorStr;
    private AzaProgressBar progressDialog;
    private PlayerCheckAdapter playerCheckAdapter;
    private String settingId;
    private GroupItem groupItem;
    /**
     * True when editing groupItem instead of creating a new group.
     */
    private boolean modify;

    public CreateGroupBottomSheet() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialog);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Depends on onCreateView having set mainLayout. Its parent is the sheet container, and
        // forcing STATE_EXPANDED shows the whole form at once.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) mainLayout.getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        Dialog dialog = Objects.requireNonNull(getDialog());
        Window w = dialog.getWindow();
        // Pans the window so the focused field stays visible above the keyboard.
        Objects.requireNonNull(w).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated through the child fragment manager, so that the layout's <fragment> tags are found below.
        mainLayout = getLayoutInflater(savedInstanceState).cloneInContext(inflater.getContext()).inflate(R.layout.fragment_create_group_bottom_sheet, container, false);

        // Saved state wins over arguments. With neither, modify stays false and the other three
        // stay null.
        if (savedInstanceState != null) {
            settingId = savedInstanceState.getString("settingId", null);
            modify = savedInstanceState.getBoolean("modify", false);
            groupItem = savedInstanceState.getParcelable("group");
            onlyPlayer = savedInstanceState.getParcelableArrayList("onlyPlayer");
        } else if (getArguments() != null) {
            settingId = getArguments().getString("settingId");
            modify = getArguments().getBoolean("modify");
            groupItem = getArguments().getParcelable("group");
            onlyPlayer = getArguments().getParcelableArrayList("onlyPlayer");
        }
        View close = mainLayout.findViewById(R.id.framework_close);
        close.setOnClickListener(v -> dismiss());

        // The color picker is a child fragment found by id; if it is missing, a new group keeps a
        // null colorStr.
        colorView = (ColorSelectorView) getChildFragmentManager().findFragmentById(R.id.colorView);
        if (colorView != null) {
            colorView.setListener(new OnColorViewListener() {
                @Override
                public void onColorViewReady() {
                    if (modify && groupItem != null && colorView != null) {
                        colorView.setSelectedColor(groupItem.color);
                    } else {
                        if (colorView != null) {
                            colorView.setSelectedColor(0);
                            colorStr = colorView.getSelectedColor(0);
                        }
                    }
                }

                @Override
                public void onColorSelected(int i, String colorStr) {
                    // Qualified to reach the field, since the parameter has the same name.
                    CreateGroupBottomSheet.this.colorStr = colorStr;
                }
            });
        }

        playerCheckAdapter = new PlayerCheckAdapter();
        playerCheckAdapter.setList(onlyPlayer);
        RecyclerView recyclerView = mainLayout.findViewById(R.id.member_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(playerCheckAdapter);
        recyclerView.setNestedScrollingEnabled(true);

        roleName = mainLayout.findViewById(R.id.rolename);
        TextView textView = mainLayout.findViewById(R.id.create);
        textView.setOnClickListener(view -> addNewGroupParse());
        if (modify && groupItem != null) {
            // Keeps the existing color string unless the user picks another.
            colorStr = groupItem.colorStr;
            TextView title = mainLayout.findViewById(R.id.title);
            title.setText(R.string.modify_group);
            roleName.setText(groupItem.groupName);
            textView.setText(R.string.modify);

            playerCheckAdapter.setGroupId(groupItem.groupId);
        }

        return mainLayout;
    }

    /**
     * Builds and saves the group from the form. It also runs again on retry, rereading the name,
     * color and checked players.
     */
    private void addNewGroupParse() {
        if (roleName != null && getContext() != null) {
            String rolename = roleName.getText().toString();
            // An empty name only shows an error on the field; nothing is saved.
            if (rolename.isEmpty()) {
                roleName.setError(getResources().getString(R.string.group_name_is_empty));
                return;
            }
            roleName.setError(null);
            ParseObject createObj;
            if (modify && groupItem != null) {
                // Editing changes the group's existing ParseObject in place, so the save updates
                // that object instead of creating another.
                createObj = groupItem.parent;
            } else {
                createObj = new ParseObject("Group");
            }

            createObj.put("Color", colorStr);
            createObj.put("Name", rolename);
            createObj.put("Setting", settingId);
            // Owner is set to the current user on every save, including edits.
            createObj.put("Owner", ParseUser.getCurrentUser().getObjectId());

            List<String> selectedIds = new ArrayList<>();
            for(PlayerItem item : playerCheckAdapter.getSelected()) {
                selectedIds.add(item.userId);
            }
            // Only newly added members get notified
            List<String> push_list = new ArrayList<>();
            // Compares against the Members stored before this save. With Members [a, b] and
            // checked [b, c], push_list is ["user_c"] and Members becomes [b, c]. A missing or
            // null Members list counts as empty, so on a new group every checked player is
            // notified.
            if (!selectedIds.isEmpty()) {
                List<String> currentList = new ArrayList<>();
                if (createObj.has("Members")) {
                    currentList = createObj.getList("Members");
                }
                if (currentList == null) {
                    currentList = new ArrayList<>();
                }
                for (String selectedId : selectedIds) {
                    if (!currentList.contains(selectedId)) {
                        push_list.add("user_".concat(selectedId));
                    }
                }
            }
            // Replaces the whole list, so unchecked players are removed. With nothing checked,
            // Members becomes empty and no pushes go out.
            createObj.put("Members", selectedIds);

            progressDialog = AzaProgressBar.createProgressBar(getContext(), getResources().getString(R.string.loading));
            progressDialog.show();
            HashMap<String, Object> saveParams = new HashMap<>();
            // Group and push_list travel in the params map and are read back in the success
            // callback.
            saveParams.put("Group", createObj);
            saveParams.put("push_list", push_list);
            ParseUtils.getInstance().PinAndSave(getContext(), createObj, saveParams, new ParseUtils.OnPinAndSaveListener() {
                @Override
                public void onSavedCorrectly(HashMap<String, Object> params, boolean fromLocalDatastore) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ParseObject group = (ParseObject) params.get("Group");
                    // Pushes go only to the newly added ids, with **VAR** in the message replaced
                    // by the group name. The saved group is then returned to the listener under
                    // "group", and the sheet closes.
                    if (params.containsKey("push_list")) {
                        ArrayList<String> push = (ArrayList<String>) params.get("push_list");
                        if (!push.isEmpty()) {
                            RPGCampaignManagerApp.sendPush(push, getResources().getString(R.string.added_to_a_group), getResources().getString(R.string.added_to_a_group_msg).replace("**VAR**", group.getString("Name")),
                                    1, group.getObjectId(), settingId);
                        }
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("group", group);
                    listener.onFragmentData(bundle);
                    dismiss();
                }

                @Override
                public void onSavedError(ParseException e, HashMap<String, Object> params, boolean fromLocalDatastore) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                    // The sheet may already be detached when the save fails; without a context no
                    // dialog is shown.
                    if (getContext() == null) {
                        return;
                    }
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.framework_something_retry);
                    // Retry reruns the full build using whatever the form holds at that moment.
                    builder.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> {
                        addNewGroupParse();
                    });
                    builder.setNegativeButton(R.string.no, (dialogInterface, i) -> {
                    });
                    builder.show();
                }

                @Override
                public void onSavedConnectionError(HashMap<String, Object> params) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // A connection failure gets the same retry dialog as a save error, but without
                    // logging the exception.
                    if (getContext() == null) {
                        return;
                    }
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.framework_something_retry);
                    builder.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> {
                        addNewGroupParse();
                    });
                    builder.setNegativeButton(R.string.no, (dialogInterface, i) -> {
                    });
                    builder.show();
                }
            }, true);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("settingId", settingId);
        outState.putBoolean("modify", modify);
        outState.putParcelable("group", groupItem);
        outState.putParcelableArrayList("onlyPlayer", onlyPlayer);
        super.onSaveInstanceState(outState);
    }

    public void setOnFragmentDataExchange(OnFragmentDataExchange listener) {
        this.listener = listener;
    }
}
