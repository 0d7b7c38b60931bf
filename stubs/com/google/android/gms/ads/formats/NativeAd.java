// Stand-in for the Google Mobile Ads native ad base type; no ad is ever loaded.
package com.google.android.gms.ads.formats;

public abstract class NativeAd {
}
