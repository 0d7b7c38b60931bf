/*
 * Shows the privacy policy, with clickable links in both text views through LinkMovementMethod. It
 * registers itself as the ad manager's listener; on back it tries the "Back" placement ad, and it
 * closes either at once or when that interstitial closes.
 */
package com.SytaRix;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.SytaRix.Manager.WebelinxAdManager;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class PrivacyPolicyActivity extends Activity implements WebelinxAdManager.AdManagerListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        // A manager is built on every create and this screen becomes its listener, which is why
        // MainActivity sets itself as listener again in onResume.
        new WebelinxAdManager(this,false);
        if (WebelinxAdManager.getInstance() != null)
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        TextView bodyText = (TextView) findViewById(R.id.txtPrivacyPolicyBody);
        bodyText.setMovementMethod(LinkMovementMethod.getInstance());
        TextView linkText = (TextView) findViewById(R.id.txtPrivacyPolicyLink);
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        MagicEffect.LOADING=false;
        // Clearing LOADING keeps MainActivity's onResume from restarting the overlay. By
        // short-circuit, finish runs when there is no manager or showAd returns false; otherwise
        // onInterstitialClose finishes.
        if (WebelinxAdManager.getInstance() == null || !WebelinxAdManager.getInstance().showAd(getString(R.string.Back)))
            finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebelinxAdManager.inApp=false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebelinxAdManager.inApp=true;

    }

    @Override
    public void onNativeClicked() {

    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd unifiedNativeAd) {

    }

    @Override
    public void onBannerClicked() {

    }

    @Override
    public void onBannerFailedToLoad() {
    }

    @Override
    public void onBannerLoaded() {

    }

    @Override
    public void onInterstitialShow(String placementName) {

    }

    @Override
    public void onInterstitialClose(String placementName) {
        // Any placement closing ends this screen.
        finish();
    }
}
