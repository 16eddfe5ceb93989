/*
 * Robolectric tests of DataUsage_Activity with fake per-app traffic: the DeviceStats and Stats
 * shadows make each NetworkStatsManager query return one bucket read from TRAFFIC. install
 * registers a package with its uid, label, permissions and traffic. Each test reaches the screen
 * from AppStart.mainScreen through the main screen's data usage row and idles the main looper so
 * the list can load. The tests then check the listed apps and their order, the wait dialog or
 * offline toast, and the banner container.
 */
package ff.data.manager.datausage.datasaving.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.NetworkTemplate;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import ff.data.manager.datausage.datasaving.AppStart;
import ff.data.manager.datausage.datasaving.R;

/**
 * The shadows apply to every test in the class, replacing the system's stats queries and the
 * NetworkStats they return.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DataUsageActivityTest.DeviceStats.class, DataUsageActivityTest.Stats.class})
public class DataUsageActivityTest {

    /** The device's per-app traffic: uid -> {Wi-Fi received, Wi-Fi sent, mobile received, mobile sent}; null refuses. */
    static final Map<Integer, long[]> TRAFFIC = new HashMap<>();

    @Implements(NetworkStatsManager.class)
    public static class DeviceStats {
        @Implementation
        protected NetworkStats queryDetailsForUid(int networkType, String subscriberId, long start, long end, int uid) {
            // containsKey separates a uid mapped to null, which refuses, from a uid never
            // installed, which reads as no traffic below.
            if (TRAFFIC.containsKey(uid) && TRAFFIC.get(uid) == null) {
                throw new SecurityException("refused");
            }
            // Calls NetworkStats' hidden constructor by reflection; its shadowed body below does
            // nothing, so no system service is touched.
            NetworkStats stats = ReflectionHelpers.callConstructor(NetworkStats.class,
                    ClassParameter.from(Context.class, null), ClassParameter.from(NetworkTemplate.class, null),
                    ClassParameter.from(int.class, 0), ClassParameter.from(long.class, start),
                    ClassParameter.from(long.class, end), ClassParameter.from(INetworkStatsService.class, null));
            long[] bytes = TRAFFIC.getOrDefault(uid, new long[4]);
            // Any type other than Wi-Fi reads the mobile pair at offset 2.
            int at = networkType == ConnectivityManager.TYPE_WIFI ? 0 : 2;
            ((Stats) Shadow.extract(stats)).bucket = new long[]{bytes[at], bytes[at + 1]};
            return stats;
        }
    }

    @Implements(NetworkStats.class)
    public static class Stats {
        /**
         * The single received/sent pair; it becomes null once read, which ends the bucket loop.
         */
        long[] bucket;

        @Implementation
        protected void __constructor__(Context context, NetworkTemplate template, int flags, long start, long end, INetworkStatsService service) {
        }

        @Implementation
        protected boolean hasNextBucket() {
            return bucket != null;
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket out) {
            // Bucket has no public setters, so its byte fields are written by reflection.
            ReflectionHelpers.setField(out, "mRxBytes", bucket[0]);
            ReflectionHelpers.setField(out, "mTxBytes", bucket[1]);
            // Clearing it makes hasNextBucket false, giving exactly one bucket per query.
            bucket = null;
            return true;
        }

        @Implementation
        protected void close() {
        }
    }

    @Before
    public void publishNetworkStats() {
        // TRAFFIC is static, so it is emptied to keep one test's packages from affecting the next.
        TRAFFIC.clear();
        // Publishes a do-nothing binder under the stats service name so the system can hand out a
        // NetworkStatsManager, whose queries the DeviceStats shadow then answers.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                ReflectionHelpers.createNullProxy(INetworkStatsService.class));
    }

    static void install(String name, int uid, boolean internet, long[] traffic) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = "Label " + name;
        // The INTERNET request decides whether the screen lists the app, as com.offline shows: it
        // has the most traffic but asks only for CAMERA.
        info.requestedPermissions = internet ? new String[]{"android.permission.INTERNET"} : new String[]{"android.permission.CAMERA"};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        TRAFFIC.put(uid, traffic);
    }

    static DataUsage_Activity open(MainActivity main) {
        main.dataUsageLayout.performClick();
        return AppStart.follow(main, DataUsage_Activity.class);
    }

    static void load() {
        // Runs main-looper tasks due within the next 600 ms, which these tests rely on for the
        // list to fill and the wait dialog to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void listsInternetAppsByTrafficAndTapOpensDetails() {
        // Totals add received and sent over both networks: com.small 3,000,000 + 1,000,000 =
        // 4,000,000 and com.big 2,000,000 + 8,000,000 = 10,000,000, so com.big comes first;
        // com.idle, com.offline and com.refused are not listed.
        install("com.small", 10001, true, new long[]{3_000_000, 0, 0, 1_000_000});
        install("com.big", 10002, true, new long[]{0, 2_000_000, 8_000_000, 0});
        install("com.idle", 10003, true, new long[4]);
        install("com.offline", 10004, false, new long[]{50_000_000, 0, 0, 0});
        install("com.refused", 10005, true, null);
        DataUsage_Activity screen = open(AppStart.mainScreen());
        load();
        RecyclerView list = screen.recyclerView;
        assertEquals(2, list.getAdapter().getItemCount());
        String[][] rows = {{"Label com.big", Formatter.formatFileSize(screen, 10_000_000)},
                {"Label com.small", Formatter.formatFileSize(screen, 4_000_000)}};
        for (int i = 0; i < rows.length; i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            assertEquals(rows[i][0], ((TextView) row.itemView.findViewById(R.id.tv_main_item_name)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.itemView.findViewById(R.id.tv_main_item_download)).getText().toString());
            assertNotNull(((android.widget.ImageView) row.itemView.findViewById(R.id.iv_main_item_laucher)).getDrawable());
        }
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A row tap opens the system's app details screen for that package.
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.big", details.getDataString());
    }

    @Test
    public void waitDialogOnlineToastOffline() {
        MainActivity main = AppStart.mainScreen();
        DataUsage_Activity screen = open(main);
        // Online, the wait dialog is showing as soon as the screen is up, and it is gone once
        // loading has run.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        load();
        assertFalse(wait.isShowing());
        assertNotNull(screen.recyclerView.getAdapter());

        // With both networks down, the screen shows a toast instead of the dialog, and the list
        // still loads.
        AppStart.network(ConnectivityManager.TYPE_WIFI, false);
        AppStart.network(ConnectivityManager.TYPE_MOBILE, false);
        screen = open(main);
        assertEquals("No-Internet", ShadowToast.getTextOfLatestToast());
        assertNull(screen.progressDialog);
        load();
        assertNotNull(screen.recyclerView.getAdapter());
    }

    @Test
    public void bannerIsAddedThenRemovedWhenItFails() {
        MainActivity main = AppStart.mainScreen();
        main.dataUsageLayout.performClick();
        // Only create runs, so the banner can be checked before any posted work; idling then
        // delivers the failing ad load, which empties the container.
        DataUsage_Activity screen = Robolectric.buildActivity(DataUsage_Activity.class, shadowOf(main).getNextStartedActivity()).create().get();
        FrameLayout banner = screen.findViewById(R.id.bannerContainer);
        assertEquals(1, banner.getChildCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, banner.getChildCount());
    }
}
