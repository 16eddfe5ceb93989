/*
 * Robolectric helpers for the activity tests: launchTo builds LauncherActivity, and follow turns
 * each activity's next started intent into the expected screen, asserting its class first.
 * mainScreen and mainScreenAsIs grant what the splash screen checks and press Start. recorder
 * starts the service the main screen asked for, and network and allowUsageAccess set device state.
 * Two shadows stand in for task and app-op behaviour, taking effect only in tests whose
 * configuration lists them.
 */
package ff.data.manager.datausage.datasaving;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import ff.data.manager.datausage.datasaving.activity.MainActivity;
import ff.data.manager.datausage.datasaving.service.BackGround_service;
import ff.data.manager.datausage.datasaving.ui.LauncherActivity;
import ff.data.manager.datausage.datasaving.ui.SplashActivity;

/** Test helper: starts the app as the launcher does and follows the screens it opens. */
public class AppStart {

    public static <T extends Activity> T follow(Activity from, Class<T> next) {
        // Pops the oldest started intent not yet read, so each call follows exactly one start;
        // with none started, the next line fails on null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        // Building with the captured intent keeps its extras, and setup runs the activity through
        // create, start and resume.
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    public static <T extends Activity> T launchTo(Class<T> next) {
        // LauncherActivity starts SplashActivity and finishes inside onCreate, so its first
        // started intent is the splash screen's.
        return follow(Robolectric.buildActivity(LauncherActivity.class).setup().get(), next);
    }

    /** Grants the splash screen's permissions and usage access, then presses Start. */
    public static MainActivity mainScreen() {
        allowUsageAccess(true);
        return mainScreenAsIs();
    }

    /** Grants the splash screen's permissions, then presses Start, leaving usage access as it is. */
    public static MainActivity mainScreenAsIs() {
        // Permissions are granted before the launch, so they are already in place when the splash
        // screen is created.
        grantSplashPermissions();
        SplashActivity splash = launchTo(SplashActivity.class);
        splash.btnStart.performClick();
        return follow(splash, MainActivity.class);
    }

    public static void grantSplashPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Starts the recorder that the main screen asked for, and lets it take its first sample. */
    public static BackGround_service recorder() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackGround_service.class.getName(), intent.getComponent().getClassName());
        // create runs onCreate, which opens the database and posts the first sample; startCommand
        // passes the intent on as a start.
        BackGround_service service = Robolectric.buildService(BackGround_service.class, intent).create().startCommand(0, 1).get();
        // Runs the posted first sample without moving the clock, so the counters now become the
        // baseline and the next sample waits a full INTERVAL.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Sets whether the device's network of this type is connected. */
    public static void network(int type, boolean connected) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(type,
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    public static void allowUsageAccess(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /**
     * The device's side of the task: Robolectric finishes only the calling activity and sends an
     * up navigation nowhere, so these are recorded.
     */
    @Implements(Activity.class)
    public static class TaskShadow extends ShadowActivity {
        public static boolean closedApp;
        public static Intent upIntent;

        @Implementation
        @Override
        protected void finishAffinity() {
            // A static flag, so a test can read it after the activity has finished; nothing here
            // resets it between tests.
            closedApp = true;
            super.finishAffinity();
        }

        @Implementation
        protected boolean navigateUpTo(Intent intent) {
            upIntent = intent;
            // Returning true reports the navigation as handled without starting any activity.
            return true;
        }
    }

    /**
     * The system stops a watcher after its callback returns; Robolectric's shadow breaks when a
     * watcher stops itself while several are called, so the stop is posted.
     */
    @Implements(AppOpsManager.class)
    public static class AppOpsShadow extends ShadowAppOpsManager {
        @Implementation
        @Override
        protected void stopWatchingMode(AppOpsManager.OnOpChangedListener listener) {
            // The stop runs only once the main looper is idled, after the current round of watcher
            // calls has finished.
            new Handler(Looper.getMainLooper()).post(() -> super.stopWatchingMode(listener));
        }
    }
}
