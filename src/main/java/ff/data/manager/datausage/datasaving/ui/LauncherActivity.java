/*
 * Entry activity without a layout: onCreate builds the static AdConfig from string resources,
 * starts SplashActivity and finishes, so back never returns here.
 */
package ff.data.manager.datausage.datasaving.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ff.data.manager.datausage.datasaving.R;

import usage.model.AdConfig;

/**
 * The launcher. Fills adConfig from the settings in res/values, which SplashActivity, MainActivity
 * and Graph_Activity read, then opens the splash screen.
 */
public class LauncherActivity extends AppCompatActivity {
    /**
     * Static and shared by every screen in the process; it stays null until this activity's
     * onCreate has run.
     */
    public static AdConfig adConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AdConfig takes the interstitial before the banner, and privacy before moreapps.
        adConfig = new AdConfig(getString(R.string.admob_app_id), getString(R.string.admob_inter),
                getString(R.string.admob_banner), getString(R.string.admob_native),
                getString(R.string.fb_inter), getString(R.string.fb_banner), getString(R.string.fb_native),
                getString(R.string.fb_native_banner), getString(R.string.privacy_policy), getString(R.string.more_apps));
        startActivity(new Intent(this, SplashActivity.class));
        // Finishing right after the start leaves SplashActivity as the first screen in the task.
        finish();
    }
}
