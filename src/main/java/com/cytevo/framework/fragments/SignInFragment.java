/*
 * Bottom-sheet registration form that collects email, password, password confirmation and name,
 * checks them locally and passes the accepted values to an OnFragmentDataExchange listener before
 * closing. On show the sheet opens fully expanded, and on wide landscape screens its width is
 * capped. Submission comes from the register button or the Done key on the name field; both call
 * signIn, which runs validateSignup first. Each field has a wasError flag shared by validation and
 * that field's TextWatcher, so an error set by validation is cleared on the next edit of that
 * field.
 */
package com.cytevo.framework.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.cytevo.framework.R;
import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.cytevo.framework.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SignInFragment extends BottomSheetDialogFragment {

    private EditText email;
    private EditText password;
    private EditText password_confirm;
    private EditText name;
    private OnFragmentDataExchange listener;
    /**
     * Each wasError flag is set only by validateSignup when it shows an error on its field, and is
     * reset by that field's TextWatcher once the error has been cleared.
     */
    private boolean wasErrorE = false;
    private boolean wasErrorN = false;
    private boolean wasErrorP = false;
    private boolean wasErrorC = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet state can only be changed once the dialog is shown and its design_bottom_sheet
        // container exists, so expansion is done here; otherwise the form would open in the
        // collapsed peek state and could hide the lower fields.
        dialog.setOnShowListener(dialog1 -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog1;
            FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration configuration = getActivity().getResources().getConfiguration();
        // Applies only when the screen is landscape and wider than 450dp; the dialog is then
        // narrowed to 450dp, converted to pixels by Utils, and keeps full height. In portrait, or
        // on narrower screens, the default sheet width stays.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                configuration.screenWidthDp>450) {
            getDialog().getWindow().setLayout(Utils.getInstance().dpToPx(450), ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.framework_fragment_signin, parent, false);
        view.findViewById(R.id.framework_close).setOnClickListener(v -> {
            dismiss();
        });
        email=view.findViewById(R.id.framework_email);
        password=view.findViewById(R.id.framework_password);
        password_confirm=view.findViewById(R.id.framework_confirm_password);
        name=view.findViewById(R.id.framework_insert_name);

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Clears the error only on the first edit after a failed validation; with the flag
                // reset, later keystrokes do nothing until validation fails again.
                if (wasErrorP) {
                    password.setError(null);
                    wasErrorP = false;
                }
            }
        });
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if (wasErrorE) {
                    email.setError(null);
                    wasErrorE = false;
                }
            }
        });
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if (wasErrorN) {
                    name.setError(null);
                    wasErrorN = false;
                }
            }
        });
        password_confirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if (wasErrorC) {
                    password_confirm.setError(null);
                    wasErrorC = false;
                }
            }
        });

        // Only IME_ACTION_DONE submits and returns true; any other action returns false and is
        // left to the default editor handling.
        name.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                signIn();
                handled = true;
            }
            return handled;
        });

        view.findViewById(R.id.framework_register).setOnClickListener(v -> signIn());
        return view;
    }

    public void setOnFragmentDataExchange(OnFragmentDataExchange listener) {
        this.listener = listener;
    }



    /**
     * Sends the "email", "pass" and "name" values, without the confirmation field, only when
     * validation passes. The sheet is dismissed even if no listener was set, so the entered data
     * is then dropped.
     */
    private void signIn() {
        if (!validateSignup()) {
            return;
        }

        if (listener!=null) {
            Bundle d = new Bundle();
            d.putString("email",email.getText().toString());
            d.putString("pass",password.getText().toString());
            d.putString("name",name.getText().toString());
            listener.onFragmentData(d);
        }
        dismiss();
    }

    private boolean validateSignup() {
        // Runs every check rather than stopping at the first failure, so all invalid fields show
        // their errors at once; any failure leaves valid false.
        boolean valid = true;

        String pass = password.getText().toString();
        String pass_confirm = password_confirm.getText().toString();

        // Only requires an "@" and a "." anywhere in the text, in any order: "a.b@c" passes, while
        // "ab@c" fails.
        if (email.getText().toString().contains("@") && email.getText().toString().contains(".")) {
            valid = true;
            email.setError(null);
        } else {
            wasErrorE = true;
            valid = false;
            email.setError(getResources().getString(R.string.framework_email_not_valid));
        }

        // Passwords under 4 characters fail, so "abc" is rejected and "abcd" accepted.
        if (pass.isEmpty() || pass.length() < 4) {
            wasErrorP = true;
            valid = false;
            password.setError(getResources().getString(R.string.framework_pass_invalid));
        } else {
            password.setError(null);
        }

        // The confirmation must equal the password exactly, case included.
        if (!pass_confirm.equals(pass)){
            wasErrorC = true;
            valid = false;
            password_confirm.setError(getResources().getString(R.string.framework_pass_not_match));
        }else {
            password_confirm.setError(null);
        }

        // The name is trimmed before its length is checked, so "  ab " counts as 2 characters and
        // fails, while "Ann" passes.
        if (name.getText().toString().trim().length() < 3) {
            wasErrorN = true;
            valid = false;
            name.setError(getResources().getString(R.string.framework_name_too_short));
        } else {
            name.setError(null);
        }

        return valid;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        
    }
}
