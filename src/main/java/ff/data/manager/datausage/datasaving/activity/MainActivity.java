/*
 * Shows the mobile and Wi-Fi traffic counted since a stored baseline against a data limit in
 * megabytes, and refreshes the figures once a second. onCreate loads the ads and then calls
 * setupViews, which reads the limit and unit from the default preferences, opens UsageDatabase,
 * has loadStoredData read the baselines and limit from it, and starts the refresh loop through
 * scheduleUpdate. updateUsage turns the TrafficStats counters into per-network texts and a
 * percentage on the donut ring. When the total reaches the limit, it zeroes the stored usage rows
 * and stops the loop. The limit dialog stores a new limit, saves the current counters as fresh
 * baselines and restarts the loop, while usage access is checked through AppOpsManager and, once
 * granted, triggers a snapshot and starts BackGround_service.
 */
package ff.data.manager.datausage.datasaving.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import database.UsageDatabase;

import ff.data.manager.datausage.datasaving.R;
import ff.data.manager.datausage.datasaving.service.BackGround_service;
import ff.data.manager.datausage.datasaving.ui.LauncherActivity;

import java.io.IOException;
import java.text.DecimalFormat;

import admediation.AdManager;

import aderror.AdError;

import adlistener.InterstitialListener;

public class MainActivity extends AppCompatActivity

{
    /**
     * Unit chosen in the limit dialog: 0 for GB and 1 for MB. It is saved with the limit, and
     * loadStoredData multiplies by 1024 only when the stored unit is "0".
     */
    public int unitIndex;
     /**
      * Limit figure from the "limit" preference, used to prefill the dialog's field; only
      * setupViews assigns it.
      */
     public int limitValue;
    public SharedPreferences preferences;
    public LinearLayout setLimitLayout,dataUsageLayout,graphLayout;
    /**
     * tempValue is scratch text shared by the dialog's save handler and loadStoredData, so either
     * can overwrite it. limitUnit holds the unit code read with the limit, and unitLabel the
     * "size" preference text.
     */
    public String tempValue,limitUnit,unitLabel;

    /**
     * Limit in megabytes once converted; it is static, so all instances share it. setupViews sets
     * it from the preference, and loadStoredData replaces it when the database holds a limit row.
     */
    public static int dataLimit=0;
    public TextView mobileText,wifiText,overLimitMsg;
    /**
     * mobileUsage and wifiUsage hold usage since the baseline when the counter is at or above it,
     * otherwise the raw counter. The baselines are the counters saved by saveUsageSnapshot.
     */
    public long mobileUsage,wifiUsage,mobileBaseline,wifiBaseline;
     public DonutProgress usageProgress;
    public Context appContext;
    public Button speedTestButton;
    /**
     * Last total usage in megabytes parsed by updateUsage; a formatted total that matches no unit
     * suffix leaves the previous value in place.
     */
    public static float usageMb=0;
    /**
     * Opened in setupViews; each saveUsageSnapshot closes it and puts a new instance here.
     */
    public UsageDatabase database;
    /**
     * Each scheduleUpdate replaces this, so removeCallbacks must go through the field to reach the
     * handler holding the pending run.
     */
    public Handler handler = new Handler();
    /**
     * The refresh loop's pending run, posted on handler by scheduleUpdate.
     */
    public Runnable refreshLoop;
    public RadioButton selectedRadio;
    /**
     * The three cursor fields are reassigned and closed on every loadStoredData call.
     */
    public Cursor wifiCursor = null;
    public Cursor mobileCursor = null;
    public Cursor limitCursor = null;
   public InterstitialAd interstitialAd;

    /**
     *  Override methods
     *  */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        Graph_Activity.loadBannerAd(this,(FrameLayout) findViewById(R.id.admobView));

        initAds();

        // The ad object must exist before loadInterstitialAd, whose null check would otherwise
        // skip the request.
        setupInterstitialAd(this);
        loadInterstitialAd();

        // setupViews assigns appContext, which checkUsageAccess reads; onStart and onResume run
        // after onCreate, so their checks find it set.
        setupViews();
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Pause and resume are forwarded to AdManager.
        AdManager.onPause(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AdManager.onResume(this);

        // hasAllPermissions calls checkUsageAccess, which opens the usage access settings when
        // access is not allowed, so this check also has that side effect.
        if (hasAllPermissions())
        {
            readIntentExtras();
        }
    }

    @Override
    public void onDestroy()
    {
        // The field holds the latest handler and run, which are the ones still pending, so this
        // stops the loop before the activity goes away.
        handler.removeCallbacks(refreshLoop);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Phone state permission is requested only once usage access is granted; until then, the
        // check inside opens the usage access settings instead.
        requestPermissionsIfNeeded();
    }

    /**
     * Helper methods
     * */

    public final void initAds()
    {
        // Sets up AdManager for interstitials; the listener below is registered before the load
        // request at the end of this method.
        AdManager.init(this, "YOUR_APP_KEY" , AdManager.AdFormat.INTERSTITIAL);

        AdManager.setInterstitialListener(new InterstitialListener()
        {
            @Override
            public void onInterstitialAdLoaded()
            {
                // Each successful load asks AdManager for another loadInterstitial.
                AdManager.loadInterstitial();
            }

            @Override
            public void onInterstitialAdLoadFailed(AdError error)
            {
                // Load failures are only logged, under the tag print.
                Log.e("print", "onInterstitialAdLoadFailed: "+error.getErrorMessage() );
            }

            @Override
            public void onInterstitialAdShowFailed(AdError error)
            {

            }

            @Override
            public void onInterstitialAdClosed()
            {

            }

            @Override
            public void onInterstitialAdOpened()
            {

            }

            @Override
            public void onInterstitialAdClicked()
            {

            }

            @Override
            public void onInterstitialAdImpression() {

            }
        });

        AdManager.loadInterstitial();

    }

    public final void setupInterstitialAd(Context context)
    {
        // AdMob interstitial used by the speed test button; its unit id comes from
        // LauncherActivity.adConfig.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(LauncherActivity.adConfig.getAdMobInter());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Code to be executed when an ad request fails.
            }


            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.

            }

            // Requests a new ad after one closes, so a later showInterstitialAd can find one
            // loaded.
            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                loadInterstitialAd();
            }
        });
    }

    public final void loadInterstitialAd() {
        // Requests only when no ad is loaded, so a loaded ad is kept until it is shown.
        if (interstitialAd != null && !interstitialAd.isLoaded()) {
            AdRequest request = new AdRequest.Builder().build();
            interstitialAd.loadAd(request);
        }
    }

    public final void showInterstitialAd() {
        // With no loaded ad, nothing is shown and no load is requested here; a reload follows only
        // after an ad closes.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    public final boolean hasAllPermissions()
    {
        return checkUsageAccess() && hasPhoneStatePermission();
    }

    public final boolean checkUsageAccess()
    {
        // Below Android M, usage access is treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        // Reads appContext, so this must not run before setupViews assigns it.
        final AppOpsManager appOps = (AppOpsManager) appContext.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), appContext.getPackageName());
        if (mode == AppOpsManager.MODE_ALLOWED)
        {
            return true;
        }

        // When access is not allowed, a watcher is registered and the settings screen is opened;
        // each such call registers one more watcher.
        appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, getApplicationContext().getPackageName(), new AppOpsManager.OnOpChangedListener()
        {
            @Override
            public void onOpChanged(String op, String packageName)
            {
                // The callback fires on changes to the op; until it reads MODE_ALLOWED, the
                // watcher stays registered.
                int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
                if (mode != AppOpsManager.MODE_ALLOWED)
                {
                    return;
                }

                // Once access is granted, the watcher removes itself. A fresh baseline is saved so
                // usage counts from the grant, and then the background service is started.
                appOps.stopWatchingMode(this);
                saveUsageSnapshot();
                Intent serviceIntent = new Intent(getBaseContext(), BackGround_service.class);
                startService(serviceIntent);
            }
        });

        openUsageSettings();
        return false;
    }

    public final boolean hasPhoneStatePermission()
    {
        final int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        // checkSelfPermission returns either PERMISSION_GRANTED or PERMISSION_DENIED, so this is
        // true only when granted.
        return granted != PackageManager.PERMISSION_DENIED;
    }

    public final void requestPermissionsIfNeeded()
    {
        if (checkUsageAccess() && !hasPhoneStatePermission())
        {
            requestPhonePermission();
        }
    }

    public final void requestPhonePermission()
    {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 37);
    }

    public final void openUsageSettings()
    {
        // Opens the system screen where the user grants usage access; the watcher registered in
        // checkUsageAccess reacts to the change.
        Intent usageAccessSettings = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        startActivity(usageAccessSettings);
    }

    /**
     * Stores the current cumulative counters as the new baselines, so updateUsage then shows
     * traffic counted from this moment. It also replaces database with a fresh instance, closing
     * the one before.
     */
    public void saveUsageSnapshot() {
        // Anything holding the old instance must not use it after this close.
        database.close();
        database = new UsageDatabase(getApplicationContext());

        try {
            // createDatabase runs before openDatabase. An IOException from it is turned into an
            // Error, and an SQLException from opening is rethrown unchanged.
            database.createDatabase();
            try {
                database.openDatabase();

                long receivedMobile = TrafficStats.getMobileRxBytes();
                long sentMobile = TrafficStats.getMobileTxBytes();
                long mobileBytes = receivedMobile + sentMobile;
                long totalBytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
                // Everything not counted as mobile counts as Wi-Fi, the same split updateUsage
                // makes, so baselines and live values compare like with like. Example: total 500
                // bytes and mobile 200 give wifi 300.
                long wifiBytes = totalBytes - mobileBytes;
                // Adding the parts back gives totalBytes again, 500 in the example.
                long totalUsage = wifiBytes + mobileBytes;

                // Values are stored as text; loadStoredData parses them back with Long.parseLong.
                database.saveWifiUsage(String.valueOf(wifiBytes));
                database.saveMobileUsage(String.valueOf(mobileBytes));
                database.saveTotalUsage(String.valueOf(totalUsage));

            } catch (SQLException exception) {
                throw exception;
            }
        } catch (IOException ioException) {
            throw new Error("Unableto connect");
        }
    }


    public void showLimitDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.limit_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        RadioButton radioButtonMb = (RadioButton) dialog.findViewById(R.id.radio_mb);
        RadioButton radioButtonGb = (RadioButton) dialog.findViewById(R.id.radio_gb);
        final EditText limit = (EditText) dialog.findViewById(R.id.edtlimit);
        final TextView txt = (TextView) dialog.findViewById(R.id.txt_mb);
        LinearLayout linsave = (LinearLayout) dialog.findViewById(R.id.lin_dial_save);
        LinearLayout lincancle = (LinearLayout) dialog.findViewById(R.id.lin_dial_cancle);
        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radiogroup);
        // limitValue is assigned only in setupViews, so the field shows the limit read when the
        // activity was created.
        limit.setText("" + limitValue);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // GB maps to 0 and MB to 1, matching loadStoredData, which multiplies by 1024 only
                // for "0".
                if (checkedId == R.id.radio_gb) {
                    unitIndex=0;
                    txt.setText("(GB)");
                }
                if (checkedId == R.id.radio_mb) {
                    unitIndex=1;
                    txt.setText("(MB)");
                }
            }
        });

        // unitLabel comes from the "size" preference, which stores the checked radio button's
        // text, so this match depends on that label. Any other value checks GB.
        // The listener is already set, so unitIndex follows the button checked here.
        if (unitLabel.equals("MB")) {
            radioButtonMb.setChecked(true);
        }

        else {
            radioButtonGb.setChecked(true);
        }

        lincancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        linsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tempValue=limit.getEditableText().toString();

                // Checked before anything is reset, so a refused value leaves the usage as it was.
                if (tempValue.equals("") || tempValue.equals("0") || tempValue.equals("00") || tempValue.equals("000")) {

                    Toast toast = Toast.makeText(MainActivity.this, "Enter data limit", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // an empty or zero limit must not reach the preferences, it is parsed on the next start
                    return;
                }

                // These writes go to the current database; saveUsageSnapshot below replaces that
                // database and writes the present counters as the baselines.
                database.saveWifiUsage("0");
                database.saveMobileUsage("0");
                overLimitMsg.setText("");
                wifiText.setText("0");
                mobileText.setText("0");
                // Each run calls scheduleUpdate, so removing the old run before scheduleUpdate
                // keeps a single chain; otherwise two chains would refresh side by side.
                handler.removeCallbacks(refreshLoop);

                usageProgress.setProgress(0);
                usageProgress.setText("0");
                saveUsageSnapshot();
                scheduleUpdate();

                // This first load reads the new baselines with the limit still stored. saveLimit
                // then writes the new limit, and the second load picks it up. Example: "2" with GB
                // saves ("2", "0"), giving dataLimit 2048.
                loadStoredData();
                // loadStoredData reuses tempValue, so the limit is read from the field again.
                database.saveLimit(limit.getEditableText().toString(),String.valueOf(unitIndex));
                loadStoredData();
                int radioId = radioGroup.getCheckedRadioButtonId();
                selectedRadio = (RadioButton) dialog.findViewById(radioId);
                // commit writes synchronously. setupViews parses "limit" with Integer.parseInt and
                // compares "size" with "GB", so the checked button's text serves as the stored
                // unit.
                preferences.edit().putString("limit", limit.getText().toString()).commit();
                preferences.edit().putString("size", selectedRadio.getText().toString()).commit();
                // The label shows the figure and unit as entered, not the converted megabytes.
                overLimitMsg.setText(limit.getText()+" "+selectedRadio.getText());
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    public void loadStoredData()
    {
        // Each table is read the same way: with several rows, the last row's value wins, and with
        // no rows the field keeps its earlier value.
        wifiCursor = database.getWifiUsage();
        if (wifiCursor.moveToFirst()) {
            do {

                // Column 1 holds the stored counter as text.
                tempValue = wifiCursor.getString(1);
                wifiBaseline=Long.parseLong(tempValue);
            } while (wifiCursor.moveToNext());

        }
        wifiCursor.close();

        mobileCursor = database.getMobileUsage();
        if (mobileCursor.moveToFirst()) {
            do {

                tempValue = mobileCursor.getString(1);
                mobileBaseline=Long.parseLong(tempValue);
            } while (mobileCursor.moveToNext());
        }
        mobileCursor.close();

        limitCursor= database.getLimit();
        if (limitCursor.moveToFirst()) {
            do {

                // Column 1 is the limit figure, and column 2 is the unit code saved from
                // unitIndex.
                tempValue = limitCursor.getString(1);
                limitUnit=limitCursor.getString(2);
                dataLimit = Integer.parseInt(tempValue);

                // Example: "500" with unit "1" stays 500 MB, while "2" with unit "0" becomes 2048
                // MB.
                if(limitUnit.equals("0"))
                {
                    dataLimit=dataLimit*1024;
                }


            } while (limitCursor.moveToNext());

        }
        limitCursor.close();

        // Refreshes right away with the new baselines and limit instead of waiting for the next
        // loop run.
        updateUsage();
    }


    public void updateUsage()
    {
        long receivedMobile = TrafficStats.getMobileRxBytes();
        long sentMobile = TrafficStats.getMobileTxBytes();

        long totalMobileBytes = receivedMobile + sentMobile;
        this.mobileUsage = totalMobileBytes;
        long totalReceivedBytes = TrafficStats.getTotalRxBytes();
        long totalSentBytes = TrafficStats.getTotalTxBytes();

        // Wi-Fi here means all non-mobile traffic, taken per direction; saveUsageSnapshot makes
        // the same split.
        long totalWifiBytes = (totalReceivedBytes - receivedMobile) + (totalSentBytes - sentMobile);
        this.wifiUsage = totalWifiBytes;

        // TrafficStats counters run since boot, so a counter below its stored baseline, as after a
        // reboot, is shown whole instead of as a negative difference; one still at its baseline has
        // used nothing since. Only the subtracting branch overwrites mobileUsage with the difference.
        String mobileUsageText = totalMobileBytes >= mobileBaseline
                ? Formatter.formatFileSize(this, mobileUsage = (totalMobileBytes - mobileBaseline))
                : Formatter.formatFileSize(this, totalMobileBytes);

        String wifiUsageText = totalWifiBytes >= wifiBaseline
                ? Formatter.formatFileSize(this, wifiUsage = (totalWifiBytes - wifiBaseline))
                : Formatter.formatFileSize(this, totalWifiBytes);

        // Parsed below: a decimal comma becomes a point, and the newer "kB" the "KB" tested for.
        String totalUsageText = Formatter.formatFileSize(this, mobileUsage + wifiUsage).replace(',', '.').replace("kB", "KB");


        // parse the formatted total back into megabytes by its unit suffix
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Example: "1.50 GB" becomes 1.5 * 1024 = 1536 MB, and "512 KB" becomes 512 / 1024 =
            // 0.5 MB.
            if (totalUsageText.endsWith("GB"))
            {
                String gbStr = totalUsageText.split(" GB")[0];
                float GB = Float.parseFloat(gbStr);
                usageMb = GB * 1024;
            }
            else if (totalUsageText.endsWith(" MB"))
            {
                String mbStr = totalUsageText.split(" MB")[0];
                usageMb = Float.parseFloat(mbStr);
            }

            else if (totalUsageText.endsWith(" KB"))
            {
                String mbStr = totalUsageText.split(" KB")[0];
                float KB = Float.parseFloat(mbStr);
                usageMb = KB / 1024;
            }
            else if (totalUsageText.endsWith(" B"))
            {
                // The leading space in " B" keeps this from matching a size ending in GB, MB or
                // KB.
                String mbStr = totalUsageText.split(" B")[0];
                float B = Float.parseFloat(mbStr);
                usageMb = B / 1024 / 1024;
            }
        } else
        {
            // These suffixes have no space, and every unit ends in B, so the plain "B" test must
            // stay last.
            if (totalUsageText.endsWith("GB"))
            {
                String gbStr = totalUsageText.split("GB")[0];
                float GB = Float.parseFloat(gbStr);
                usageMb = GB * 1024;
            } else if (totalUsageText.endsWith("MB"))
            {
                String mbStr = totalUsageText.split("MB")[0];
                usageMb = Float.parseFloat(mbStr);
            } else if (totalUsageText.endsWith("KB"))
            {
                String kbStr = totalUsageText.split("KB")[0];
                float KB = Float.parseFloat(kbStr);
                usageMb = KB / 1024;
            } else if (totalUsageText.endsWith("B"))
            {
                String bStr = totalUsageText.split("B")[0];
                float B = Float.parseFloat(bStr);
                usageMb = B / 1024 / 1024;
            }
        }

        mobileText.setText(mobileUsageText);
        wifiText.setText(wifiUsageText);

        if (usageMb < 1)
        {
            // Example: usageMb 0.5 and dataLimit 150 give 0.5 * 100 / 150 = 0.333..., which "#.##"
            // rounds to 0.33.
            float usagePercent = Float.valueOf(new DecimalFormat("#.##").format((usageMb * 100) / dataLimit));

            if(usagePercent <= 100.0f)
            {
                usageProgress.setProgress(usagePercent);
                usageProgress.setText(String.valueOf(usageMb) + "MB");
                // usageMb is below 1 in this branch, so this can hold only when dataLimit is below
                // 1.
                if(usageMb>=dataLimit)
                {
                    Toast toast = Toast.makeText(MainActivity.this,"Your limit is completed",Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // Zeroing the stored rows makes the next loadStoredData read baselines of 0,
                    // while mobileBaseline and wifiBaseline in memory stay as they are.
                    database.saveWifiUsage("0");
                    database.saveMobileUsage("0");
                    overLimitMsg.setText("");
                    wifiText.setText("0");
                    mobileText.setText("0");
                    handler.removeCallbacks(refreshLoop);
                    usageProgress.setProgress(0);
                    usageProgress.setText("0");
                }
            }

            else
            {
                usageProgress.setProgress(0);
                usageProgress.setText(String.valueOf(usageMb) + "MB");
            }
        } else
        {
            // Example: 75 MB of a 150 MB limit gives 50, so the ring shows 50 with the text
            // 75.0MB.
            float usagePercent = Float.valueOf(new DecimalFormat("#.##").format((usageMb * 100) / dataLimit));

            // For a positive limit, usageMb at or above dataLimit means a percent of at least 100,
            // so the second test lets the completion run past 100.
            if(usagePercent <=100.0f || usageMb>=dataLimit)
            {
                usageProgress.setProgress(usagePercent);
                usageProgress.setText(String.valueOf(usageMb) + "MB");
                if(usageMb>=dataLimit)
                {
                    Toast toast = Toast.makeText(MainActivity.this,"Your limit is completed",Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    database.saveWifiUsage("0");
                    database.saveMobileUsage("0");
                    overLimitMsg.setText("");
                    wifiText.setText("0");
                    mobileText.setText("0");
                    handler.removeCallbacks(refreshLoop);
                    usageProgress.setProgress(0);
                    usageProgress.setText("0");
                }
            }

            else
            {
                // Usage past the limit takes the completion above, which warns and resets the ring;
                // any other percent above 100 leaves the ring at 0 rather than held full.
                usageProgress.setProgress(0);
            }
        }
    }

    /**
     * Each run posts the next run 1000 ms later and then refreshes once, so the loop repeats while
     * posts keep succeeding, and a refresh that completes the limit can remove the next run. Every
     * call creates a new Handler on the calling thread's looper; handler and refreshLoop keep only
     * the latest ones, which removeCallbacks stops.
     */
    public void scheduleUpdate()
    {
         handler = new Handler();
        final int milliseconds = 1000;
        refreshLoop = new Runnable()
        {
            public void run() {
                scheduleUpdate();
                updateUsage();
            }
        }

                ;

        handler.postDelayed(refreshLoop, milliseconds);
    }

    public final void setupViews()
    {
        ImageView back = (ImageView)findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        // Assigned before checkUsageAccess below, which reads it.
        appContext = getApplicationContext();

        // The service starts here only if usage access is already allowed; otherwise the watcher
        // in checkUsageAccess starts it after the grant.
        if (checkUsageAccess())
        {
            Intent serviceIntent = new Intent(getBaseContext(), BackGround_service.class);
            startService(serviceIntent);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setLimitLayout=(LinearLayout) findViewById(R.id.lin_setlimit);
        dataUsageLayout=(LinearLayout)findViewById(R.id.lin_data_usage);
        graphLayout=(LinearLayout)findViewById(R.id.lin_data_grpah);
        speedTestButton=(Button)findViewById(R.id.btn_speed_test);

        TextView txt_wifi_desc=(TextView)findViewById(R.id.txt_wifi_desc);
        final TextView txt_mobile_desc=(TextView)findViewById(R.id.txt_mobile_desc);
        TextView txt_limit=(TextView)findViewById(R.id.txt_limit);
        TextView txt_limit_desc=(TextView)findViewById(R.id.txt_limit_desc);
        TextView txt_data_usage=(TextView)findViewById(R.id.txt_data_usage);
        TextView txt_data_usage_desc=(TextView)findViewById(R.id.txt_data_usage_desc);
        TextView txt_grpah=(TextView)findViewById(R.id.txt_grpah);
        TextView txt_graph_desc=(TextView)findViewById(R.id.txt_grpah_desc);

        mobileText = (TextView)findViewById(R.id.mobtext);
        wifiText = (TextView)findViewById(R.id.wifitext);

        // Defaults to 150 when no limit is stored; Integer.parseInt expects the digits saved by
        // the dialog.
        dataLimit = Integer.parseInt(preferences.getString("limit", "150"));
        limitValue = Integer.parseInt(preferences.getString("limit", "150"));
        unitLabel = preferences.getString("size", "MB");
        usageProgress = (DonutProgress)findViewById(R.id.use_status);
        overLimitMsg = (TextView)findViewById(R.id.overlimitmsg);
        // The label is built before the multiplication below, so it shows the stored figure. With
        // "limit" set to "2" and "size" set to "GB", it shows "2GB" while dataLimit becomes 2048;
        // an MB limit is kept as it is, as loadStoredData does.
        overLimitMsg.setText(dataLimit+ unitLabel);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Converts a GB limit to megabytes; loadStoredData replaces dataLimit later if the
        // database has a limit row.
        if (unitLabel.equals("GB"))
        {
            dataLimit = dataLimit * 1024;
        }
        // The ring shows the usage as a percentage of the limit.
        usageProgress.setMax(100);

        // updateUsage writes to the views assigned above, so the database load has to come after
        // them.
        database = new UsageDatabase(getApplicationContext());
        try
        {
            database.createDatabase();

            try
            {
                database.openDatabase();

                // loadStoredData already ends with updateUsage, so the next call refreshes once
                // more; scheduleUpdate then starts the one-second loop.
                loadStoredData();
                updateUsage();
                scheduleUpdate();
            }
            catch (SQLException exception)
            {
                throw exception;
            }
        }

        catch (IOException ioException)
        {
            // A failed createDatabase turns into an Error thrown out of onCreate.
            throw new Error("Unableto connect");
        }

        setLimitLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showLimitDialog();
            }
        });

        dataUsageLayout.setOnClickListener(new View.OnClickListener()
        {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v)
            {
                Intent i=new Intent(MainActivity.this,DataUsage_Activity.class);
                // FLAG_ACTIVITY_CLEAR_TOP makes an instance of the target already in the task
                // receive the intent, and the activities above it are closed.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

            }
        });

        graphLayout.setOnClickListener(new View.OnClickListener()
        {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v)
            {
             Intent i=new Intent(MainActivity.this,Graph_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

                // The graph screen uses the AdManager interstitial, while the speed test button
                // below uses the AdMob one.
                AdManager.showInterstitial("DefaultInterstitial");
            }
        });

        speedTestButton.setOnClickListener(new View.OnClickListener()
        {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v)
            {
                Intent i=new Intent(MainActivity.this,SpeedTest_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                // Shown after the new screen is started; if no ad is loaded, nothing appears.
                showInterstitialAd();
            }
        });
    }

    public final void readIntentExtras()
    {
        // Reads the ExtraPackage string only when the intent and its extras both exist.
        Intent intent = getIntent();
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                bundle.getString("ExtraPackage");
            }
        }
    }


}
