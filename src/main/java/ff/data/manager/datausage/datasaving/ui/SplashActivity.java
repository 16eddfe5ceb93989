/*
 * Home screen with five image buttons: start, rate, share, more apps and policy. Start and share
 * first request storage and phone-state permissions through Dexter on API 23 and up, and the
 * action field tells the asynchronous result which follow-up to run. Two ad paths run side by
 * side. An AdMob InterstitialAd is loaded in onCreate, shown on back press and reloaded when
 * closed. AdManager mediation provides the banner and a second interstitial and is paused and
 * resumed with the activity. onCreate reads the AdMob unit id from LauncherActivity.adConfig, and
 * the more-apps button reads its link from the same object.
 */
package ff.data.manager.datausage.datasaving.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import ff.data.manager.datausage.datasaving.R;
import ff.data.manager.datausage.datasaving.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import admediation.AdManager;
import admediation.AdPlacement;
import admediation.BannerAdView;

import aderror.AdError;

import adlistener.BannerListener;
import adlistener.InterstitialListener;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to 1 by the start button and to 3 by the share button just before
     * requestStoragePermissions. The permission callback runs later, so it reads this field to
     * decide what to do. No other button changes it.
     */
    public int action;
    public ImageView btnStart,btnRate,btnShare,btnMore,btnPolicy;
    /**
     * Created in initInterstitialAd; the null checks in loadInterstitialAd and showInterstitialAd
     * cover calls made before that.
     */
    public InterstitialAd interstitialAd;

    /**
     * Returns true only when an active network exists and reports connected; with no active
     * network, such as in airplane mode, the null result gives false.
     */
    public final Boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Asks for all three permissions in one request. The follow-up runs only when every one is
     * granted, so denying any of them, even phone state for a share, leaves the tap with no
     * visible effect.
     */
    public void requestStoragePermissions() {
        Dexter
                .withActivity(SplashActivity.this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE)
                .withListener(new MultiplePermissionsListener() {
                    @Override

                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            // Opens the main screen and then asks the mediation layer to show its
                            // "DefaultInterstitial" placement, the same pair the pre-API-23 branch
                            // in onClick runs.
                            if(action==1){
                                startActivity(new Intent(SplashActivity.this,MainActivity.class));
                                AdManager.showInterstitial("DefaultInterstitial");
                            }
                            else if(action==3){
                                shareImage();
                            }

                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

                    }
                }).check();
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout; all five
     * buttons route to onClick.
     */
    public final void bindButtons(){
        btnStart=findViewById(R.id.btn_start);
        btnStart.setOnClickListener(this);
        btnRate=findViewById(R.id.btn_rate);
        btnShare=findViewById(R.id.btn_share);
        btnMore=findViewById(R.id.btn_more);
        btnPolicy=findViewById(R.id.btn_policy);
        btnRate.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        btnPolicy.setOnClickListener(this);
        btnShare.setOnClickListener(this);
    }

    /**
     * Only builds the ad and its listener without requesting one; onCreate calls
     * loadInterstitialAd right after. Reloading in onAdClosed keeps a fresh ad ready for the next
     * back press.
     */
    public final void initInterstitialAd(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(LauncherActivity.adConfig.getAdMobInter());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    /**
     * Steps run in order: init for the banner format, create the view, insert it at index 0 of the
     * container at full width, attach the listener, then load.
     */
    public final void initBannerAd() {

        AdManager.init(this, "YOUR_APP_KEY", AdManager.AdFormat.BANNER);
        FrameLayout bannerContainer = findViewById(R.id.bannerContainer);

        BannerAdView adManagerBanner = AdManager.createBanner(this, AdPlacement.BANNER);
        bannerContainer.addView(adManagerBanner, 0 , new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adManagerBanner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {

            }

            @Override
            public void onBannerAdLoadFailed(AdError adError) {
                // removeAllViews changes the view tree, which Android allows only on the main
                // thread; runOnUiThread posts it there whatever thread delivers the callback.
                // Clearing the container removes the banner when it fails to load.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bannerContainer.removeAllViews();
                    }
                });
            }

            @Override
            public void onBannerAdClicked() {

            }

        });

     AdManager.loadBanner(adManagerBanner);
    }

    /**
     * Initialises AdManager for the interstitial format, registers the callbacks, then starts the
     * first load at the end.
     */
    public final void initInterstitialListener() {
        AdManager.init(this, "YOUR_APP_KEY", AdManager.AdFormat.INTERSTITIAL);
        AdManager.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {

                AdManager.loadInterstitial();
            }

            @Override
            public void onInterstitialAdClosed() {
            }

            @Override
            public void onInterstitialAdLoadFailed(AdError adError) {
                // Load failures are only logged; nothing here schedules a retry.
                Log.e("print", "onInterstitialAdLoadFailed: " + adError.getErrorMessage());
            }

            @Override
            public void onInterstitialAdShowFailed(AdError adError) {
            }

            @Override
            public void onInterstitialAdOpened() {
            }

            @Override
            public void onInterstitialAdClicked() {
            }

            @Override
            public void onInterstitialAdImpression() {
            }

        });

        AdManager.loadInterstitial();
    }


    /**
     * Skips the request when an ad is already loaded or the ad object does not exist yet, so the
     * calls from onCreate and onAdClosed don't replace a ready ad.
     */
    public final void loadInterstitialAd() {
        if (interstitialAd != null) {
            if (!interstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        }
    }

    /**
     * Writes the launcher icon as a PNG to image.png in the external cache, replacing any earlier
     * copy, and shares it through the app's FileProvider with the store link. Any write failure
     * becomes an unchecked exception.
     */
    public final void shareImage() {
        Intent mIntent = new Intent(Intent.ACTION_SEND);
        mIntent.setType("image/*");
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_foreground);
        // Save this bitmap to a file.
        File cache = new File(this.getExternalCacheDir() + "/image.png");
        try {
            FileOutputStream out = new FileOutputStream(cache);
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        mIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        // The authority is the package name plus ".fileprovider"; FileProvider.getUriForFile
        // throws IllegalArgumentException if no provider with that authority covers the cache
        // path.
        mIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cache));
        // Lets the app chosen in the chooser read the content URI for the cached PNG.
        mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent intent = Intent.createChooser(mIntent, "Share Image using");
        startActivity(intent);
    }

    /**
     * Shows the AdMob interstitial only if one has finished loading; otherwise the call does
     * nothing.
     */
    public final void showInterstitialAd() {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * super is not called, so the activity is not finished here. ExitActivity is started first,
     * and the AdMob interstitial, if loaded, is then shown over it.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, ExitActivity.class));
        showInterstitialAd();
    }

    @Override
    public void onClick(View v) {
        // Start and share go through the runtime permission request only on API 23 and up, since
        // older versions grant permissions at install. Rate and more apps catch
        // ActivityNotFoundException when no app can open the link and show a toast instead.
        switch (v.getId()){
            case R.id.btn_start:
                action=1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermissions();
                } else {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    AdManager.showInterstitial("DefaultInterstitial");
                }
                break;

            case R.id.btn_rate:
                Uri uri0 = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                Intent goToMarket0 = new Intent(Intent.ACTION_VIEW, uri0);
                try {
                    startActivity(goToMarket0);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(SplashActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_share:
                action=3;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermissions();
                } else {
                    shareImage();
                }
                break;

            case R.id.btn_more:
                // The more-apps link is opened only after the connectivity check; offline taps get
                // a short toast.
                if (isOnline(this)) {
                    Uri uri1 = Uri.parse(LauncherActivity.adConfig.getMoreapps());
                    Intent goToMarket1 = new Intent(Intent.ACTION_VIEW, uri1);
                    try {
                        startActivity(goToMarket1);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(SplashActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(SplashActivity.this, "No Internet Connection..", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.btn_policy:
                startActivity(new Intent(SplashActivity.this,PolicyActivity.class));
                break;

        }
    }

    /**
     * requestWindowFeature must come before setContentView, or Android throws. setContentView must
     * come before initBannerAd and bindButtons, which look up views in the layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        initInterstitialAd(this);
        loadInterstitialAd();
        initInterstitialListener();
        initBannerAd();

        bindButtons();

    }

    /**
     * Forwards the pause to AdManager so the mediated ads follow the activity lifecycle; onResume
     * mirrors it.
     */
    @Override
    public void onPause() {
        super.onPause();
        AdManager.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AdManager.onResume(this);
    }
}
