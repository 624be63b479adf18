// Stand-in for Google User Messaging Platform: not rebuilt; no form is ever loaded, so no
// instance exists.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    void show(Activity activity, OnConsentFormDismissedListener onDismissed);
}
