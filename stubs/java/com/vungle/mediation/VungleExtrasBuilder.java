// Stand-in for the Vungle AdMob mediation extras: not rebuilt; builds an empty Bundle.
package com.vungle.mediation;

import android.os.Bundle;

public class VungleExtrasBuilder {

    public VungleExtrasBuilder(String[] placements) {
    }

    public Bundle build() {
        return new Bundle();
    }
}
