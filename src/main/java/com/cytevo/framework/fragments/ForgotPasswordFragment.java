/*
 * Presents a bottom sheet where the user types an email address to request a password reset. When
 * Send is tapped the text must contain both "@" and "."; if so, it goes to the registered
 * OnFragmentDataExchange in a Bundle under the key "email" and the sheet closes, and otherwise an
 * error is shown on the field. When shown, the sheet is forced fully open. In wide landscape the
 * dialog is narrowed to 450dp.
 */
package com.cytevo.framework.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cytevo.framework.R;
import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.cytevo.framework.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ForgotPasswordFragment extends BottomSheetDialogFragment {
    private OnFragmentDataExchange listener;
    private EditText email;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before onCreateDialog builds the dialog, for the custom
        // bottom-sheet theme to apply.
        setStyle(STYLE_NORMAL,R.style.CustomBottomSheetDialog);
    }


    @Override
    public void onCancel(@NonNull DialogInterface dialog) {

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog)super.onCreateDialog(savedInstanceState);
        // The sheet's container is found only once the dialog is shown, and expanding it keeps the
        // form from opening at the partial peek height.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = (FrameLayout) d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return  dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration config = getActivity().getResources().getConfiguration();
        // Only landscape screens wider than 450dp are narrowed: at 800dp wide the dialog becomes
        // 450dp, while at 400dp it keeps its default width.
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE && config.screenWidthDp > 450){
            getDialog().getWindow().setLayout(Utils.getInstance().dpToPx(450),ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.framework_fragment_forgot_pass,container,false);
        view.findViewById(R.id.framework_close).setOnClickListener(view1 -> dismiss());
        view.findViewById(R.id.send).setOnClickListener(view1 -> {
            if(email.getText().toString().contains("@") && email.getText().toString().contains(".")){
                email.setError(null);
                if(listener != null){
                    Bundle params = new Bundle();
                    params.putString("email",email.getText().toString());
                    listener.onFragmentData(params);
                }
                // Dismissal happens even with no listener set, so a valid address closes the sheet
                // either way.
                dismiss();
            } else email.setError(getContext().getResources().getString(R.string.framework_email_not_valid));
        });
        // The click handler above reads this field only when tapped, and by then this assignment
        // has run.
        email = view.findViewById(R.id.framework_email);
        return view;
    }

    public void setOnFragmentDataExchange(OnFragmentDataExchange listener){
        this.listener = listener;
    }
}
