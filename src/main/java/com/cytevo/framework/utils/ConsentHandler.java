/*
 * Singleton that runs the User Messaging Platform consent flow and records its outcome in the
 * "CONSENT" preferences under "hasConsented": 1 when obtained, 0 otherwise, and absent (read as
 * -1) when never recorded. checkConsent stores the ConsentInformation it fetches, and loadForm
 * reads it through the instance, so checkConsent must run first. hasConsented and consentShown
 * only read the stored value.
 */
package com.cytevo.framework.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentHandler {
    private static ConsentHandler instance;
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;

    public static ConsentHandler getInstance() {
        if(instance != null) return instance;
        return instance = new ConsentHandler();
    }

    public boolean checkConsent(Activity activity){
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        // Already obtained: record 1 and return false, meaning no consent request or form was
        // started.
        if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED){
            activity.getSharedPreferences("CONSENT", Context.MODE_PRIVATE).edit().putInt("hasConsented", consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED ? 1 :0 ).apply();
            return false;
        }

        // Update errors are ignored, so nothing is stored and true is still returned.
        consentInformation.requestConsentInfoUpdate(activity, params, () -> {
            if(consentInformation.isConsentFormAvailable())
                loadForm(activity);
        }, (error) -> {});
        return true;
    }
    public void loadForm(Activity activity){
        UserMessagingPlatform.loadConsentForm(activity, consentForm -> {
            instance.consentForm = consentForm;
            // The form is only shown while status is REQUIRED; otherwise it is just kept in the
            // field.
            if(instance.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
                instance.consentForm.show(activity, formError -> {
                    activity.getSharedPreferences("CONSENT", Context.MODE_PRIVATE).edit().putInt("hasConsented", instance.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED ? 1 :0 ).apply();
                    // After each dismissal the result is stored and a fresh form is loaded, which
                    // shows again only if status is still REQUIRED.
                    loadForm(activity);
                });
        }, e -> {});
    }
    // true only when consent was obtained
    public boolean hasConsented(Context context){
        return context.getSharedPreferences("CONSENT", Context.MODE_PRIVATE).getInt("hasConsented", -1) == 1;
    }
    public boolean consentShown(Context context){
        return context.getSharedPreferences("CONSENT", Context.MODE_PRIVATE).getInt("hasConsented", -1) != -1;
    } //has been shown at least once


}
