/*
 * Bottom-sheet dialog that shows one of three child link pickers in a shared container, chosen by
 * tab, and passes the chosen link back to a caller. The caller gives ids through setIds and a
 * listener through setOnFragmentDataExchange. The sheet copies those ids into each child's
 * arguments and registers itself as every child's listener. Children report through
 * onFragmentData: the latest bundle is kept, and its "valid" flag enables the create button, which
 * forwards that bundle under "data". Every dismissal also sends the caller a bundle with
 * "onDismiss" set to true.
 */
package com.cytevo.rpg.campaign.manager.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.cytevo.rpg.campaign.manager.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;

public class LinkableBottomSheetFragment extends BottomSheetDialogFragment implements OnFragmentDataExchange {
    private String settingId;
    private String roleId;
    private String rootMap;
    private TextView create;
    private OnFragmentDataExchange listener;
    private View mainLayout;
    private TabLayout tabLayout;
    private MarkerLinkFragment marker;
    private BoardLinkFragment board;
    private LinkFragment link;
    private Bundle data;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so mainLayout is set here; its parent is the sheet
        // container, and expanding it opens the dialog at full height instead of its collapsed
        // height.
        BottomSheetBehavior.from((View) mainLayout.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * The ids are only read when bundles are built in onCreateView and on tab selection, so they
     * must be set before the view is created for the first child to see them.
     */
    public void setIds(String settingId, String roleId, String rootMap) {
        this.settingId = settingId;
        this.roleId = roleId;
        this.rootMap = rootMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_linkable_tool, container, false);
        mainLayout = v;
        v.findViewById(R.id.framework_close).setOnClickListener(closeView -> dismiss());
        tabLayout = v.findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Bundle bundle = new Bundle();
                bundle.putString("settingId", settingId);
                bundle.putString("roleId", roleId);
                bundle.putString("rootMap", rootMap);

                // The tag follows the tab index, e.g. position 2 gives "LinkChild_2"; the initial
                // child below uses the same scheme with "LinkChild_0".
                String TAG = "LinkChild_" + tabLayout.getSelectedTabPosition();
                FragmentManager childFragmentManager = getChildFragmentManager();
                // Position 1 maps to the marker picker and 2 to the board picker; any other
                // position, including 0, falls to the plain link picker. Each child is created
                // once and cached in its field, so returning to a tab reuses the same instance
                // with fresh arguments.
                switch (tabLayout.getSelectedTabPosition()) {
                    case 1:
                        if (marker == null) marker = new MarkerLinkFragment();
                        marker.setArguments(bundle);
                        marker.setOnFragmentDataExchange(LinkableBottomSheetFragment.this);
                        childFragmentManager.beginTransaction().replace(R.id.frag_container, marker, TAG).commit();
                        break;
                    case 2:
                        if (board == null) board = new BoardLinkFragment();
                        board.setOnFragmentDataExchange(LinkableBottomSheetFragment.this);
                        board.setArguments(bundle);
                        childFragmentManager.beginTransaction().replace(R.id.frag_container, board, TAG).commit();
                        break;
                    default:
                        if (link == null) link = new LinkFragment();
                        link.setOnFragmentDataExchange(LinkableBottomSheetFragment.this);
                        link.setArguments(bundle);
                        childFragmentManager.beginTransaction().replace(R.id.frag_container, link, TAG).commit();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The first child shown gets only settingId, while children shown after a tab change also
        // get roleId and rootMap.
        Bundle bundle = new Bundle();
        bundle.putString("settingId", settingId);

        FragmentManager childFragmentManager = getChildFragmentManager();
        if (link == null) link = new LinkFragment();
        link.setOnFragmentDataExchange(this);
        link.setArguments(bundle);
        childFragmentManager.beginTransaction().replace(R.id.frag_container, link, "LinkChild_0").commit();

        create = v.findViewById(R.id.create);
        // Stays disabled until a child reports a bundle whose "valid" is true.
        create.setEnabled(false);
        // With no listener the click does nothing and the sheet stays open; otherwise the caller
        // gets the last child bundle, nested under "data" when one exists.
        create.setOnClickListener(createView -> {
            if (listener != null) {
                Bundle bun = new Bundle();
                if (data != null)
                    bun.putBundle("data", data);
                listener.onFragmentData(bun);
                dismiss();
            }
        });
        return v;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // This also fires after create calls dismiss(), so a create sends the caller two bundles:
        // first the data bundle, then the "onDismiss" one.
        if (listener != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("onDismiss", true);
            listener.onFragmentData(bundle);
            dismiss();
        }
    }

    @Override
    public void onFragmentData(Bundle data) {
        if (create != null) {
            // Bundle.getBoolean returns false when "valid" is absent, so a report without that key
            // disables create; the null check covers reports that arrive before the button is
            // bound.
            create.setEnabled(data.getBoolean("valid"));
        }
        this.data = data;
    }

    public void setOnFragmentDataExchange(OnFragmentDataExchange listener) {
        this.listener = listener;
    }
}
