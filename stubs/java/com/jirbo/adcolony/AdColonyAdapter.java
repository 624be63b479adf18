// Stand-in for the AdColony AdMob mediation adapter: not rebuilt; only a key for extras bundles.
package com.jirbo.adcolony;

public class AdColonyAdapter {
}
