package com.cytevo.framework.config;

/**
 * Holds the interstitial and rewarded ad keys and which networks are turned on. Each network stays
 * off until its setter is called, and no method turns one off again.
 */
public class AdsConfig {

    private String interstitial, rewarded;
    private boolean adColony, appLovin, facebookAds, vungle, tapJoy, unityads;
    private String[] vunglePlacements;

    /**
     * Network flags all start false; call the set methods to turn networks on.
     */
    public AdsConfig(String interstitial, String rewarded) {
        this.interstitial = interstitial;
        this.rewarded = rewarded;
    }

    /**
     * Get the key to the interstitial Ads
     * @return Ad key
     */
    public String getInterstitial() {
        return interstitial;
    }

    /**
     * Get the key to the rewarded Ads
     * @return Ad key
     */
    public String getRewarded() {
        return rewarded;
    }

    /**
     * Activates the usage of this network
     */
    public void setAdColony() {
        this.adColony = true;
    }
    /**
     * Check if the network is activated
     * @return Is activated
     */
    public boolean hasAdColony() {
        return adColony;
    }

    /**
     * Activates the usage of this network
     */
    public void setAppLovin() {
        this.appLovin = true;
    }
    /**
     * Check if the network is activated
     * @return Is activated
     */
    public boolean hasAppLovin() {
        return appLovin;
    }

    /**
     * Activates the usage of this network
     */
    public void setFacebookAds() {
        this.facebookAds = true;
    }
    /**
     * Check if the network is activated
     * @return Is activated
     */
    public boolean hasFacebookAds() {
        return facebookAds;
    }

    /**
     * Activates the usage of this network
     * @param placements IDs of Vungle placements
     */
    public void setVungle(String[] placements) {
        // Turning on Vungle also stores its placement IDs, kept as given.
        this.vungle = true;
        this.vunglePlacements = placements;
    }
    /**
     * Check if the network is activated
     * @return Is activated
     */
    public boolean hasVungle() {
        return vungle;
    }

    /**
     * Activates the usage of this network
     */
    public void setUnityads() {
        this.unityads = true;
    }
    /**
     * Check if the network is activated
     * @return Is activated
     */
    public boolean hasUnityAds() {
        return unityads;
    }

    /**
     * Check Vungle Placements IDs
     * @return IDs of placements
     */
    public String[] getVunglePlacements() {
        // Null until setVungle has been called.
        return vunglePlacements;
    }

    /**
     * Activates the usage of this network
     */
    public void setTapJoy() {
        this.tapJoy = true;
    }
    /**
     * Check if the network is activated
     * @return Is activated
     */
    public boolean hasTapJoy() {
        return tapJoy;
    }

}
