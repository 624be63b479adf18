/*
 * Bottom sheet that invites a member by email as either Party or Master. The invite button reads
 * the toggle group and the email field, validates the address, and on success hands a bundle with
 * "email" and "roleType" to the listener and closes the sheet; invalid input leaves the sheet open
 * with an error on the field.
 */
package com.cytevo.rpg.campaign.manager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.cytevo.rpg.campaign.manager.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Objects;

public class AddMemberBottomFragment extends BottomSheetDialogFragment {

    private MaterialButtonToggleGroup toggleGroup;
    private EditText email;
    private OnFragmentDataExchange listener;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialog);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Pan mode moves the window so the focused email field stays visible above the soft
        // keyboard.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_member_bottom_sheet, container, false);

        view.findViewById(R.id.framework_close).setOnClickListener((v) -> {
            dismiss();
        });

        email = view.findViewById(R.id.email);
        toggleGroup = view.findViewById(R.id.toggleButton);
        // Party is preselected, so an untouched toggle group yields the "Party" role.
        toggleGroup.check(R.id.party);
        view.findViewById(R.id.invite).setOnClickListener((v) -> addMember());

        return view;
    }

    private void addMember() {
        if (toggleGroup == null || email == null || getContext() == null) return;
        // Any checked id other than the party button, including no selection at all, maps to
        // "Master".
        String role = toggleGroup.getCheckedButtonId() == R.id.party ? "Party" : "Master";

        String emailstr = email.getText().toString();

        if (validate(email)) {
            Bundle bundle = new Bundle();
            bundle.putString("email", emailstr);
            bundle.putString("roleType", role);
            listener.onFragmentData(bundle);
            dismiss();
        }
    }

    public void setOnFragmentDataExchange(OnFragmentDataExchange listener) {
        this.listener = listener;
    }

    public boolean validate(EditText email) {
        boolean valid = true;

        String emailInput = email.getText().toString();
        // Only checks that both "@" and "." occur anywhere: "a@b" fails, while "a.b@c" passes.
        if (!emailInput.contains("@") || !emailInput.contains(".")) {
            email.setError(getResources().getString(R.string.framework_email_not_valid));
            valid = false;
        } else {
            // Clearing the error removes a message left by an earlier failed attempt.
            email.setError(null);
        }

        return valid;
    }
}
