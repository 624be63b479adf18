// Stand-in for the Vungle AdMob mediation adapter: not rebuilt; only a key for extras bundles.
package com.vungle.mediation;

public class VungleAdapter {
}
