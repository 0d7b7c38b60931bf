package com.SytaRix.Manager;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * The screens' ad manager over the ad SDK stand-in: banners are empty views and no interstitial,
 * exit or native ad is ever shown, so every caller takes its "no ad shown" path.
 */
public class WebelinxAdManager {

    /** True while one of the app's screens is in front. */
    public static boolean inApp;
    private static WebelinxAdManager instance;
    private AdManagerListener listener;

    public interface AdManagerListener {
        void onInterstitialShow(String placementName);

        void onInterstitialClose(String placementName);

        void onNativeClicked();

        void onNativeLoaded(UnifiedNativeAd unifiedNativeAd);

        void onBannerClicked();

        void onBannerLoaded();

        void onBannerFailedToLoad();
    }

    public WebelinxAdManager(Context context, boolean testMode) {
        instance = this;
    }

    public static WebelinxAdManager getInstance() {
        return instance;
    }

    public void setAdManagerListener(AdManagerListener listener) {
        this.listener = listener;
    }

    public AdView getBanner(Context context) {
        return new AdView(context);
    }

    /** Returns whether an interstitial was shown for the placement. */
    public boolean showAd(String placementName) {
        return false;
    }

    /** Returns whether an exit ad was shown. */
    public boolean showUnityAd() {
        return false;
    }

    public void loadUnityExitAd(Activity activity) {
    }

    public void getNativeAd() {
    }

    public void exitApp() {
        listener = null;
    }
}
