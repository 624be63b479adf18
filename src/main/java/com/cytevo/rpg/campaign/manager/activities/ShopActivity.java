/*
 * Hosts the store fragment declared in the layout, gives it a new StoreConfig, and turns its
 * billing callbacks into changes on the current Parse user plus a confirmation dialog. Add-slot
 * and donation results arrive through onConsumeCompleted, while the no-ads, sheet-editor and tier
 * results arrive through onPurchaseCompleted. Every callback goes through runOnUiThread, so the
 * dialogs and the store refresh run on the main thread whichever thread the listener is called on.
 * Each dialog sets a flag that the back and Up paths report to the caller as RESULT_OK or
 * RESULT_CANCELED, after showing an interstitial.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cytevo.framework.fragments.StoreFragment;
import com.cytevo.framework.listeners.OnPurchaseListener;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.config.StoreConfig;
import com.cytevo.rpg.campaign.manager.util.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.ParseUser;

public class ShopActivity extends AppCompatActivity {

    private StoreConfig cfg;
    private StoreFragment store;
    /**
     * Set by every call to showThanksDialog, the failure dialog included, and never reset, so once
     * any dialog has appeared the caller receives RESULT_OK.
     */
    private boolean purchased = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The fragment is declared in activity_shop, so this lookup only works after
        // setContentView has inflated that layout.
        store = (StoreFragment) getSupportFragmentManager().findFragmentById(R.id.store_fragment);
        cfg = new StoreConfig();
        store.setCfg(cfg);
        store.setInappListener(new OnPurchaseListener() {
            @Override
            public void onPurchaseFailed(BillingResult billingResult) {
                // A failed purchase reuses the same dialog helper, with failure strings in place
                // of thank-you text.
                runOnUiThread(() -> showThanksDialog(R.string.purchase_failed, R.string.something_wrong));
            }

            @Override
            public void onUserCanceled() {

            }

            @Override
            public void onConsumeCompleted(Purchase purchase) {
                runOnUiThread(() -> {
                    if (purchase != null) {
                        // Each consumed add-slot purchase sets NoAds and raises CampaignSlots by
                        // one (for example 2 becomes 3); saveInBackground writes the user without
                        // blocking the UI thread.
                        if (purchase.getSku().equals("com.cytevo.rpgcm.addslot")) {
                            ParseUser.getCurrentUser().put("NoAds", true);
                            ParseUser.getCurrentUser().increment("CampaignSlots");
                            ParseUser.getCurrentUser().saveInBackground();
                            showThanksDialog(R.string.purchase_completed, R.string.thanks_donate);
                        }
                        // This is a separate if rather than an else; since one SKU equals at most
                        // one string, at most one of the two branches runs.
                        if (purchase.getSku().equals("com.cytevo.rpgcm.donate")) {
                            showThanksDialog(R.string.purchase_completed, R.string.thanks_donate);
                        }
                    }
                });
            }

            @Override
            public void onPurchaseCompleted(Purchase purchase) {
                runOnUiThread(() -> {
                    if (purchase != null) {
                        if (purchase.getSku().equals("com.cytevo.rpgcm.noads")) {
                            // The user is only written when NoAds is missing or false, which skips
                            // a save when the flag is already true.
                            if (!ParseUser.getCurrentUser().has("NoAds") || !ParseUser.getCurrentUser().getBoolean("NoAds")) {
                                ParseUser.getCurrentUser().put("NoAds", true);
                                ParseUser.getCurrentUser().saveInBackground();
                            }
                            showThanksDialog(R.string.purchase_completed, R.string.thanks_donate);
                        } else if (purchase.getSku().equals("com.cytevo.rpgcm.sheet")) {
                            // The same missing-or-false check guards the CharacterSheetEditor
                            // flag, so a repeated purchase callback causes no extra save.
                            if (!ParseUser.getCurrentUser().has("CharacterSheetEditor") || !ParseUser.getCurrentUser().getBoolean("CharacterSheetEditor")) {
                                ParseUser.getCurrentUser().put("CharacterSheetEditor", true);
                                ParseUser.getCurrentUser().saveInBackground();
                            }
                            showThanksDialog(R.string.purchase_completed, R.string.thanks_sheet);
                        } else if (purchase.getSku().equals("com.cytevo.rpgcm.tier1")) {
                            // The tier SKUs change no user field; they differ only in the
                            // thank-you message shown.
                            showThanksDialog(R.string.purchase_completed, R.string.thanks_tier1);
                        } else if (purchase.getSku().equals("com.cytevo.rpgcm.tier2")) {
                            showThanksDialog(R.string.purchase_completed, R.string.thanks_tier2);
                        } else if (purchase.getSku().equals("com.cytevo.rpgcm.tier3")) {
                            showThanksDialog(R.string.purchase_completed, R.string.thanks_tier3);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back shows the interstitial, sets the result and finishes itself instead of calling
        // super, so the result is always set before the activity closes.
        Utils.getInstance().showInterstitial(this);
        Intent intent = new Intent();
        setResult(purchased ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
    }

    private void showThanksDialog(int titleRes, int messageRes) {
        purchased = true;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(titleRes);
        builder.setMessage(messageRes);
        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.show();
        // Refreshes the store page after each dialog, so the fragment can reflect the purchase
        // that just completed or failed.
        store.preparePage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation mirrors onBackPressed exactly, giving the caller the same result whichever
        // way the user leaves.
        if (id == android.R.id.home) {
            Utils.getInstance().showInterstitial(this);
            Intent intent = new Intent();
            setResult(purchased ? RESULT_OK : RESULT_CANCELED, intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
