/*
 * A single static lookup of the speed test host string resource; the Context only serves to reach
 * the resources.
 */
package speedtest;

import android.content.Context;

import ff.data.manager.datausage.datasaving.R;

/**
 * Reads the speed test's settings from res/values.
 */
public class SpeedTestSetup {

    /**
     * Returns the host that the speed test pings, downloads from and uploads to.
     */
    public static String init(Context context) {
        return context.getString(R.string.speedtest_host);
    }
}
