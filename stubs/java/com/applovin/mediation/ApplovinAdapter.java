// Stand-in for the AppLovin AdMob mediation adapter: not rebuilt; only a key for extras bundles.
package com.applovin.mediation;

public class ApplovinAdapter {
}
