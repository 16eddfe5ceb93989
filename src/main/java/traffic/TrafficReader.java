/*
 * Each getter adds a Wi-Fi query and a mobile query for the uid taken at construction. Each query
 * walks every bucket from time 0 to now, so nothing is cached and every call asks the system
 * again.
 */
package traffic;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

/**
 * One app's traffic from the system's NetworkStatsManager: the bytes its uid received and sent
 * over Wi-Fi and mobile since the start of the counts. A query the system refuses counts as no
 * traffic.
 */
public class TrafficReader {
    public NetworkStatsManager networkStatsManager;
    public int uid;

    public TrafficReader(Context context, PackageInfo packageInfo) {
        networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        uid = packageInfo.applicationInfo.uid;
    }

    public long getDownloadBytes() {
        return read(ConnectivityManager.TYPE_WIFI, true) + read(ConnectivityManager.TYPE_MOBILE, true);
    }

    public long getUploadBytes() {
        return read(ConnectivityManager.TYPE_WIFI, false) + read(ConnectivityManager.TYPE_MOBILE, false);
    }

    /**
     * A null subscriber id asks for all mobile networks.
     */
    public long read(int networkType, boolean received) {
        long bytes = 0;
        try {
            // A start of 0 and an end of now cover every bucket the system still keeps for this
            // uid.
            NetworkStats stats = networkStatsManager.queryDetailsForUid(networkType, null, 0, System.currentTimeMillis(), uid);
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket);
                bytes += received ? bucket.getRxBytes() : bucket.getTxBytes();
            }
            stats.close();
        } catch (Exception e) {
            return 0;
        }
        return bytes;
    }
}
