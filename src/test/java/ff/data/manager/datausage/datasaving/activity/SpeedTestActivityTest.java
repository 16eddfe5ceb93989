/*
 * Robolectric tests for the speed test screen, reached from the main screen's button, and for its
 * SpeedGauge view. Network state is set with AppStart.network before the screen opens; one test
 * serves the transfers from SpeedTestServer on port 80 and another leaves that server unstarted.
 * runTest presses Start and then runs the main looper by hand, one message at a time, sleeping
 * while the work outside the looper has posted nothing, until the button is enabled again. The
 * other tests drive the screen's dialogs, the progress callbacks of DownloadTask and UploadTask,
 * and the gauge's scaling and drawing directly.
 */
package ff.data.manager.datausage.datasaving.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import ff.data.manager.datausage.datasaving.AppStart;
import ff.data.manager.datausage.datasaving.R;
import ff.data.manager.datausage.datasaving.view.SpeedGauge;
import speedtest.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {

    /**
     * Reaches the screen the way a user would: the main screen's speed test button, then the
     * activity that click started.
     */
    static SpeedTest_Activity open() {
        MainActivity main = AppStart.mainScreen();
        main.speedTestButton.performClick();
        return AppStart.follow(main, SpeedTest_Activity.class);
    }

    /** Presses Start and waits for the chain to end; returns the largest gauge value seen. */
    static double runTest(SpeedTest_Activity screen) throws InterruptedException {
        screen.startButton.performClick();
        // Right after the press the button says testing and is disabled; its re-enabling is the
        // signal that the chain of transfers has ended.
        assertEquals(screen.getString(R.string.testing), screen.startButton.getText().toString());
        assertFalse(screen.startButton.isEnabled());
        double gauge = 0;
        // Bounded by 60 seconds of wall-clock time because the transfers run on real threads; the
        // asserts after the loop fail if the button never comes back.
        for (long end = System.currentTimeMillis() + 60000; !screen.startButton.isEnabled() && System.currentTimeMillis() < end; ) {
            // one message at a time, so that every value the gauge is given is seen
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                // An idle looper means nothing has been posted yet, so the loop sleeps briefly
                // instead of spinning.
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // Sampled after each message so a short peak is kept even though the gauge ends at
            // zero.
            gauge = Math.max(gauge, screen.speedGauge.speed);
        }
        assertTrue(screen.startButton.isEnabled());
        assertEquals(screen.getString(R.string.test_again), screen.startButton.getText().toString());
        assertEquals(0, screen.speedGauge.speed, 0);
        return gauge;
    }

    @Test
    public void measuresDownloadAndUploadWithTheServer() throws Exception {
        AppStart.network(ConnectivityManager.TYPE_WIFI, true);
        // The server is stopped in finally so a failed assert does not leave port 80 taken for the
        // next test.
        HttpServer server = SpeedTestServer.start(80);
        try {
            SpeedTest_Activity screen = open();
            // With Wi-Fi up the screen targets localhost, where the server above listens.
            assertEquals("localhost", screen.host);
            assertTrue(runTest(screen) > 0);
            assertTrue(Double.parseDouble(screen.downloadText.getText().toString()) > 0);
            assertTrue(Double.parseDouble(screen.uploadText.getText().toString()) > 0);
            // The download unit carries a leading space and the upload unit does not, as
            // ratesShowInTheirUnits also shows.
            assertTrue(screen.downloadUnit.getText().toString().matches(" (Mbps|Kbps)"));
            assertTrue(screen.uploadUnit.getText().toString().matches("Mbps|Kbps"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreachableServerStillEndsTheTest() throws Exception {
        AppStart.network(ConnectivityManager.TYPE_WIFI, true);
        SpeedTest_Activity screen = open();
        // With no server started, the largest gauge value is zero, yet the button is re-enabled
        // and both rates read 0.00.
        assertEquals(0, runTest(screen), 0);
        assertEquals("0.00", screen.downloadText.getText().toString());
        assertEquals("0.00", screen.uploadText.getText().toString());
    }

    static String latestTitle() {
        // Reads the title through the dialog's shadow, since AlertDialog has no public getter for
        // it.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString();
    }

    @Test
    public void noNetworkShowsErrorAndSelectorsShowTheirDialogs() {
        AppStart.network(ConnectivityManager.TYPE_WIFI, false);
        AppStart.network(ConnectivityManager.TYPE_MOBILE, false);
        SpeedTest_Activity screen = open();
        // Kept so its neutral button can be pressed after the other dialogs have been shown on top
        // of it.
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Network Error", latestTitle());
        screen.mobileLayout.performClick();
        assertEquals("Cellular Error", latestTitle());
        screen.wifiLayout.performClick();
        assertEquals("No Wifi Connection", latestTitle());
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the dialog's queued button handling, which finishes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cellularAloneIsTakenWhenTapped() {
        AppStart.network(ConnectivityManager.TYPE_WIFI, false);
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // Registers the telephony manager for the default data subscription with mobile data on,
        // so cellular is found available while Wi-Fi is off.
        shadowOf(phone).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), phone);
        shadowOf(phone).setDataEnabled(true);
        SpeedTest_Activity screen = open();
        screen.mobileLayout.performClick();
        assertEquals("Connecting Cellular", latestTitle());
        assertTrue(screen.cellularActive);
    }

    @Test
    public void ratesShowInTheirUnits() {
        AppStart.network(ConnectivityManager.TYPE_WIFI, true);
        SpeedTest_Activity screen = open();
        // A task bound to this screen; calling onProgressUpdate directly checks formatting without
        // any transfer.
        SpeedTest_Activity.DownloadTask download = screen.new DownloadTask();
        long[] rates = {2_500_000, 1_000_000, 45_000, 0};
        // 1,000,000 exactly stays in Kbps as 1000.00, so the switch to Mbps lies above it; zero
        // falls to bits/sec; each rate reaches the gauge divided by 1,000,000.
        String[][] shown = {{"2.50", " Mbps"}, {"1000.00", " Kbps"}, {"45.00", " Kbps"}, {"0.00", " bits/sec"}};
        for (int i = 0; i < rates.length; i++) {
            download.onProgressUpdate(rates[i], 0L);
            assertEquals(shown[i][0], screen.downloadText.getText().toString());
            assertEquals(shown[i][1], screen.downloadUnit.getText().toString());
            assertEquals(rates[i] / 1e6, screen.speedGauge.speed, 1e-9);
        }
        SpeedTest_Activity.UploadTask upload = screen.new UploadTask();
        upload.onProgressUpdate(45_000L, 0L);
        // The upload unit has no leading space, unlike the download unit.
        assertEquals("Kbps", screen.uploadUnit.getText().toString());
    }

    @Test
    public void gaugeScalesBandsAndDrawsNeedle() {
        AppStart.network(ConnectivityManager.TYPE_WIFI, true);
        SpeedGauge gauge = open().speedGauge;
        // each band goes on from the one below it; 50 and above hold the right end
        float[][] bands = {{2, 10}, {5.5f, 25.5f}, {10, 30}, {11, 30.5f}, {15, 32.5f}, {19.99f, 34.995f}, {45, 47.5f}, {49, 49.5f}, {50, 50}, {70, 50}};
        // scaleSpeed maps 0 to 5 at five units each onto 0 to 25, 5 to 10 at one each onto 25 to
        // 30, and 10 to 50 at half each onto 30 to 50, capped at 50; for example 15 gives 30 + 5 ×
        // 0.5 = 32.5 and 70 gives 50.
        for (float[] band : bands) {
            assertEquals(band[1], gauge.scaleSpeed(band[0]), 0.01f);
        }
        // Gives the view a 600 by 350 frame before drawing, since no window lays it out.
        gauge.layout(0, 0, 600, 350);
        gauge.setValue(5);
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 350, Bitmap.Config.ARGB_8888));
        gauge.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // 51 ticks, then the needle: speed 5 sits at the top of the arc, under the label 5
        assertEquals(52, drawn.getLinePaintHistoryCount());
        // Speed 5 scales to 25, the middle of the 0 to 50 scale, so the needle ends straight above
        // the centre: x is half the 600 width.
        assertEquals(300, drawn.getDrawnLine(51).stopX, 0.5f);
        assertEquals(330 - 250, drawn.getDrawnLine(51).stopY, 0.5f);
        // Labels are drawn from 50 down to 0; their uneven steps follow the bands of scaleSpeed.
        String[] labels = {"50", "40", "30", "20", "10", "5", "4", "3", "2", "1", "0"};
        assertEquals(labels.length, drawn.getTextHistoryCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], drawn.getDrawnTextEvent(i).text);
        }
    }
}
