/*
 * Builds a WebView in code as the whole screen and loads the policy address from adConfig, which
 * LauncherActivity must have filled first.
 */
package ff.data.manager.datausage.datasaving.ui;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the privacy policy from LauncherActivity.adConfig in a WebView.
 */
public class PolicyActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(LauncherActivity.adConfig.getPrivacy());
    }
}
