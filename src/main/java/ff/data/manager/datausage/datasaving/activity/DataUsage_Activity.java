/*
 * Lists installed apps that request the INTERNET permission with the bytes each has moved, largest
 * first, and opens an app's system details page on tap. onCreate sets the layout, adds a banner,
 * then setupViews builds the list and posts a task that runs after 500 ms. That task reads counts
 * through TrafficReader from API 23 or TrafficStats below it, refills the static appUsageList,
 * then filters and sorts it into filteredUsageList. It then attaches the adapter and closes the
 * loading dialog. The adapter reads filteredUsageList directly, so both static lists are shared by
 * every instance of this activity.
 */
package ff.data.manager.datausage.datasaving.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ff.data.manager.datausage.datasaving.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import adlistener.BannerListener;
import aderror.AdError;
import admediation.AdManager;
import admediation.AdPlacement;
import admediation.BannerAdView;
import animation.RecyclerItemAnimator;
import usage.model.AppUsage;
import traffic.TrafficReader;

public class DataUsage_Activity extends AppCompatActivity {

    /**
     * The loading loops overwrite these per app, so afterwards they hold only the last app's
     * figures; uploadBytes is written only on the API 23 path, txBytes only below it.
     */
    public static long downloadBytes = 0;
    public static long uploadBytes = 0;
    public static long txBytes = 0;
    /**
     * Static, so the lists outlive an activity instance; each load clears appUsageList first, and
     * filterAndSortUsage rebuilds filteredUsageList from it.
     */
    public static List<AppUsage> appUsageList = new ArrayList<>(); // download data
    public static List<AppUsage> filteredUsageList = new ArrayList<>(); // clean data
    public ConnectivityManager connectivityManager;
    public Context context;
    public Handler handler;
    public NetworkStatsManager networkStatsManager;
    public ProgressDialog progressDialog;
    public RecyclerView recyclerView;
    public AppListAdapter adapter = null;

    /**
     * True when any network reported by ConnectivityManager is connected; a null context gives
     * false. The result only decides whether the loading dialog appears, since data loading runs
     * either way.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        if (ctx == null) {
            return false;
        }
        NetworkInfo[] allNetworkInfo = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();
        for (NetworkInfo networkInfo : allNetworkInfo) {
            if (networkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    public void loadAppUsage() {
        appUsageList.clear();
        for (PackageInfo next : getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.MATCH_UNINSTALLED_PACKAGES)) {
            String[] permissions = next.requestedPermissions;
            if (permissions != null && permissions.length > 0) {
                for (String str : permissions) {
                    if (Manifest.permission.INTERNET.equals(str)) {
                        // The counters are per uid, so apps sharing a uid show the same totals;
                        // TrafficStats returns UNSUPPORTED (-1) where counting is unavailable, and
                        // filterAndSortUsage drops such rows.
                        int i = next.applicationInfo.uid;
                        downloadBytes = TrafficStats.getUidRxBytes(i);
                        txBytes = TrafficStats.getUidTxBytes(i);
                        AppUsage appUsage = new AppUsage();
                        appUsage.setAppInfo(next.applicationInfo);
                        appUsage.setDownload(downloadBytes);
                        appUsage.setUpload(txBytes);
                        appUsageList.add(appUsage);
                    }
                }
            }
        }
        filterAndSortUsage();
    }

    /**
     * Must run after setContentView because every view is looked up here; handler, recyclerView
     * and adapter are all assigned before loadDataAfterDelay posts the task that uses them.
     */
    public final void setupViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        context = this;
        AppCompatTextView titleView = (AppCompatTextView) findViewById(R.id.txt_toolbar_title);

        // With no connection the user gets a centred toast and no dialog, which leaves
        // progressDialog null; the list is still loaded below.
        if (isNetworkAvailable(DataUsage_Activity.this)) {
            showLoadingDialog();
        } else {
            Toast toast = Toast.makeText(DataUsage_Activity.this, "No-Internet", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        handler = new Handler();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        recyclerView = (RecyclerView) findViewById(R.id.rv_main);
        recyclerView.setItemAnimator(new RecyclerItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AppListAdapter();
        loadDataAfterDelay();
    }

    /**
     * The banner goes in at index 0 of bannerContainer before loading starts; a failed load
     * empties the container on the UI thread so the failed banner view is removed.
     */
    public final void loadBannerAd() {
        AdManager.init(this, "YOUR_APP_KEY", AdManager.AdFormat.BANNER);
        FrameLayout bannerContainer = findViewById(R.id.bannerContainer);
        BannerAdView bannerAdView = AdManager.createBanner(this, AdPlacement.BANNER);
        bannerContainer.addView(bannerAdView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bannerAdView.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {

            }

            @Override
            public void onBannerAdClicked() {

            }

            @Override
            public void onBannerAdLoadFailed(AdError adError) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bannerContainer.removeAllViews();
                    }
                });

            }
        });
        AdManager.loadBanner(bannerAdView);
    }

    // wait for data loading
    public final void showLoadingDialog() {
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so it stays until the delayed task in loadDataAfterDelay dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Load Data Please Wait....");
        progressDialog.show();
    }

    /**
     * API 23 path: the same package scan as loadAppUsage, but the download and upload from
     * TrafficReader are summed into download with upload 0, so filtering, sorting and the shown
     * size all use the app's total.
     */
    public void loadAppUsageStats() {
        appUsageList.clear();
        for (PackageInfo packageInfo : getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.MATCH_UNINSTALLED_PACKAGES)) {
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null && permissions.length > 0) {
                for (String str : permissions) {
                    if (Manifest.permission.INTERNET.equals(str)) {
                        // context is assigned in setupViews before the loading task is posted, so
                        // it is set by the time this runs.
                        TrafficReader trafficReader = new TrafficReader(context, packageInfo);
                        downloadBytes = trafficReader.getDownloadBytes();
                        uploadBytes = trafficReader.getUploadBytes();
                        AppUsage appUsage = new AppUsage();
                        appUsage.setAppInfo(packageInfo.applicationInfo);
                        appUsage.setDownload(downloadBytes + uploadBytes);
                        appUsage.setUpload(0);
                        appUsageList.add(appUsage);
                    }
                }
            }
        }
        filterAndSortUsage();
    }

    /**
     * Keeps rows whose download exceeds 1 byte, which drops 0 and the -1 unsupported value, then
     * orders them largest first. Below API 23 download is received bytes only, so an app with
     * download 0 and upload 5000 is dropped.
     */
    public void filterAndSortUsage() {
        filteredUsageList.clear();
        for (int i = 0; i < appUsageList.size(); i++) {
            if (appUsageList.get(i).getDownload() > 1) {
                filteredUsageList.add(appUsageList.get(i));
            }
        }
        Collections.sort(filteredUsageList, new UsageComparator());
    }

    /**
     * The Handler was created on the main thread in setupViews and is bound to its looper, so the
     * package scan, list rebuild and adapter calls all run on the UI thread 500 ms after posting.
     */
    public void loadDataAfterDelay() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    networkStatsManager = (NetworkStatsManager) getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
                    loadAppUsageStats();
                } else {
                    loadAppUsage();
                }
                // The adapter is attached only after filteredUsageList is filled, so its first
                // getItemCount already sees the sorted rows.
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // the dialog is only shown when a network was available
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }, 500);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_data_usage);
        // Both calls look up views, so they must follow setContentView.
        loadBannerAd();
        setupViews();

    }

    /**
     * Binds rows of filteredUsageList by position and counts from the same list, so that list must
     * not change without a notify call.
     */
    public class AppListAdapter extends RecyclerView.Adapter {
        public PackageManager packageManager = DataUsage_Activity.this.getPackageManager();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new AppViewHolder(LayoutInflater.from(DataUsage_Activity.this).inflate(R.layout.app_list_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
            final AppUsage appUsage = filteredUsageList.get(i);
            final AppViewHolder appViewHolder = (AppViewHolder) viewHolder;
            appViewHolder.icon.setImageDrawable(appUsage.getAppInfo().loadIcon(this.packageManager));
            appViewHolder.nameView.setText((String) this.packageManager.getApplicationLabel(appUsage.getAppInfo()));
            // From API 23 upload is 0, so this shows the TrafficReader total; below it, 3 MB
            // received plus 1 MB sent shows about 4 MB.
            appViewHolder.downloadView.setText(Formatter.formatFileSize(DataUsage_Activity.this, appUsage.getDownload() + appUsage.getUpload()));
            appViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package: URI picks which app's page ACTION_APPLICATION_DETAILS_SETTINGS
                    // opens.
                    intent.setData(Uri.parse("package:" + appUsage.getAppInfo().packageName));
                    DataUsage_Activity.this.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return DataUsage_Activity.filteredUsageList.size();
        }

        /**
         * Finds the row's icon, label and size views once per inflated row, so binding does no
         * lookups.
         */
        public class AppViewHolder extends RecyclerView.ViewHolder {

            public ImageView icon;
            public TextView nameView;
            public TextView downloadView;

            public AppViewHolder(View view) {
                super(view);

                icon = (ImageView) view.findViewById(R.id.iv_main_item_laucher);
                nameView = (TextView) view.findViewById(R.id.tv_main_item_name);
                downloadView = (TextView) view.findViewById(R.id.tv_main_item_download);
                TextView textView = (TextView) view.findViewById(R.id.tag);
            }
        }
    }

    public class UsageComparator implements Comparator<AppUsage> {
        public UsageComparator() {
        }

        // largest download first
        @Override
        public int compare(AppUsage appUsage, AppUsage appUsage2) {
            // Arguments are reversed for descending order: with downloads 300 and 500,
            // Long.compare(500, 300) is positive, so the 300 row sorts after the 500 row;
            // Long.compare also avoids the overflow that subtracting two longs could cause.
            return Long.compare(appUsage2.getDownload(), appUsage.getDownload());
        }
    }
}
