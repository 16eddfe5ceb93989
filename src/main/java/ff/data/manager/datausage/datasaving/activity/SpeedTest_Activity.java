/*
 * Runs a network speed test screen that measures the average TCP connect time to a host, then the
 * download rate, then the upload rate, and shows each rate as text and on a gauge. The start
 * button launches PingTask. Its onPostExecute starts DownloadTask, whose onPostExecute starts
 * UploadTask, whose onPostExecute re-enables the button, so the three phases always run one after
 * another. All three tasks use the host from SpeedTestSetup.init and port 80. Two tiles switch
 * between cellular and wifi through WifiManager and flip the shared flags that resetTest and
 * setPending read before clearing the displayed values.
 */
package ff.data.manager.datausage.datasaving.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ff.data.manager.datausage.datasaving.R;
import ff.data.manager.datausage.datasaving.view.SpeedGauge;

import speedtest.SpeedTestClient;
import speedtest.SpeedTestSetup;
import transfer.TransferListener;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Views and network flags are public fields so the inner task and listener classes can read and
 * update them directly.
 */
public class SpeedTest_Activity extends AppCompatActivity {

    /**
     * Set once in initViews and read by every task, so initViews must run before the start button
     * can be pressed.
     */
    public String host;
    public Button startButton;
    public AlphaAnimation blinkanimation;
    public TextView downloadText;
    public TextView uploadText;
    public SpeedGauge speedGauge;
    /**
     * testPending and testDone act as a two-state toggle. setPending only acts while testPending
     * is false and leaves it true with testDone false, and resetTest only acts while testDone is
     * false and leaves the reverse.
     */
    public boolean testPending = false;
    public boolean testDone = false;
    public LinearLayout mobileLayout, wifiLayout;
    public ImageView mobileIcon, wifiIcon;
    public TextView downloadUnit, uploadUnit;

    /**
     * Captured in initViews and re-queried on each wifi tile click. ConnectivityManager can return
     * null here, which the checks below allow for.
     */
    public NetworkInfo wifiInfo;
    public android.net.NetworkInfo.State wifiState;
    public boolean wifiOn;
    public boolean cellularActive;
    /**
     * Stays false unless the reflective read in initViews succeeds and reports mobile data as
     * enabled.
     */
    public boolean mobileDataOn = false;

    public SpeedTest_Activity() {
    }

    /**
     * Every findViewById here depends on onCreate having already set the layout. Listeners are
     * wired first, then mobile data is read, and finally the starting state is picked from the
     * current connection.
     */
    public final void initViews() {
        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        // Safe to dereference only because setSupportActionBar was just called with the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        SpeedGauge sizeGauge = new SpeedGauge(this);
        host = SpeedTestSetup.init(this);
        downloadText = findViewById(R.id.textViewDownload);
        uploadText = findViewById(R.id.textViewUpload);
        startButton = findViewById(R.id.buttonTest);
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        TextView Wifi_lable, mobile_lable, down_lable, up_lable;
        // Fades from invisible to opaque over 1000 ms and reverses forever. PingTask starts it on
        // the button and UploadTask.onPostExecute clears it.
        blinkanimation = new AlphaAnimation(0.0f, 1.0f);
        blinkanimation.setDuration(1000);
        blinkanimation.setStartOffset(20);
        blinkanimation.setRepeatMode(Animation.REVERSE);
        blinkanimation.setRepeatCount(Animation.INFINITE);
        downloadText.setTextColor(getResources().getColor(R.color.Black));
        uploadText.setTextColor(getResources().getColor(R.color.Black));
        final String test_u = getResources().getString(R.string.upload);
        final String test_d = getResources().getString(R.string.download);
        final String ping = getResources().getString(R.string.ping);
        mobileIcon = findViewById(R.id.img_mob);
        wifiIcon = findViewById(R.id.img_wifi);
        mobileLayout = findViewById(R.id.lin_mob);
        wifiLayout = findViewById(R.id.lin_wifi);


        down_lable = findViewById(R.id.txt_down);
        downloadUnit = findViewById(R.id.txt_dmb);
        up_lable = findViewById(R.id.txt_upload);
        uploadUnit = findViewById(R.id.txt_umb);
        Wifi_lable = findViewById(R.id.txt_mob_test);
        mobile_lable = findViewById(R.id.txt_mob);
        mobile_lable = findViewById(R.id.txt_wifi_test);
        mobile_lable = findViewById(R.id.txt_wifi);
        // The icons switch before the check, so they show cellular as selected even when the error
        // dialog appears. The first two branches do the same thing, so any tap with mobileDataOn
        // true turns wifi off and resets the texts.
        mobileLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WifiManagerLeak")
            @Override
            public void onClick(View v) {
                mobileIcon.setImageResource(R.drawable.icon_active);
                wifiIcon.setImageResource(R.drawable.icon_unactive);
                if (mobileDataOn == true && wifiOn) {
                    final ProgressDialog progress = ProgressDialog.show(SpeedTest_Activity.this, "Connecting Cellular", "Please wait...", true);
                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(false);
                    // The Handler is created on the UI thread, so the dismiss runs there 3000 ms
                    // later. That delay is fixed and does not wait for the cellular link to come
                    // up.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    }, 3000);
                    // The flags are set right away rather than after the delay, so state changes
                    // even while the progress dialog is still showing.
                    cellularActive = true;
                    wifiOn = false;
                    resetTest();
                } else if (mobileDataOn == true && !wifiOn) {
                    final ProgressDialog progress = ProgressDialog.show(SpeedTest_Activity.this, "Connecting Cellular", "Please wait...", true);
                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    }, 3000);
                    cellularActive = true;
                    wifiOn = false;
                    resetTest();
                } else {
                    new AlertDialog.Builder(SpeedTest_Activity.this).setTitle("Cellular Error").setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.cancel();
                        }
                    }).setMessage("Please Check Your Cellular Connection and Try Again").setCancelable(true).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    }).show();
                }

            }
        });

        wifiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileIcon.setImageResource(R.drawable.icon_unactive);
                wifiIcon.setImageResource(R.drawable.icon_active);
                // Re-read on each click, because the wifiInfo captured at startup goes stale once
                // the user toggles wifi.
                wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // With no wifi NetworkInfo the state is null, which fails both state comparisons.
                // The choice then rests on wifiOn alone.
                wifiState = wifiInfo == null ? null : wifiInfo.getState();
                // A connected or connecting radio, or an earlier choice of wifi, counts as usable
                // without asking the user.
                if (wifiState==NetworkInfo.State.CONNECTED || wifiState==NetworkInfo.State.CONNECTING || wifiOn) {
                    wifiOn = true;
                    setPending();
                } else if (wifiState != NetworkInfo.State.CONNECTED && wifiState != NetworkInfo.State.CONNECTING && !wifiOn) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SpeedTest_Activity.this);
                    alert.setTitle("No Wifi Connection");
                    alert.setMessage("Do you need to open wifi ?");
                    alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Turns wifi on and sets wifiOn at once, without waiting for an actual
                            // connection. The progress dialog only covers a fixed 3000 ms.
                            final ProgressDialog progress = ProgressDialog.show(SpeedTest_Activity.this, "Connecting Wifi", "Please wait...", true);
                            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                            wifiManager.setWifiEnabled(true);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progress.dismiss();
                                }
                            }, 3000);
                            wifiOn = true;
                            setPending();
                        }
                    });
                    alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining clears the values without changing wifiOn.
                            resetTest();
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                } else {
                    wifiOn = true;
                    setPending();
                }
            }
        });
        // getRealMetrics is absent on older platforms. The resulting NoSuchMethodError falls back
        // to getMetrics, which leaves out system decoration areas.
        DisplayMetrics dm = new DisplayMetrics();
        try {
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        } catch (NoSuchMethodError e) {
            getWindowManager().getDefaultDisplay().getMetrics(dm);
        }
        sizeGauge.setSizeoftext((int) ((((dm.xdpi + dm.ydpi) / 2.0f) * 0)));
        speedGauge = findViewById(R.id.speedGauge1);
        mobileDataOn = false;
        // getMobileDataEnabled is a hidden ConnectivityManager method, so it is looked up by
        // reflection on the runtime class. Any exception, such as a missing method or access
        // denial, leaves mobileDataOn false.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataOn = (Boolean) method.invoke(cm);
        } catch (Exception e) {
        }
        startButton.setText(getResources().getString(R.string.start_test));
        // Disabling the button prevents a second chain from starting until UploadTask finishes and
        // re-enables it. Exceptions thrown while starting are silently dropped.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startButton.setText(getResources().getString(R.string.testing));
                    startButton.setEnabled(false);
                    AlphaAnimation scale = new AlphaAnimation(0.0f, 1.0f);
                    scale.setDuration(500);
                    startButton.startAnimation(scale);
                    new PingTask().execute();
                } catch (Exception e) {

                }
            }
        });
        // With wifi connected, setPending clears the texts, but the flags are then forced back to
        // testDone true and testPending false, so a later setPending from the wifi tile acts
        // again. With only mobile data the mirror state is set. With neither, the screen closes
        // through showNetworkError.
        if (wifiInfo != null && wifiInfo.isConnected()) {
            setPending();
            testDone = true;
            testPending = false;
            resetTexts();
            wifiOn = true;
        } else if (mobileDataOn) {
            resetTest();
            testDone = false;
            testPending = true;
            resetTexts();
        } else {
            showNetworkError();
        }


    }

    /**
     * Always clears the texts, and only on the testDone false to true transition also flips the
     * flags. A second call with testDone already true just clears the texts again.
     */
    public void resetTest() {
        resetTexts();
        if (testDone == false) {
            resetTexts();
            testDone = true;
            testPending = false;


        }
    }

    /**
     * Puts both readings back to "0" and restores the start label, whatever phase the test is in.
     */
    public void resetTexts() {


        downloadText.setText("0");
        uploadText.setText("0");
        startButton.setText(getResources().getString(R.string.start_test));

    }

    /**
     * Closing the dialog either way finishes the activity, so the screen cannot be used without a
     * connection at startup.
     */
    public void showNetworkError() {

        new AlertDialog.Builder(this).setTitle("Network Error").setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        }).setMessage("Please Check Your Internet Connection and Try Again").setCancelable(true).setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        }).show();
    }

    /**
     * Acts only when no test is already pending, clearing the texts and moving the flags to
     * pending. Repeated calls with testPending true change nothing.
     */
    public void setPending() {
        if (testPending == false) {
            resetTexts();

            testDone = false;
            testPending = true;
        }
    }


    /**
     * The layout must be set before initViews, because initViews looks up views by id.
     */
    @SuppressLint({"MissingPermission", "NewApi"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speedtest_activity);
        initViews();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the activity. Every other key, such as volume, goes on to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs SpeedTestClient.download on a worker thread. Listener callbacks arrive on that thread
     * and call publishProgress, and onProgressUpdate then runs on the UI thread.
     */
    public class DownloadTask extends AsyncTask<String, Long, Long> {
        public DownloadTask() {
        }

        @Override
        public Long doInBackground(String... str) {
            Long zero = 0L;
            // Publishing zeros first shows "0.00 bits/sec" before the client reports anything.
            publishProgress(zero, zero);
            // The port comes from the second argument. A non-numeric value makes parseInt throw
            // NumberFormatException, and callers always pass "80".
            SpeedTestClient client = new SpeedTestClient(str[0], Integer.parseInt(str[1]));
            client.setListener(new DownloadListener());
            try {
                client.download();
                // An IOException is only logged and still returns zero, so onPostExecute runs and
                // the chain moves on to upload either way.
                return zero;
            } catch (IOException e) {
                e.printStackTrace();
                return zero;
            }
        }

        @Override
        public void onPostExecute(Long l) {
            // Starts the upload phase as soon as download ends, whether or not it succeeded, then
            // drops the gauge to zero.
            new UploadTask().execute(host, "80");
            downloadText.setTextColor(getResources().getColor(R.color.Black));
            speedGauge.setValue(0.00);

        }

        @Override
        public void onProgressUpdate(Long... values) {
            // Only values[0], the rate, is read. For example, 2,500,000 shows "2.50 Mbps", 800
            // shows "800.00 bits/sec", and exactly 1,000,000 fails the strict check and shows
            // "1000.00 Kbps".
            long rate = values[0];
            Log.d("Speed test", " " + (double) rate);
            double speed = rate;
            double mbps = speed / 1000000d;
            String unit = " bits/sec";
            if (rate > 1000000) {
                speed = mbps;
                unit = " Mbps";
            } else if (rate > 1000) {
                speed /= 1000d;
                unit = " Kbps";
            }
            // String.format uses the default locale, so the decimal separator can be a comma.
            downloadText.setText(String.format("%.2f", speed));
            downloadUnit.setText(unit);

            // The gauge always gets the value in Mbps, whichever unit the text shows. At
            // 45,000 the text reads Kbps but the gauge gets 0.045.
            speedGauge.setValue(mbps);
        }

        /**
         * Keeps the latest rate and progress, so each publish carries both: index 0 is the rate
         * and index 1 the progress. Only the first two slots are written.
         */
        public class DownloadListener implements TransferListener {
            public Long[] longs = new Long[3];
            public long lastProgress = 0L;
            public long lastRate = 0L;

            @Override
            public void onUploadRate(long rate) {
            }

            @Override
            public void onDownloadProgress(long progress) {
                // A progress-only callback republishes the last known rate, so the display holds
                // its value until a new rate arrives.
                this.longs[0] = this.lastRate;
                this.longs[1] = progress;
                DownloadTask.this.publishProgress(this.longs);
                this.lastProgress = progress;
            }

            @Override
            public void onUploadProgress(long progress) {
            }

            @Override
            public void onDownloadRate(long rate) {
                this.longs[0] = rate;
                this.longs[1] = this.lastProgress;
                DownloadTask.this.publishProgress(this.longs);
                this.lastRate = rate;
            }
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onPreExecute() {
            downloadText.setTextColor(getResources().getColor(R.color.Black));
            super.onPreExecute();
        }
    }

    /**
     * Opens and immediately closes ten TCP connections to host on port 80 on a worker thread,
     * timing each with nanoTime. The result is only logged, and then the download phase begins.
     */
    public class PingTask extends AsyncTask<String, Void, Long> {
        public PingTask() {
        }

        @Override
        public Long doInBackground(String... str) {
            long totalMillis = 0;
            for (int i = 0; i < 10; i++) {
                try {
                    long start = System.nanoTime();
                    new Socket(InetAddress.getByName(host), 80).close();
                    // Integer division truncates each attempt to whole milliseconds, so 12.9 ms
                    // counts as 12. An attempt that throws adds nothing to the sum.
                    totalMillis += (System.nanoTime() - start) / 1000000;
                } catch (IOException e) {
                    Log.v("multiping", "Pinger80 " + e.toString());
                }
            }
            // The sum is always divided by ten. Ten connections of 25 ms each give 250 / 10 = 25.
            long average = totalMillis / 10;
            Log.d("pinnnggg1", String.valueOf(average));
            return average;
        }

        @Override
        public void onPreExecute() {


            final String ping = getResources().getString(R.string.ping);
            final String wait = getResources().getString(R.string.wait);
            final String test_d = getResources().getString(R.string.download);
            final String test_u = getResources().getString(R.string.upload);


            // Replaces the 500 ms fade started by the click handler with the endless blink for the
            // rest of the run.
            startButton.startAnimation(blinkanimation);
            super.onPreExecute();
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onPostExecute(Long l) {
            Log.d("pinnnggg", String.valueOf(l));
            super.onPostExecute(l);
            // Always starts the download phase, whatever the average was.
            new DownloadTask().execute(host, "80");
        }
    }

    /**
     * Last phase of the chain. rateSum and updateCount are written from the listener on the worker
     * thread.
     */
    public class UploadTask extends AsyncTask<String, Long, Long> {
        public double rateSum = 0.0d;
        public int updateCount = 0;

        public UploadTask() {
        }

        @Override
        public Long doInBackground(String... str) {
            Long zero = 0L;
            // Publishes zeros so the upload reading starts at "0.00 bits/sec". Failures are
            // handled the same way as in DownloadTask.
            publishProgress(zero, zero);
            SpeedTestClient client = new SpeedTestClient(str[0], Integer.parseInt(str[1]));
            client.setListener(new UploadListener());
            try {
                client.upload();
                return zero;
            } catch (IOException e) {
                e.printStackTrace();
                return zero;
            }
        }

        @Override
        public void onPostExecute(Long l) {
            uploadText.setTextColor(getResources().getColor(R.color.Black));

            // Ends the run: re-enables the button, stops the blink, offers a repeat and zeroes the
            // gauge.
            startButton.setEnabled(true);
            startButton.clearAnimation();
            startButton.setText(getResources().getString(R.string.test_again));
            speedGauge.setValue(0.00);

        }

        @Override
        public void onProgressUpdate(Long... values) {
            long rate = values[0];
            double speed = rate;
            double mbps = speed / 1000000d;
            String unit = "bits/sec";
            // The thresholds match DownloadTask, but these unit strings have no leading space. A
            // rate of 45,000 shows "45.00" with "Kbps".
            if (rate > 1000000) {
                speed = mbps;
                unit = "Mbps";
            } else if (rate > 1000) {
                speed /= 1000d;
                unit = "Kbps";
            }
            uploadText.setText(String.format("%.2f", speed));
            uploadUnit.setText(unit);
            speedGauge.setValue(mbps);
        }

        @Override
        public void onPreExecute() {
            uploadText.setTextColor(getResources().getColor(R.color.Black));
            super.onPreExecute();
        }

        @Override
        public void onCancelled() {
        }

        /**
         * Pairs the latest upload rate with the latest progress in each publish. Only the rate is
         * displayed.
         */
        public class UploadListener implements TransferListener {
            public long lastProgress = 0;
            public long lastRate = 0;

            public UploadListener() {
            }

            @Override
            public void onUploadRate(long rate) {
                // Called on the worker thread. publishProgress queues the UI update, and the
                // running sum and count are updated after it.
                UploadTask.this.publishProgress(rate, this.lastProgress);
                this.lastRate = rate;
                // rateSum adds up every reported rate, and updateCount counts those callbacks.
                UploadTask.this.rateSum = UploadTask.this.rateSum + rate;
                UploadTask.this.updateCount++;
            }

            @Override
            public void onDownloadProgress(long progress) {
            }

            @Override
            public void onUploadProgress(long progress) {
                // Republishes the last rate with the new progress, so the reading only changes
                // when onUploadRate fires.
                UploadTask.this.publishProgress(this.lastRate, progress);
                this.lastProgress = progress;
            }

            @Override
            public void onDownloadRate(long rate) {
            }
        }
    }
}
