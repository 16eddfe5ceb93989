/* Stand-in for the ad-mediation SDK's banner callbacks, which cannot be had here. */
package adlistener;

import aderror.AdError;

public interface BannerListener {
    void onBannerAdLoaded();

    void onBannerAdLoadFailed(AdError adError);

    void onBannerAdClicked();
}
