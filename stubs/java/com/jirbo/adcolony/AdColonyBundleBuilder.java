// Stand-in for the AdColony AdMob mediation extras: not rebuilt; builds an empty Bundle.
package com.jirbo.adcolony;

import android.os.Bundle;

public class AdColonyBundleBuilder {

    private AdColonyBundleBuilder() {
    }

    public static void setShowPrePopup(boolean show) {
    }

    public static void setShowPostPopup(boolean show) {
    }

    public static Bundle build() {
        return new Bundle();
    }
}
