package com.cytevo.rpg.campaign.manager.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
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
import com.cytevo.rpg.campaign.manager.adapters.WriteReadCheckAdapter;
import com.cytevo.rpg.campaign.manager.items.GroupItem;
import com.cytevo.rpg.campaign.manager.items.MarkerItem;
import com.cytevo.rpg.campaign.manager.listeners.OnMarkerViewListener;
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

/**
 * Bottom sheet that creates a "PinSetting" Parse object or, when "modify" is set, updates the
 * object passed as "oldObj" with the form values. On success it reports "success" and, when
 * modifying, the object id as "modified".
 */
public class CreatePinSettingBottomSheet extends BottomSheetDialogFragment {
    private View mainLayout;
    private OnFragmentDataExchange listener;
    private String settingId, colorStr;
    private AzaProgressBar progressDialog;
    private boolean modify;
    private ArrayList<GroupItem> groups = new ArrayList<>();
    private ColorSelectorView colorView;
    private MarkerViewFragment markerView;
    private MarkerItem markerType;
    private WriteReadCheckAdapter writeReadCheckAdapter;
    private CheckBox isSubMap;
    private EditText markerName;
    private int oldMarkerColor;
    private MarkerItem oldMarkerType;
    private String oldMarkerName;
    private boolean oldSubMap;
    private ArrayList<GroupItem> oldWrite = new ArrayList<>();
    private ArrayList<GroupItem> oldRead = new ArrayList<>();
    private ParseObject oldObj;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // mainLayout is assigned in onCreateView, which runs before onStart. Its parent is the
        // sheet container, and expanding it shows the whole form instead of the peek height.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) mainLayout.getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        // Pan mode moves the window over the keyboard so the name field stays visible without
        // resizing the sheet.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog's inflater would add the form's <fragment>s to the activity; this one adds
        // them to the child fragment manager, where they are looked up below.
        final View rootView = getLayoutInflater(savedInstanceState).cloneInContext(inflater.getContext()).inflate(R.layout.fragment_create_pin_setting_bottom_sheet, container, false);
        mainLayout = rootView;

        // Saved state takes precedence over the arguments. Both use the same keys, so edits made
        // before recreation survive it. A missing list key yields null here, replacing the empty
        // list the field starts with.
        if (savedInstanceState != null) {
            settingId = savedInstanceState.getString("settingId",null);
            modify = savedInstanceState.getBoolean("modify",false);
            groups = savedInstanceState.getParcelableArrayList("groups");

            oldMarkerColor = savedInstanceState.getInt("oldMarkerColor");
            oldMarkerType = savedInstanceState.getParcelable("oldMarkerType");
            oldMarkerName = savedInstanceState.getString("oldMarkerName", null);
            oldSubMap = savedInstanceState.getBoolean("oldSubMap", false);
            oldWrite = savedInstanceState.getParcelableArrayList("oldWrite");
            oldRead = savedInstanceState.getParcelableArrayList("oldRead");
            oldObj = savedInstanceState.getParcelable("oldObj");
        } else if (getArguments() != null) {
            settingId = getArguments().getString("settingId");
            modify = getArguments().getBoolean("modify");
            groups = getArguments().getParcelableArrayList("groups");

            oldMarkerColor = getArguments().getInt("oldMarkerColor");
            oldMarkerType = getArguments().getParcelable("oldMarkerType");
            oldMarkerName = getArguments().getString("oldMarkerName");
            oldSubMap = getArguments().getBoolean("oldSubMap");
            oldWrite = getArguments().getParcelableArrayList("oldWrite");
            oldRead = getArguments().getParcelableArrayList("oldRead");
            oldObj = getArguments().getParcelable("oldObj");
        }

        writeReadCheckAdapter = new WriteReadCheckAdapter();
        // The group list must be set before the modify branch below applies the read and write
        // selections.
        writeReadCheckAdapter.setList(groups);

        rootView.findViewById(R.id.framework_close).setOnClickListener(v -> dismiss());

        colorView = (ColorSelectorView) getChildFragmentManager().findFragmentById(R.id.colorView);
        if (colorView != null) {
            colorView.setListener(new OnColorViewListener() {
                @Override
                public void onColorViewReady() {
                    // colorStr is filled here so a save works without an explicit pick. createPin
                    // returns silently while it is still null.
                    if (modify && colorView != null) {
                        colorView.setSelectedColor(oldMarkerColor);
                        colorStr = colorView.getSelectedColor();
                    } else if (colorView != null) {
                        colorView.setSelectedColor(Color.TRANSPARENT);
                        colorStr = colorView.getSelectedColor(Color.TRANSPARENT);
                    }
                }

                @Override
                public void onColorSelected(int color, String colorStr) {
                    // Qualified because the parameter shadows the field.
                    CreatePinSettingBottomSheet.this.colorStr = colorStr;
                    if (markerView != null) {
                        markerView.setMarkerColor(color);
                    }
                }
            });
        }

        markerView = (MarkerViewFragment) getChildFragmentManager().findFragmentById(R.id.markerView);
        if (markerView != null) {
            markerView.setListener(new OnMarkerViewListener() {
                @Override
                public void onMarkerViewReady() {
                    // Modify mode falls through to the default branch when no old marker type was
                    // supplied.
                    if (modify && markerView != null && oldMarkerType != null) {
                        markerView.setMarkerColor(oldMarkerColor);
                        markerView.setSelectedMarker(oldMarkerType);
                        markerType = oldMarkerType;
                    } else if (markerView != null) {
                        // Opaque ARGB default tint (alpha FF) for a new pin. Its colorStr still
                        // comes from the transparent selection above.
                        markerView.setMarkerColor(0xFF004D40);
                        markerView.setSelectedMarker(null);
                        // The marker at position 0 becomes the type, so a new pin can be saved
                        // without touching the marker list.
                        markerType = markerView.getSelectedMarker(0);
                    }
                }
                @Override
                public void onMarkerSelected(MarkerItem markerItem) {
                    CreatePinSettingBottomSheet.this.markerType = markerItem;
                }
            });
        }

        RecyclerView groupRecycler = rootView.findViewById(R.id.member_recycler);
        groupRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        groupRecycler.setAdapter(writeReadCheckAdapter);
        groupRecycler.setNestedScrollingEnabled(true);

        isSubMap = rootView.findViewById(R.id.isSubMap);
        markerName = rootView.findViewById(R.id.marker_name);
        TextView createPin = rootView.findViewById(R.id.create);

        createPin.setOnClickListener(v -> createPin());

        // The sub-map box is hidden in modify mode. Its checked state still carries oldSubMap, so
        // the saved IsMap value is the old one.
        if(modify) {
            TextView title = rootView.findViewById(R.id.title);
            title.setText(R.string.modify_pin_setting);

            markerName.setText(oldMarkerName);
            createPin.setText(R.string.modify);

            writeReadCheckAdapter.setReadSelected(oldRead);
            writeReadCheckAdapter.setWriteSelected(oldWrite);


            isSubMap.setChecked(oldSubMap);
            isSubMap.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Returns with no feedback when the activity is gone or when the color and marker views have
     * not yet reported ready.
     */
    private void createPin() {
        if (getActivity() == null ||
                markerName == null ||
                markerType == null ||
                colorStr == null) {
            return;
        }

        String pinName = markerName.getText().toString();
        // Only an empty name is rejected; a name of spaces passes.
        if (pinName.isEmpty()) {
            markerName.setError(getResources().getString(R.string.pinname_is_empty));
            return;
        }

        markerName.setError(null);

        List<String> visibilityList = new ArrayList<>();
        List<String> writePermissionList = new ArrayList<>();
        for (GroupItem item : writeReadCheckAdapter.getReadSelected()) {
            visibilityList.add(item.groupId);
        }
        for (GroupItem item : writeReadCheckAdapter.getWriteSelected()) {
            writePermissionList.add(item.groupId);
        }

        progressDialog = AzaProgressBar.createProgressBar(getActivity(),getResources().getString(R.string.loading));
        progressDialog.show();

        ParseObject po;

        // Reusing oldObj makes the save update the existing row instead of inserting a new one.
        if (modify) {
            po = oldObj;
        } else {
            po = new ParseObject("PinSetting");
        }
        po.put("Name",pinName);
        po.put("Color",colorStr);
        po.put("ImageType",markerType.marker);
        po.put("IsMap",isSubMap.isChecked());
        po.put("Setting",settingId);
        po.put("FontName",markerType.font);
        // The rights are replaced, so a group that is unticked loses them.
        po.put("Visibility",visibilityList);
        po.put("WritePermission",writePermissionList);
        po.put("Owner", ParseUser.getCurrentUser().getObjectId());

        HashMap<String,Object> map = new HashMap<>();
        // This key is how onSavedCorrectly reads the saved object back.
        map.put("pinSetting",po);

        ParseUtils.getInstance().PinAndSave(getActivity(), po, map, new ParseUtils.OnPinAndSaveListener() {
            @Override
            public void onSavedCorrectly(HashMap<String, Object> savedMap, boolean changed) {
                if (progressDialog != null) {progressDialog.dismiss();}
                ParseObject savedObj = (ParseObject) savedMap.get("pinSetting");

                // The shared cache is only updated once it exists. Keying by objectId makes a
                // modify replace the cached entry.
                if (RPGCampaignManagerApp.pinSettingList != null) {
                    RPGCampaignManagerApp.pinSettingList.put(savedObj.getObjectId(),savedObj);
                }

                Bundle bundle = new Bundle();
                bundle.putBoolean("success",true);
                if (modify) {
                    bundle.putString("modified",savedObj.getObjectId());
                }
                // The listener has no null check, so setOnFragmentDataExchange must be called
                // before a save completes.
                listener.onFragmentData(bundle);
                dismiss();
            }

            @Override
            public void onSavedError(ParseException e, HashMap<String, Object> savedMap, boolean changed) {
                if (progressDialog != null) {progressDialog.dismiss();}
                // When the fragment is detached, the alert cannot be built, so nothing is shown.
                if (getActivity() == null) {
                    return;
                }
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getActivity());
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.framework_something_retry);
                dialog.setPositiveButton(R.string.framework_retry, (dialog1, which) -> createPin());
                dialog.setNegativeButton(R.string.no, (dialog1, which) -> {});
                dialog.show();
            }

            @Override
            public void onSavedConnectionError(HashMap<String, Object> savedMap) {
                if (progressDialog != null) {progressDialog.dismiss();}
                if (getActivity() == null) {
                    return;
                }
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getActivity());
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.framework_something_retry);
                dialog.setPositiveButton(R.string.framework_retry, (dialog1, which) -> createPin());
                dialog.setNegativeButton(R.string.no, (dialog1, which) -> {});
                dialog.show();
            }
        },true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keys must match those read back in onCreateView.
        outState.putString("settingId", settingId);
        outState.putBoolean("modify", modify);
        outState.putParcelableArrayList("groups", groups);

        outState.putInt("oldMarkerColor", oldMarkerColor);
        outState.putParcelable("oldMarkerType", oldMarkerType);
        outState.putString("oldMarkerName", oldMarkerName);
        outState.putBoolean("oldSubMap", oldSubMap);
        outState.putParcelableArrayList("oldWrite", oldWrite);
        outState.putParcelableArrayList("oldRead", oldRead);
        outState.putParcelable("oldObj", oldObj);
        super.onSaveInstanceState(outState);
    }

    public void setOnFragmentDataExchange(OnFragmentDataExchange listener) {
        this.listener = listener;
    }
}
