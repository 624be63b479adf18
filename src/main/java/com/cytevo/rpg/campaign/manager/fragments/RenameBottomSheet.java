/*
 * Bottom sheet for editing a name. Both the rename button and the keyboard's Done action send the
 * text to the OnFragmentDataExchange listener in a Bundle under "rename" and then dismiss.
 * validate controls whether the button is enabled and the field's error. Empty text shows an
 * error, and text equal to the original name is rejected without one. The original name can be set
 * before or after the view exists, and the sheet opens fully expanded.
 */
package com.cytevo.rpg.campaign.manager.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.cytevo.rpg.campaign.manager.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class RenameBottomSheet extends BottomSheetDialogFragment {
    private View mainLayout;
    private TextView rename;
    private EditText replace_edit;
    private OnFragmentDataExchange listener;
    /**
     * Null until setOriginalName is called; validate compares the typed text against it.
     */
    private String originalName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The parent of the inflated layout is the sheet container; it is forced to expanded so
        // the whole form shows at once. onStart runs after onCreateView, so mainLayout is already
        // set.
        BottomSheetBehavior.from((View) mainLayout.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_replace_tool, container, false);
        mainLayout = view;
        view.findViewById(R.id.framework_close).setOnClickListener(v -> dismiss());

        replace_edit = view.findViewById(R.id.replace_edit);
        replace_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The null check matters because the watcher is attached before the setText call
                // below, which fires this callback while rename is still unassigned.
                if (rename != null) {
                    rename.setEnabled(validate(editable.toString()));
                }
            }
        });

        // Done only submits when a listener exists and the text is valid. Returning false lets the
        // editor's default Done handling run as well.
        replace_edit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && listener != null
                    && validate(replace_edit.getText().toString())) {
                Bundle bundle = new Bundle();
                bundle.putString("rename", replace_edit.getText().toString());
                listener.onFragmentData(bundle);
                dismiss();
            }
            return false;
        });

        if (originalName != null) {
            replace_edit.setText(originalName);
        }

        rename = view.findViewById(R.id.rename);
        // The button starts disabled and is only enabled by an edit that passes validate, so an
        // unchanged prefilled name cannot be sent.
        rename.setEnabled(false);
        // The click does not validate again; it relies on the enabled state that the watcher
        // maintains.
        rename.setOnClickListener(v -> {
            if (listener != null) {
                Bundle bundle = new Bundle();
                bundle.putString("rename", replace_edit.getText().toString());
                listener.onFragmentData(bundle);
                dismiss();
            }
        });

        return view;
    }

    /**
     * Before the view exists the value is only stored and applied in onCreateView. Afterwards the
     * field is set directly, which fires the watcher and disables the button because the text now
     * equals the original.
     */
    public void setOriginalName(String originalName) {
        this.originalName = originalName;
        if (replace_edit != null) {
            replace_edit.setText(originalName);
        }
    }

    /**
     * Returns false when there is no field yet. For example, "" sets the missing-name error, and
     * "Map" with originalName "Map" clears the error but fails. "Map 2" passes, as does a null
     * name.
     */
    private boolean validate(String name) {
        if (replace_edit == null) return false;
        if (name != null && name.isEmpty()) {
            replace_edit.setError(getResources().getString(R.string.setting_name_missing));
            return false;
        } else if (name != null && name.equals(originalName)) {
            replace_edit.setError(null);
            return false;
        }

        replace_edit.setError(null);
        return true;
    }

    /**
     * Without a listener both the button and Done leave the sheet open and do nothing.
     */
    public void setOnFragmentDataExchange(OnFragmentDataExchange listener) {
        this.listener = listener;
    }
}
