/*
 * Runs the login screen with four ways in: email and password against Parse, email sign-up and
 * password reset through child dialog fragments, Facebook through ParseFacebookUtils, and Google
 * Sign-In, whose account is mapped onto a Parse username and a derived password. Each button
 * handler opens an AzaProgressBar kept in the shared progressDialog field, and the asynchronous
 * Parse, Facebook and Google callbacks later close it through onLoginSuccess, onLoginFailed or
 * directly. Outcomes reach the host through the OnLoginPageCallback given to
 * setOnLoginPageCallback; with no listener set, a finished flow notifies no one. Google and
 * Facebook results arrive only when onActivityResult is called with their request codes.
 */
package com.cytevo.framework.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.cytevo.framework.R;
import com.cytevo.framework.listeners.OnLoginPageCallback;
import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.WalletHandler;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.FindCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.facebook.ParseFacebookUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class LoginFragment extends Fragment {


    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code for the Google sign-in intent; it is kept apart from the three LOGIN_ codes so
     * onActivityResult can tell the Google result from those codes.
     */
    private static final int RC_SIGN_IN = 2001;

    /**
     * These values serve two purposes: onLoginSuccess uses them to pick which listener method to
     * call, and onActivityResult also accepts them as request codes.
     */
    private static final int LOGIN_FB = 2002, LOGIN_EMAIL = 2003, LOGIN_GOOLE = 2004;

    /**
     * Kept as a field so onLoginSuccess and onLoginFailed can re-enable this button after any flow
     * ends.
     */
    private View facebook_login;

    private OnLoginPageCallback listener;
    /**
     * Holds only the most recent progress dialog; each new flow overwrites it, so later callbacks
     * dismiss whichever dialog was created last.
     */
    private AzaProgressBar progressDialog;
    private EditText password,email;
    /**
     * Set by validateLogin when it shows an error, so the text watchers clear that error on the
     * first edit afterwards and do nothing on later edits.
     */
    private boolean wasErrorP=false,wasErrorE=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.framework_fragment_login,container,false);

        //logo
        int icon= R.mipmap.ic_launcher_round;
        // With no arguments the launcher round icon is used; when arguments exist but lack "icon",
        // getInt returns 0.
        if (getArguments()!=null)
            icon=getArguments().getInt("icon");
        ImageView logo = (ImageView) view.findViewById(R.id.framework_logoImage);
        Resources res=getActivity().getResources();
        Bitmap src = BitmapFactory.decodeResource(res, icon);
        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(res, src);
        // A radius at least as large as the bitmap's longest side rounds the logo as far as it can
        // go, so a 192 by 192 icon with radius 192 is drawn as a circle.
        dr.setCornerRadius(Math.max(src.getWidth(), src.getHeight()));
        logo.setImageDrawable(dr);
        logo.setScaleType(ImageView.ScaleType.FIT_XY);

        //email and pass
        password = (EditText) view.findViewById(R.id.framework_password);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Clears the error that validateLogin set on the password field as soon as the
                // user types again.
                if (wasErrorP){
                    password.setError(null);
                    wasErrorP=false;
                }
            }
        });
        email = (EditText) view.findViewById(R.id.framework_email);
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (wasErrorE){
                    email.setError(null);
                    wasErrorE=false;
                }
            }
        });


        //sign in
        view.findViewById(R.id.framework_register).setOnClickListener(v -> {
            SignInFragment signInFragment=new SignInFragment();
            signInFragment.show(getChildFragmentManager(),"signin");
            // The dialog returns a bundle with "email", "name" and "pass", or null when nothing
            // was entered; only non-null data starts a sign-up.
            signInFragment.setOnFragmentDataExchange(data -> { if (data!=null){
                progressDialog = AzaProgressBar.createProgressBar(getContext(),getResources().getString(R.string.framework_authenticating));
                progressDialog.show();

                ParseUser user=new ParseUser();
                // The email also serves as the Parse username, which is what lets logIn sign in
                // with the email field later.
                user.setUsername(data.getString("email"));
                user.setEmail(data.getString("email"));
                user.put("name",data.getString("name"));
                user.setPassword(data.getString("pass"));

                user.signUpInBackground(e -> {
                    if (e==null){
                        if (progressDialog!=null) progressDialog.dismiss();
                        // Sign-up success reports through onSignInWithEmail instead of going
                        // through onLoginSuccess, so the wallet request in onLoginSuccess is not
                        // made on this path.
                        if (listener !=null)listener.onSignInWithEmail();

                    }else{
                        e.printStackTrace();
                        // A failed sign-up passes the Parse error message to onLoginFailed, which
                        // closes the dialog and shows that message as a long toast.
                        onLoginFailed(e.getMessage());

                    }
                });
            } });
        });
        //forgot password
        view.findViewById(R.id.framework_link_forgot).setOnClickListener(v -> {
            ForgotPasswordFragment forgotPasswordFragment=new ForgotPasswordFragment();
            forgotPasswordFragment.show(getChildFragmentManager(),"forgot");
            forgotPasswordFragment.setOnFragmentDataExchange(data -> { if (data!=null){

                // Every error from the reset request leads to the same email-not-valid dialog,
                // whatever its cause.
                ParseUser.requestPasswordResetInBackground(data.getString("email"),
                        e -> {
                            if (progressDialog!=null) progressDialog.dismiss();
                            if (e == null) {
                                //reset mail sent
                                MaterialAlertDialogBuilder dialog=new MaterialAlertDialogBuilder(getContext());
                                dialog.setMessage(R.string.framework_forgot_pass_success);
                                dialog.setPositiveButton(R.string.framework_ok, (dialog12, which) -> {

                                });
                                dialog.show();
                            } else {
                                //email not valid

                                MaterialAlertDialogBuilder dialog=new MaterialAlertDialogBuilder(getContext());
                                dialog.setMessage(R.string.framework_email_not_valid);
                                dialog.setPositiveButton(R.string.framework_ok, (dialog1, which) -> {

                                });
                                dialog.show();
                            }
                        });

                // The progress dialog is shown after the reset request is queued; the request's
                // callback then dismisses it when the answer comes back.
                progressDialog = AzaProgressBar.createProgressBar(getContext(),getResources().getString(R.string.framework_forgot_pass_sending));
                progressDialog.show();
            } });
        });
        //google login
        view.findViewById(R.id.framework_google_signin).setOnClickListener(v -> {
            progressDialog = AzaProgressBar.createProgressBar(getContext(),getResources().getString(R.string.framework_authenticating));
            progressDialog.show();

            // The progress dialog stays open until the Google result comes back through
            // onActivityResult.
            signIn();//open the google sign-in screen
        });

        //facebook login
        facebook_login=view.findViewById(R.id.framework_facebook_signin);
        facebook_login.setOnClickListener(v -> {
            progressDialog = AzaProgressBar.createProgressBar(getContext(),getResources().getString(R.string.framework_authenticating));
            progressDialog.show();

            List<String> permissions = Arrays.asList("public_profile", "email");
            // Facebook login only completes if the host forwards activity results here, because
            // onActivityResult passes them on to ParseFacebookUtils.
            ParseFacebookUtils.logInWithReadPermissionsInBackground(getActivity(), permissions, (user, err) -> {
                if (err != null) {
                    err.printStackTrace();
                }
                if (user == null) {
                    onLoginFailed();
                } else if (user.isNew()) {
                    GraphRequest request = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(),
                            (object, response) -> {
                                String email = object.optString("email");
                                String name=object.optString("name");
                                try {
                                    // If the response has no picture, data or url entry, the
                                    // handler returns without saving name, email or picture.
                                    JSONObject picture = object.getJSONObject("picture");
                                    JSONObject data = picture.getJSONObject("data");
                                    String url = data.getString("url");
                                    user.put("picture",url);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                    return;
                                }
                                user.put("name",name);
                                user.setEmail(email);
                                user.saveInBackground(e -> {
                                    if (e == null) {
                                        // New Facebook users report through onSignInWithFB rather
                                        // than onLoginWithFacebook.
                                        if (listener !=null)listener.onSignInWithFB();
                                    }else{
                                        e.printStackTrace();
                                        onLoginFailed();
                                    }
                                });

                            });

                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "name,email,picture.type(large)");
                    request.setParameters(parameters);
                    request.executeAsync();
                } else {
                    // Returning Facebook users get customEmailVerified set to true once;
                    // onLoginSuccess runs after the save whether it succeeded or not.
                    if (!ParseUser.getCurrentUser().getBoolean("customEmailVerified")){
                        ParseUser.getCurrentUser().put("customEmailVerified",true);
                        ParseUser.getCurrentUser().saveInBackground(e -> {
                            onLoginSuccess(LOGIN_FB);
                        });
                    }else {
                        onLoginSuccess(LOGIN_FB);
                    }
                }
            });

        });

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        // Pressing Done on the keyboard in the password field runs the same logIn as the login
        // button; other editor actions are left to the default handling.
        password.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                logIn();
                handled = true;
            }
            return handled;
        });
        view.findViewById(R.id.framework_login).setOnClickListener(v -> {
            logIn();
        });
        return view;
    }

    /**
     * Validates the fields, then signs in with Parse using the email text as the username.
     */
    private void logIn() {
        if (validateLogin()){
            progressDialog = AzaProgressBar.createProgressBar(getContext(),getResources().getString(R.string.framework_authenticating));
            progressDialog.show();
            //login
            ParseUser.logInInBackground(email.getText().toString(), password.getText().toString(), (user, e) -> {
                if (e == null) {
                    if (progressDialog!=null) progressDialog.dismiss();
                    // A correct password is not enough: an account whose emailVerified flag is not
                    // set only sees the check-email warning, and the listener is not called.
                    if (!user.getBoolean("emailVerified")){

                        MaterialAlertDialogBuilder dialog=new MaterialAlertDialogBuilder(getContext());
                        dialog.setTitle(R.string.framework_warning);
                        dialog.setMessage(R.string.framework_check_email);
                        dialog.setPositiveButton(R.string.framework_ok, (dialog1, which) -> {

                        });
                        dialog.show();
                    }else{
                        if (listener !=null)listener.onLoginWithEmail();
                    }
                } else {
                    e.printStackTrace();
                    if (progressDialog!=null) progressDialog.dismiss();

                    // Every login error, whether a wrong password or a network failure, shows the
                    // same generic warning.
                    MaterialAlertDialogBuilder dialog=new MaterialAlertDialogBuilder(getContext());
                    dialog.setTitle(R.string.framework_warning);
                    dialog.setMessage(R.string.framework_something_wrong);
                    dialog.setPositiveButton(R.string.framework_ok, (dialog1, which) -> {

                    });
                    dialog.show();
                }
            });
        }
    }

    /**
     * Checks both fields every time so both errors can show together; for example "a@b" fails
     * because it has no dot, and "abc" fails because it is shorter than 4 characters.
     */
    public boolean validateLogin() {
        String pass=password.getText().toString();
        boolean valid = true;
        if(!email.getText().toString().contains("@") || !email.getText().toString().contains(".")){
            valid=false;
            wasErrorE=true;
            email.setError(getResources().getString(R.string.framework_email_not_valid));
        }else{
            email.setError(null);
        }

        if (pass.isEmpty() || pass.length() < 4) {
            if (valid)
                valid = false;
            wasErrorP=true;
            password.setError(getResources().getString(R.string.framework_pass_invalid));
        } else {
            password.setError(null);
        }
        return valid;
    }

    public void setOnLoginPageCallback(OnLoginPageCallback listener) {
        this.listener = listener;
    }

    /**
     * The intent is started from the host activity, so its result reaches this fragment only if
     * the activity passes it on.
     */
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        getActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for request code 2002, 2003 or 2004 with a Parse user already signed
        // in is reported straight to the listener, and the method returns before the Facebook and
        // Google handling runs.
        if ((requestCode == LOGIN_EMAIL || requestCode == LOGIN_GOOLE || requestCode == LOGIN_FB) && resultCode == Activity.RESULT_OK  && ParseUser.getCurrentUser()!=null){
            if (listener!=null && requestCode == LOGIN_EMAIL){
                listener.onLoginWithEmail();
            }else if (listener!=null && requestCode == LOGIN_FB){
                listener.onLoginWithFacebook();
            }else if (listener!=null){
                listener.onLoginWithGoogle();
            }
            return;
        }
        // All other results go to ParseFacebookUtils first, which completes the callback
        // registered in the Facebook click handler.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult throws ApiException when Google sign-in fails or is cancelled, and that path ends
     * in onLoginFailed.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String email=account.getEmail();
            String name=account.getDisplayName();
            String picture=null;
            if (account.getPhotoUrl()!=null)
                picture=account.getPhotoUrl().toString();
            String id= account.getId();
            // password is the reversed email followed by the account id
            String newEmail="";
            for (int i=email.length()-1; i>=0;i--){
                newEmail+=email.charAt(i);
            }

            login_or_signup(email,newEmail+"_"+id,name,picture);
            account.getIdToken();

        } catch (ApiException e) {
            e.printStackTrace();
            onLoginFailed();
        }
    }

    /**
     * Only login paths come through here; sign-ups call the listener's onSignIn methods directly.
     * The wallet request is made after the listener has been notified.
     */
    private void onLoginSuccess(int login_type) {
        facebook_login.setEnabled(true);
        if (progressDialog!=null) progressDialog.dismiss();
        if (listener!=null && login_type == LOGIN_EMAIL){
            listener.onLoginWithEmail();
        }else if (listener!=null && login_type == LOGIN_FB){
            listener.onLoginWithFacebook();
        }else if (listener!=null && login_type == LOGIN_GOOLE){
            listener.onLoginWithGoogle();
        }
        WalletHandler.getInstance().getWallet(null);
    }

    public void onLoginFailed(){
        onLoginFailed(null);
    }
    /**
     * The no-argument overload passes null, so only the progress dialog closes and no toast is
     * shown.
     */
    public void onLoginFailed(String message){
        if (progressDialog!=null) progressDialog.dismiss();
        if (message!=null)Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        facebook_login.setEnabled(true);
    }


    /**
     * Looks for a Parse user whose username equals the Google email: if one is found it logs in
     * with the derived password, if none is found it signs up a new user, and if the query fails
     * it shows the error.
     */
    private void login_or_signup(String email, String pass, String name, String picture) {
        //check if email already exist
        ParseQuery query=ParseUser.getQuery();
        query.whereEqualTo("username",email);
        query.findInBackground((FindCallback<ParseObject>) (objects, e) -> {
            if (e==null && !objects.isEmpty()){
                ParseUser.logInInBackground(email, pass, (u, er) -> {
                    if (er == null) {
                        // Sets customEmailVerified to true once on returning Google users;
                        // onLoginSuccess runs after the save finishes, whatever the save's
                        // outcome.
                        if (!ParseUser.getCurrentUser().getBoolean("customEmailVerified")){
                            ParseUser.getCurrentUser().put("customEmailVerified",true);
                            ParseUser.getCurrentUser().saveInBackground(e1 -> {
                                onLoginSuccess(LOGIN_GOOLE);
                            });
                        }else{
                            onLoginSuccess(LOGIN_GOOLE);
                        }
                    }else {
                        er.printStackTrace();
                        onLoginFailed();
                    }
                });
            }else if (e==null){
                ParseUser user=new ParseUser();
                user.setUsername(email);
                user.setEmail(email);
                user.put("name",name);
                // Picture is null when the Google account has no photo URL, and in that case no
                // picture field is stored.
                if (picture!=null)user.put("picture",picture);
                user.setPassword(pass);
                user.signUpInBackground(e1 -> {
                    if (e1==null){
                        // A new Google user is reported through onSignInWithGoogle; this path does
                        // not call onLoginSuccess.
                        if (listener !=null)listener.onSignInWithGoogle();
                    }else{
                        e1.printStackTrace();
                        onLoginFailed();
                    }
                });
            }else{
                e.printStackTrace();
                onLoginFailed(e.getMessage());
            }
        });
    }
}
