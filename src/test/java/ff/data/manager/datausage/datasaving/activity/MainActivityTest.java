/*
 * Robolectric tests that feed fake TrafficStats counters to the main screen and check what it
 * shows: mobile and Wi-Fi usage since a stored snapshot, a ring filled as a share of the data
 * limit, the limit dialog, the periodic refresh, the usage-access and phone-state gates, and the
 * links to other screens. The counters are static in ShadowTrafficStats, so each test sets them
 * with counters() before a screen reads them. It then moves them and either calls updateUsage() or
 * advances the main looper clock so a refresh runs. Wi-Fi figures are the totals minus the mobile
 * counters, and refreshes() shows whether a screen's loop is still queued.
 */
package ff.data.manager.datausage.datasaving.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Formatter;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import android.app.Dialog;

import ff.data.manager.datausage.datasaving.AppStart;
import ff.data.manager.datausage.datasaving.R;
import ff.data.manager.datausage.datasaving.service.BackGround_service;

/**
 * Both AppStart shadows apply to every test in this class; the up-navigation test reads
 * TaskShadow.upIntent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.AppOpsShadow.class, AppStart.TaskShadow.class})
public class MainActivityTest {
    // 1,000,000 bytes, the unit in which the expected texts and percentages below are worked out.
    static final int MB = 1000 * 1000;

    // Sets the four static counters: mobile received and sent, then device-wide received and sent.
    // Totals include mobile traffic, so callers keep totalRx + totalTx at least the mobile sum.
    static void counters(int mobileRx, int mobileTx, int totalRx, int totalTx) {
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setTotalTxBytes(totalTx);
    }

    /** The ring's progress or text, as it draws them. */
    static <T> T ring(MainActivity main, String field) {
        // Reads a private field of the ring view by reflection; T is inferred from the cast at the
        // call site, so a wrong cast fails there with ClassCastException.
        return ReflectionHelpers.getField(main.usageProgress, field);
    }

    static void idle() {
        // Runs every main-looper task that is already due without moving the clock, so delayed
        // refresh runs stay queued; idleFor is used where a refresh must fire.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The refresh runs of this screen that wait in the main thread's queue. */
    static int refreshes(MainActivity main) {
        int count = 0;
        // Walks the main queue's private linked list from its head through each message's next
        // field, counting pending messages without running them.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            // A callback counts only if its class is nested in MainActivity and its outer
            // reference this$0 is this very screen, so refresh runs of any other MainActivity
            // instance are left out.
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(MainActivity.class.getName() + "$")
                    && ReflectionHelpers.getField(m.getCallback(), "this$0") == main) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void mainScreenShowsUsageSinceSnapshotAgainstLimit() {
        // Snapshot figures: mobile 4 + 1 = 5 MB, Wi-Fi (20 + 5) - 5 = 20 MB.
        counters(4 * MB, 1 * MB, 20 * MB, 5 * MB);
        AppStart.allowUsageAccess(false);
        AppStart.mainScreenAsIs();
        // granting usage access takes the snapshot
        AppStart.allowUsageAccess(true);
        // Runs the work posted by the grant so the snapshot is stored before the counters move.
        idle();
        counters(14 * MB, 6 * MB, 70 * MB, 30 * MB);
        // A new screen loads the stored snapshot: mobile 14 + 6 = 20 MB less 5 MB gives 15 MB;
        // Wi-Fi (70 + 30) - 20 = 80 MB less 20 MB gives 60 MB.
        MainActivity main = AppStart.mainScreenAsIs();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(Formatter.formatFileSize(app, 15 * MB), main.mobileText.getText().toString());
        assertEquals(Formatter.formatFileSize(app, 60 * MB), main.wifiText.getText().toString());
        // 75 MB of the default 150 MB limit
        assertEquals(50f, (float) ring(main, "progress"), 0.01f);
        assertEquals("75.0MB", (String) ring(main, "text"));
        assertEquals("150MB", main.overLimitMsg.getText().toString());

        // Only Wi-Fi grows: received total rises by 30 MB, so Wi-Fi since the snapshot becomes 90
        // MB and usage 15 + 90 = 105 MB, which is 70% of 150.
        counters(14 * MB, 6 * MB, 100 * MB, 30 * MB);
        // Advancing the clock one second lets the screen's queued refresh run, with no explicit
        // updateUsage() call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Formatter.formatFileSize(app, 90 * MB), main.wifiText.getText().toString());
        assertEquals(70f, (float) ring(main, "progress"), 0.01f);
    }

    // Clicks the limit row and returns the dialog it opened, the most recent one ShadowDialog
    // recorded.
    private Dialog openLimitDialog(MainActivity main) {
        main.setLimitLayout.performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void saveLimit(Dialog dialog, String limit) {
        ((EditText) dialog.findViewById(R.id.edtlimit)).setText(limit);
        // The value is typed as given, so an empty string reaches the screen's check, which
        // refuses it with a toast.
        dialog.findViewById(R.id.lin_dial_save).performClick();
    }

    @Test
    public void limitDialogSavesMbOrGbAndRingFollows() {
        // mobile traffic that stops before the saves
        counters(2 * MB, 0, 2 * MB, 0);
        // 2 MB of mobile traffic and no Wi-Fi, constant until the second save.
        MainActivity main = AppStart.mainScreen();
        Dialog dialog = openLimitDialog(main);
        ((RadioButton) dialog.findViewById(R.id.radio_gb)).setChecked(true);
        saveLimit(dialog, "2");
        // A GB limit is kept in MB as 2 * 1024 = 2048; this label has a space, while a GB limit
        // loaded on start shows "2GB".
        assertEquals(2048, MainActivity.dataLimit);
        assertEquals("2 GB", main.overLimitMsg.getText().toString());

        // MB shows checked and the radios are left alone: the limit is saved in MB, below the
        // usage so far, which the save resets first
        counters(2 * MB, 0, 152 * MB, 0);
        dialog = openLimitDialog(main);
        assertTrue(((RadioButton) dialog.findViewById(R.id.radio_mb)).isChecked());
        saveLimit(dialog, "100");
        // Usage so far is 150 MB of Wi-Fi (152 total minus 2 mobile) against the new 100 MB limit,
        // yet no limit toast appears.
        assertEquals(100, MainActivity.dataLimit);
        assertNull(ShadowToast.getTextOfLatestToast());
        // each save restarts the one refresh loop
        assertEquals(1, refreshes(main));
        // After the reset only the Wi-Fi gain counts: 20 MB more received and 5 MB sent make 25 MB
        // of 100, so 25%; mobile has not moved and shows zero.
        counters(2 * MB, 0, 172 * MB, 5 * MB);
        main.updateUsage();
        assertEquals(Formatter.formatFileSize(main, 0), main.mobileText.getText().toString());
        assertEquals(25f, (float) ring(main, "progress"), 0.01f);

        dialog = openLimitDialog(main);
        saveLimit(dialog, "");
        assertEquals("Enter data limit", ShadowToast.getTextOfLatestToast());
        // The refusal writes nothing: neither the preference nor the static limit changes.
        assertEquals("100", main.preferences.getString("limit", null));
        assertEquals(100, MainActivity.dataLimit);
        // the refused value leaves the usage as it was
        assertEquals(25f, (float) ring(main, "progress"), 0.01f);
    }

    @Test
    public void passingTheLimitBetweenRefreshesWarnsAndStops() {
        counters(0, 0, 0, 0);
        MainActivity main = AppStart.mainScreen();
        // 200 MB of Wi-Fi passes the default 150 MB limit between two refreshes.
        counters(0, 0, 200 * MB, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Your limit is completed", ShadowToast.getTextOfLatestToast());
        // On passing the limit the screen also puts "0" in the ring and the Wi-Fi field and leaves
        // no refresh queued, so the loop ends instead of reposting.
        assertEquals("0", (String) ring(main, "text"));
        assertEquals("0", main.wifiText.getText().toString());
        assertEquals(0, refreshes(main));
    }

    @Test
    public void closingTheScreenStopsItsRefresh() {
        // AppStart.mainScreen() runs first for its setup; the screen under test is a separate
        // instance built on the next line.
        AppStart.mainScreen();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, refreshes(screen.get()));
        // Destroying the screen must take its refresh runnable out of the main queue.
        screen.pause().stop().destroy();
        assertEquals(0, refreshes(screen.get()));
    }

    @Test
    public void usageUnderOneMegabyteCountsAsAFraction() {
        counters(0, 0, 0, 0);
        MainActivity main = AppStart.mainScreen();
        counters(0, 0, 500_000, 0);
        main.updateUsage();
        // 500,000 bytes show as 0.48828125 MB, which is exactly 500,000 / 1024 / 1000, not 0.5.
        assertEquals("0.48828125MB", (String) ring(main, "text"));
        assertEquals(0.33f, (float) ring(main, "progress"), 0.001f);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void commaDecimalLocaleReadsTheUsage() {
        counters(0, 0, 75 * MB, 0);
        MainActivity main = AppStart.mainScreen();
        // Under a German locale the ring text keeps a point as decimal separator, the same text as
        // the default-locale test.
        assertEquals("75.0MB", (String) ring(main, "text"));
    }

    @Test
    public void storedGbLimitCountsInMbOnStart() {
        counters(0, 0, 0, 0);
        // One screen writes the preferences directly and a second screen, started after, reads
        // them; "limit" holds the number and "size" the unit, both as strings.
        AppStart.mainScreen().preferences.edit().putString("limit", "2").putString("size", "GB").commit();
        MainActivity main = AppStart.mainScreen();
        // 2 GB becomes 2048 MB on start, the same conversion as a dialog save.
        assertEquals(2048, MainActivity.dataLimit);
        assertEquals("2GB", main.overLimitMsg.getText().toString());
    }

    @Test
    public void usageAccessGatesSnapshotAndService() {
        // Mobile 1 MB and total 3 MB, so the snapshot should hold 1 MB mobile and 3 - 1 = 2 MB
        // Wi-Fi.
        counters(1 * MB, 0, 3 * MB, 0);
        AppStart.allowUsageAccess(false);
        MainActivity main = AppStart.mainScreenAsIs();
        Application app = RuntimeEnvironment.getApplication();
        // Without access the screen sends the user to the system usage-access settings and starts
        // no background service.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        AppStart.allowUsageAccess(true);
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        // Granting access and running the queued work starts BackGround_service by explicit
        // component.
        assertEquals(BackGround_service.class.getName(), service.getComponent().getClassName());
        // Reloads the baselines through loadStoredData() before comparing them with the snapshot
        // figures.
        main.loadStoredData();
        assertEquals(1 * MB, main.mobileBaseline);
        assertEquals(2 * MB, main.wifiBaseline);
    }

    @Test
    public void missingPhoneStateIsAskedFor() {
        AppStart.mainScreen();
        Application app = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE is denied before a fresh screen is built, and that screen must request
        // it with request code 37.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(37, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void entriesOpenTheirScreensAndUpReturns() {
        MainActivity main = AppStart.mainScreen();
        main.dataUsageLayout.performClick();
        DataUsage_Activity usage = AppStart.follow(main, DataUsage_Activity.class);
        main.graphLayout.performClick();
        Graph_Activity graph = AppStart.follow(main, Graph_Activity.class);
        main.speedTestButton.performClick();
        SpeedTest_Activity speed = AppStart.follow(main, SpeedTest_Activity.class);
        for (android.app.Activity screen : new android.app.Activity[]{usage, graph, speed}) {
            // upIntent is cleared before each screen so the assert sees only what that screen's
            // own home press recorded.
            AppStart.TaskShadow.upIntent = null;
            assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
            assertEquals(MainActivity.class.getName(), AppStart.TaskShadow.upIntent.getComponent().getClassName());
        }
    }
}
