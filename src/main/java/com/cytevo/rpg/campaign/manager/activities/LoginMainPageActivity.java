/*
 * Routes a launch either straight into SettingsActivity or through account setup first. It goes
 * straight in when the cached Parse user has a verified-email flag and a RoleId. If the RoleId is
 * missing, it finds or creates an RPGRole record, and with no verified user it shows the login
 * fragment. The addSettingsId and type strings come from the launching intent or saved state and
 * are handed unchanged to SettingsActivity. regenerateRoleId and createRole reach onLoginSuccess
 * on success. On connection errors they offer a retry dialog whose negative button falls back to
 * createActivity.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.cytevo.framework.fragments.LoginFragment;
import com.cytevo.framework.listeners.OnLoginPageCallback;
import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp;
import com.cytevo.rpg.campaign.manager.util.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;

public class LoginMainPageActivity extends AppCompatActivity {

    /**
     * Created only in createRole(true). It is null on other paths, or still holds an earlier bar,
     * which is why the shared error handlers check it for null before dismissing.
     */
    private AzaProgressBar progressDialog;
    /**
     * Pass-through value from the launching intent to SettingsActivity, kept across recreation by
     * onSaveInstanceState.
     */
    private String addSettingsId;
    private String type;
    /**
     * Set only by createActivity. While it is null the activity is still on the connecting layout,
     * and the error handlers use that to decide whether the login form must be built.
     */
    private LoginFragment loginFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connecting);

        // Restored state takes priority over the intent, so a recreated activity reads the values
        // it saved itself.
        if (savedInstanceState != null) {
            addSettingsId = savedInstanceState.getString("addSettingsId", null);
            type = savedInstanceState.getString("type", null);
        } else {
            addSettingsId = getIntent().getStringExtra("addSettingsId");
            type = getIntent().getStringExtra("type");
        }

        // Check if we have a verified user
        if (ParseUser.getCurrentUser() != null && (ParseUser.getCurrentUser().getBoolean("emailVerified") || ParseUser.getCurrentUser().getBoolean("customEmailVerified"))) {
            // Log in directly, or restore the missing role id first
            if (ParseUser.getCurrentUser().has("RoleId") && ParseUser.getCurrentUser().getString("RoleId") != null) {
                onLoginSuccess();
            } else {
                regenerateRoleId();
            }
        } else {
            // Go to the login view
            createActivity();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Null values are not written; onCreate's getString default of null brings them back as
        // null anyway.
        if (addSettingsId!=null)
            outState.putString("addSettingsId", addSettingsId);
        if (type!=null)
            outState.putString("type", type);

        super.onSaveInstanceState(outState);
    }

    private void regenerateRoleId() {
        // Matches roles whose Owner column holds the current user's object id as a plain string,
        // the same form createRole writes.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("RPGRole");
        query.whereEqualTo("Owner", ParseUser.getCurrentUser().getObjectId());
        ParseUtils.getInstance().FindQueryAndPin(this, query, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object foundObject, HashMap<String,Object> params, boolean recalledFromLDS) {
                List<ParseObject> result = (List<ParseObject>) foundObject;
                // Only the first match is used if several exist. With no match, createRole(false)
                // makes a new role, also sets customEmailVerified, and logs in after the user
                // save.
                if (!result.isEmpty()) {
                    ParseObject role = result.get(0);
                    ParseUser.getCurrentUser().put("RoleId", role.getObjectId());
                    // The user save is not awaited; navigation continues immediately.
                    ParseUser.getCurrentUser().saveInBackground();
                    onLoginSuccess();
                } else {
                    createRole(false);
                }
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String,Object> params, boolean recalledFromLDS) {
                // A query error gets the same retry dialog as a connection error.
                onQueryConnectionError(params);
            }

            @Override
            public void onQueryConnectionError(HashMap<String,Object> params) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(LoginMainPageActivity.this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.framework_connection_error_retry);
                // OK repeats the whole lookup; the negative button gives up and shows the login
                // form instead.
                dialog.setPositiveButton(R.string.ok, (dialog1, which) -> {
                    regenerateRoleId();
                });
                dialog.setNegativeButton(R.string.no, (dialog1, which) -> {
                    createActivity();
                });
                dialog.show();
            }
        }, true);
    }

    public void createActivity() {
        setContentView(R.layout.activity_login);
        FragmentManager mgr = getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putInt("icon",R.drawable.login_icon);
        // The callback is attached after commit. Because commit is asynchronous, it is in place
        // before the fragment is attached and can fire.
        loginFragment = new LoginFragment();loginFragment.setArguments(bundle);
        mgr.beginTransaction().replace(R.id.container, loginFragment, "login").commit();
        loginFragment.setOnLoginPageCallback(new OnLoginPageCallback() {
            // Sign-in callbacks are for new accounts and create a role, while login callbacks go
            // straight to onLoginSuccess without checking RoleId. Only email sign-in passes true,
            // which stops at a check-your-email message instead of entering the app.
            @Override
            public void onSignInWithEmail() {
                createRole(true);
            }

            @Override
            public void onSignInWithGoogle() {
                createRole(false);
            }

            @Override
            public void onSignInWithFB() {
                createRole(false);
            }

            @Override
            public void onLoginWithGoogle() {
                onLoginSuccess();
            }

            @Override
            public void onLoginWithFacebook() {
                onLoginSuccess();
            }

            @Override
            public void onLoginWithEmail() {
                onLoginSuccess();
            }
        });

        Utils.getInstance().showTutorial(this, 8);
    }

    /**
     * Saves a new RPGRole owned by the current user and copies its object id onto the user as
     * RoleId. With fromSignIn true it shows a progress bar and ends with a check-email dialog,
     * leaving the user on the login screen. With false it marks customEmailVerified true and
     * enters the app once the user save callback runs.
     */
    private void createRole(final boolean fromSignIn) {
        if (fromSignIn) {
            progressDialog = AzaProgressBar.createProgressBar(LoginMainPageActivity.this, getResources().getString(R.string.loading));
            progressDialog.show();
        }

        ParseObject rpgRole = new ParseObject("RPGRole");
        rpgRole.put("Owner", ParseUser.getCurrentUser().getObjectId());
        HashMap<String, Object> roleParams = new HashMap<>();
        // The role travels in params so the success callback reads the saved instance, whose
        // objectId is known by then.
        roleParams.put("RPGRole", rpgRole);
        ParseUtils.getInstance().PinAndSave(this, rpgRole, roleParams, new ParseUtils.OnPinAndSaveListener() {
            @Override
            public void onSavedCorrectly(HashMap<String,Object> params, boolean recalledFromLDS) {
                ParseObject rpgRole = (ParseObject) params.get("RPGRole");
                ParseUser.getCurrentUser().put("RoleId", rpgRole.getObjectId());

                if (!fromSignIn)
                    ParseUser.getCurrentUser().put("customEmailVerified", true);

                if (fromSignIn) {
                    // Email sign-in does not set customEmailVerified, so the user gets past
                    // onCreate's check only after the emailVerified flag becomes true.
                    ParseUser.getCurrentUser().saveInBackground();
                    progressDialog.dismiss();

                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(LoginMainPageActivity.this);
                    alertDialog.setTitle(R.string.warning);
                    alertDialog.setMessage(R.string.framework_check_email);
                    alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> {});
                    alertDialog.show();
                } else {
                    // onLoginSuccess runs inside the save callback whatever the exception argument
                    // is.
                    ParseUser.getCurrentUser().saveInBackground(e -> {
                        onLoginSuccess();
                    });
                }
            }

            @Override
            public void onSavedError(ParseException e, HashMap<String,Object> params, boolean recalledFromLDS) {
                if (fromSignIn) {
                    progressDialog.dismiss();

                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(LoginMainPageActivity.this);
                    alertDialog.setTitle(R.string.warning);
                    alertDialog.setMessage(R.string.something_wrong);
                    alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> {});
                    alertDialog.show();
                } else {
                    // For the non-email path the error clears any progress bar. If the form has
                    // not been built yet, for example when called from regenerateRoleId at
                    // startup, it builds it.
                    onLoginFailed();
                    if (loginFragment == null)
                        createActivity();
                }
            }

            @Override
            public void onSavedConnectionError(HashMap<String,Object> params) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(LoginMainPageActivity.this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.framework_connection_error_retry);
                dialog.setPositiveButton(R.string.ok, (dialog1, which) -> {
                    // Retry keeps the same fromSignIn mode, so an email sign-in retry shows the
                    // progress bar again.
                    createRole(fromSignIn);
                });
                dialog.setNegativeButton(R.string.no, (dialog1, which) -> {
                    // The negative button only builds the form when it is not already showing;
                    // otherwise the user stays on the current login screen.
                    if (loginFragment == null)
                        createActivity();
                });
                dialog.show();
            }
        }, true);
    }

    public void onLoginFailed() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the login fragment created in createActivity, so its
        // sign-in flows receive their responses.
        loginFragment.onActivityResult(requestCode, resultCode, data);
    }

    public void onLoginSuccess() {
        // Registers the app-level service before leaving. finish then removes this screen so Back
        // does not return to login.
        RPGCampaignManagerApp.app.registerPatreonService();
        Intent mainActivityIntent = new Intent(LoginMainPageActivity.this, SettingsActivity.class);
        mainActivityIntent.putExtra("addSettingsId", addSettingsId);
        mainActivityIntent.putExtra("type", type);
        startActivity(mainActivityIntent);
        finish();
    }
}
