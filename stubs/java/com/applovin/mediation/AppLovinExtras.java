// Stand-in for the AppLovin AdMob mediation extras: not rebuilt; builds an empty Bundle.
package com.applovin.mediation;

import android.os.Bundle;

public class AppLovinExtras {

    private AppLovinExtras() {
    }

    public static class Builder {

        public Builder setMuteAudio(boolean muteAudio) {
            return this;
        }

        public Bundle build() {
            return new Bundle();
        }
    }
}
