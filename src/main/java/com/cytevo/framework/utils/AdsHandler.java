/*
 * Loads and shows AdMob interstitial, rewarded and adaptive banner ads from one shared instance,
 * adding mediation extras for Vungle, AdColony and AppLovin when AdsConfig enables them. It holds
 * at most one loaded interstitial and one loaded rewarded ad. The request methods skip loading
 * while an ad is held, and the show callbacks clear the field so a later request can load again.
 * Showing a rewarded ad when none is loaded first requests one, then retries the show from the
 * readiness callback. An earned reward adds one token through WalletHandler before the
 * OnRewardedVideoCallback hears of success.
 */
package com.cytevo.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.applovin.mediation.AppLovinExtras;
import com.applovin.mediation.ApplovinAdapter;
import com.applovin.sdk.AppLovinSdk;
import com.cytevo.framework.config.AdsConfig;
import com.cytevo.framework.listeners.OnAdColonyConfigureListener;
import com.cytevo.framework.listeners.OnRewardedVideoCallback;
import com.cytevo.framework.listeners.OnRewardedVideoReadyListener;
import com.cytevo.framework.listeners.OnWalletTokenListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;
import com.vungle.mediation.VungleAdapter;
import com.vungle.mediation.VungleExtrasBuilder;
import com.vungle.mediation.VungleInterstitialAdapter;

public class AdsHandler {

    /**
     * Created by the first getInstance call and returned on every later call.
     */
    private static AdsHandler instance;

    public static AdsHandler getInstance() {
        if (instance != null) return instance;
        instance = new AdsHandler();
        return instance;
    }

    /**
     * Loaded interstitial, or null when none is held; null lets requestInterstitial start a new
     * load.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Loaded rewarded ad, or null; a non-null value blocks new rewarded requests and lets
     * showRewarded show at once.
     */
    private RewardedAd mRewardedAd;

    /**
     * The MobileAds completion callback is empty, so nothing here waits for initialization to
     * finish. AdColony setup is left to the listener, which is called only when the config enables
     * AdColony and a listener is given.
     */
    public void initialize(Activity activity, AdsConfig adsConfig, OnAdColonyConfigureListener listener) {
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        if (adsConfig.hasAppLovin()) {
            AppLovinSdk.initializeSdk(activity);
        }
        if  (adsConfig.hasAdColony() && listener != null)
            listener.onAdColonyConfigure();
    }

    /**
     * Overload with no readiness listener; showRewarded uses it to preload after dismissal.
     */
    public void requestRewarded(Context ctx, AdsConfig adsConfig) {
        requestRewarded(ctx, adsConfig, null);
    }

    /**
     * request rewarded ad
     */
    public void requestRewarded(Context ctx, AdsConfig adsConfig, OnRewardedVideoReadyListener listener) {
        // Returns at once without calling the listener when an ad is already held or no rewarded
        // unit id is configured.
        if (mRewardedAd != null || adsConfig.getRewarded() == null) return;

        // The same listener method runs on success and on failure. Callers tell the two apart by
        // checking mRewardedAd afterwards, as showRewarded does.
        RewardedAd.load(ctx, adsConfig.getRewarded(), getAdRequest(adsConfig), new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mRewardedAd = null;
                if (listener != null)
                    listener.onRewardedVideoReady();
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
                if (listener != null)
                    listener.onRewardedVideoReady();
            }
        });

    }

    public void requestInterstitial(Context ctx, AdsConfig adsConfig) {
        // Skips while an interstitial is held; a failed load leaves the field null, so the next
        // call or showInterstitial tries again.
        if (mInterstitialAd != null) return;
        InterstitialAd.load(ctx, adsConfig.getInterstitial(), getAdRequest(adsConfig), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mInterstitialAd = null;
            }
        });
    }

    /**
     * show rewarded ad
     */
    public void showRewarded(Activity ctx, AdsConfig adsConfig, OnRewardedVideoCallback listener) {
        // With nothing loaded, this requests an ad and re-enters from the readiness callback. The
        // second call finds mRewardedAd set and shows it; if the load failed, the listener hears
        // onRewardedVideoFailed instead.
        if (mRewardedAd == null) {
            requestRewarded(ctx, adsConfig, () -> {
                if (mRewardedAd != null) {
                    showRewarded(ctx, adsConfig, listener);
                } else {
                    if (listener != null)
                        listener.onRewardedVideoFailed();
                }
            });
            return;
        }

        // Attached before show so that show failure and dismissal reach this callback.
        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                mRewardedAd = null;
                if (listener != null)
                    listener.onRewardedVideoFailed();
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Dismissal and show failure clear the held ad. The next ad is preloaded with no
                // listener.
                mRewardedAd = null;
                requestRewarded(ctx, adsConfig);
            }
        });

        // Runs when the user earns the reward; it credits exactly 1 token and ignores the reward
        // item's own amount.
        mRewardedAd.show(ctx, (rewardItem) -> {
            /**
             * user earned a reward
             */
            WalletHandler.getInstance().increaseToken(ctx, 1, new OnWalletTokenListener() {
                @Override
                public void onTokenReceived(int tokenAmount) {
                    if (listener != null)
                        listener.onRewardedVideoGotPrize();
                }

                @Override
                public void onUserNotLogged() {
                    if (listener != null)
                        listener.onRewardedVideoFailed();
                }

                @Override
                public void onFailed() {
                    if (listener != null)
                        listener.onRewardedVideoFailed();
                }

                @Override
                public void onOffline() {
                    if (listener != null)
                        listener.onRewardedVideoFailed();
                }
            });
        });

    }

    /**
     * Builds a fresh request on each call, with one extras bundle for each mediation network the
     * config enables.
     */
    private AdRequest getAdRequest(AdsConfig adsConfig) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (adsConfig.hasVungle()) {
            // One bundle built from the configured placements is registered for both the Vungle
            // rewarded and interstitial adapters.
            Bundle extras = new VungleExtrasBuilder(adsConfig.getVunglePlacements()).build();
            builder.addNetworkExtrasBundle(VungleAdapter.class, extras);
            builder.addNetworkExtrasBundle(VungleInterstitialAdapter.class, extras);
        }
        // Pre and post popups are switched on through static builder calls on every request,
        // before the AdColony bundle is built and attached.
        if (adsConfig.hasAdColony()) {
            // Optional: Set up AdColony zone preferences.
            AdColonyBundleBuilder.setShowPrePopup(true);
            AdColonyBundleBuilder.setShowPostPopup(true);

            // Build and pass in extras to the ad request
            builder.addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build());
        }
        if (adsConfig.hasAppLovin()) {
            builder.addNetworkExtrasBundle(ApplovinAdapter.class, new AppLovinExtras.Builder()
                    .setMuteAudio(true)
                    .build());
        }
        return builder.build();
    }

    /**
     * Stays true while the ad is displayed, until dismissal or a show failure clears the field.
     */
    public boolean isRewardedVideoAvailable() {
        return mRewardedAd != null;
    }

    /**
     * Turns false as soon as a held interstitial appears, because showing it clears the field.
     */
    public boolean isInterstitialAvailable() {
        return mInterstitialAd != null;
    }

    /**
     * show interstitial if loaded, otherwise request it
     */
    public void showInterstitial(Activity activity, AdsConfig adsConfig) {
        // Without a loaded ad nothing appears now; a load starts so that a later call can show it.
        if (mInterstitialAd != null) {
            // The field is cleared when the ad appears or fails to show, not on dismissal, so a
            // new load can start while the ad is still on screen.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {

                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    mInterstitialAd = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    mInterstitialAd = null;
                }
            });

            mInterstitialAd.show(activity);
        } else {
            requestInterstitial(activity, adsConfig);
        }
    }

    /**
     * Width in dp is the pixel width divided by density, truncated; for example, 1080 px at
     * density 2.75 gives 392.
     */
    private AdSize getFullWidthAdaptiveSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        // The SDK picks the anchored banner height for that width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * admob adaptive banner
     */
    public void loadAdView(Activity activity, AdsConfig adsConfig, AdView adView) {
        if (adView != null) {
            // The view is made visible only after an ad loads; the other callbacks do nothing.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Code to be executed when an ad request fails.
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

                @Override
                public void onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }
            });
            // The size is set before loadAd and matches the full screen width.
            adView.setAdSize(getFullWidthAdaptiveSize(activity));
            adView.loadAd(getAdRequest(adsConfig));
        }
    }

}
