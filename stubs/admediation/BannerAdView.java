/*
 * Stand-in for the ad-mediation SDK's banner view, which cannot be had here: an empty view whose
 * loads AdManager reports as failed to its BannerListener.
 */
package admediation;

import android.content.Context;
import android.widget.FrameLayout;

import adlistener.BannerListener;

public class BannerAdView extends FrameLayout {
    BannerListener listener;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }
}
