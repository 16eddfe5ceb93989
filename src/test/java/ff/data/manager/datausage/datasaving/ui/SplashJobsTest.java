/*
 * Robolectric tests for the launch flow and the splash screen's buttons. Each test reaches
 * SplashActivity through AppStart.launchTo, by which time LauncherActivity.adConfig holds values
 * from string resources. Start opens the main screen only once Dexter reports all three
 * permissions granted; rate, share, more apps and policy each start their own intent or show a
 * toast, and back goes through ExitActivity's dialog. Started intents and toasts are read from
 * Robolectric shadows, and Dexter's answer is played by calling its activity's permission
 * callback.
 */
package ff.data.manager.datausage.datasaving.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.karumi.dexter.DexterActivity;

import java.io.File;

import ff.data.manager.datausage.datasaving.AppStart;
import ff.data.manager.datausage.datasaving.R;
import ff.data.manager.datausage.datasaving.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashJobsTest {

    private SplashActivity start() {
        return AppStart.launchTo(SplashActivity.class);
    }

    @Test
    public void launcherFillsAdConfigAndOpensSplash() {
        SplashActivity splash = start();
        // The static adConfig holds the ad unit and link values from string resources.
        assertEquals(splash.getString(R.string.admob_inter), LauncherActivity.adConfig.getAdMobInter());
        assertEquals(splash.getString(R.string.admob_banner), LauncherActivity.adConfig.getAdMobBanner());
        assertEquals(splash.getString(R.string.privacy_policy), LauncherActivity.adConfig.getPrivacy());
        assertEquals(splash.getString(R.string.more_apps), LauncherActivity.adConfig.getMoreapps());
        assertTrue(splash.btnStart.hasOnClickListeners());
        assertTrue(splash.btnPolicy.hasOnClickListeners());
        assertNotNull(splash.findViewById(R.id.bannerContainer));
    }

    @Test
    public void startOpensMainScreenOnlyWithAllPermissions() {
        SplashActivity splash = start();
        splash.btnStart.performClick();
        // Dexter asks through its own screen; the user refuses there
        DexterActivity ask = AppStart.follow(splash, DexterActivity.class);
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        ask.onRequestPermissionsResult(42, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every activity start the splash recorded, Dexter's included, and checks none
        // targets MainActivity; an intent without a component compares as "null".
        for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
            assertNotEquals(MainActivity.class.getName(), String.valueOf(next.getComponent() == null ? null : next.getComponent().getClassName()));
        }
        // the refusal ended Dexter's request: granted now, the next press opens the main screen
        AppStart.grantSplashPermissions();
        splash.btnStart.performClick();
        // With all three permissions granted, the next recorded start is MainActivity itself, with
        // no Dexter screen in between.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateOpensStorePageOrToasts() {
        SplashActivity splash = start();
        splash.btnRate.performClick();
        Intent market = shadowOf(splash).getNextStartedActivity();
        // The first press opens the store page for this package with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().endsWith("details?id=" + splash.getPackageName()));

        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, which sends the second press to its toast.
        shadowOf(splash.getApplication()).checkActivities(true);
        splash.btnRate.performClick();
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWritesImageAndOpensChooser() throws Exception {
        // Permissions are granted before starting; the share writes image.png to the external
        // cache dir.
        AppStart.grantSplashPermissions();
        SplashActivity splash = start();
        splash.btnShare.performClick();
        assertTrue(new File(splash.getExternalCacheDir(), "image.png").length() > 0);
        Intent chooser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + splash.getPackageName()));
        // the written image goes with it, readable by the app that takes it
        android.net.Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI opens through the content resolver to as many bytes as the file holds.
        assertEquals(new File(splash.getExternalCacheDir(), "image.png").length(), splash.getContentResolver().openInputStream(image).available());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void moreAppsNeedsNetwork() {
        SplashActivity splash = start();
        ConnectivityManager cm = splash.getSystemService(ConnectivityManager.class);
        // An active, connected Wi-Fi network lets the press open the more-apps link from adConfig.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        splash.btnMore.performClick();
        assertEquals(LauncherActivity.adConfig.getMoreapps(), shadowOf(splash).getNextStartedActivity().getDataString());

        shadowOf(cm).setActiveNetworkInfo(null);
        splash.btnMore.performClick();
        // With no active network nothing is started and a toast is shown instead.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals("No Internet Connection..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void policyLoadsPrivacyLink() {
        SplashActivity splash = start();
        splash.btnPolicy.performClick();
        PolicyActivity policy = AppStart.follow(splash, PolicyActivity.class);
        // The policy screen's content root holds the WebView as its first child.
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(LauncherActivity.adConfig.getPrivacy(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = AppStart.TaskShadow.class)
    public void backAsksToExit() {
        // closedApp is static, so it is reset before the run; TaskShadow applies only to this
        // test.
        AppStart.TaskShadow.closedApp = false;
        SplashActivity splash = start();
        splash.onBackPressed();
        // Back on the splash does not finish it; it starts ExitActivity, which shows a dialog.
        assertFalse(splash.isFinishing());
        ExitActivity no = AppStart.follow(splash, ExitActivity.class);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No finishes only ExitActivity and leaves closedApp false.
        assertTrue(no.isFinishing());
        assertFalse(AppStart.TaskShadow.closedApp);

        splash.onBackPressed();
        ExitActivity yes = AppStart.follow(splash, ExitActivity.class);
        dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(yes.isFinishing());
        // Yes finishes ExitActivity and sets TaskShadow.closedApp.
        assertTrue(AppStart.TaskShadow.closedApp);
    }
}
