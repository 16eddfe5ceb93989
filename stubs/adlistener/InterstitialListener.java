/* Stand-in for the ad-mediation SDK's interstitial callbacks, which cannot be had here. */
package adlistener;

import aderror.AdError;

public interface InterstitialListener {
    void onInterstitialAdLoaded();

    void onInterstitialAdClosed();

    void onInterstitialAdLoadFailed(AdError adError);

    void onInterstitialAdShowFailed(AdError adError);

    void onInterstitialAdOpened();

    void onInterstitialAdClicked();

    void onInterstitialAdImpression();
}
