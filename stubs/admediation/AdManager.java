/*
 * Stand-in for the ad-mediation SDK's AdManager, which cannot be had here: called members only.
 * There is no ad network, so every load reports failure through its listener with an AdError, and
 * showing an interstitial that never loaded does nothing.
 */
package admediation;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import aderror.AdError;
import adlistener.InterstitialListener;

public class AdManager {
    public enum AdFormat { BANNER, INTERSTITIAL }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static InterstitialListener interstitialListener;

    public static void init(Activity activity, String appKey, AdFormat format) {
    }

    public static BannerAdView createBanner(Context context, AdPlacement placement) {
        return new BannerAdView(context);
    }

    public static void loadBanner(final BannerAdView banner) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (banner.listener != null) {
                    banner.listener.onBannerAdLoadFailed(new AdError("No ad network"));
                }
            }
        });
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        final InterstitialListener listener = interstitialListener;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialAdLoadFailed(new AdError("No ad network"));
                }
            }
        });
    }

    public static void showInterstitial(String placement) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
