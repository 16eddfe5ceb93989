/*
 * Draws a usage chart from UsageDatabase for one of three ranges: today, the last seven days or
 * the month. Each range button fills the static usageData array, from a cursor in loadmon and
 * loadmon1 or from seven getd1 lookups in loadweek. drawGraph then replaces the chart view and
 * writes 0, half and maximum MB labels. parseusage turns the stored usage texts into megabytes.
 * setupViews opens the database and shows today's chart first; each loader closes cursor, so it is
 * reassigned before every load.
 */
package ff.data.manager.datausage.datasaving.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import chart.UsageChartView;
import database.UsageDatabase;
import ff.data.manager.datausage.datasaving.R;
import ff.data.manager.datausage.datasaving.ui.LauncherActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Graph_Activity extends AppCompatActivity {

    /**
     * Megabyte values for the chart, replaced on each load; static, so every instance of this
     * activity shares them.
     */
    public static float[] usageData;
    public AppCompatTextView titleView;
    public Cursor cursor = null;
    public Cursor dayCursor = null;
    public LinearLayout chartContainer;
    public float parsedValue;
    public boolean done;
    public String dtime;
    public LinearLayout lay;
    public LinearLayout lay2;
    public LinearLayout lay3;
    public TextView max;
    public TextView mid;
    public TextView min;
    public TextView mon;
    public SimpleDateFormat sdf;
    public TextView tue;
    public TextView wen;
    public TextView thu;
    public TextView fri;
    public TextView sat;
    public TextView sun;
    public int maxUsage = 0;
    public ImageView img1;
    public ImageView img2;
    public ImageView img3;
    public UsageDatabase usdb;

    /**
     * Formats the moment d days from now with the pattern day. loadweek passes "dd" with 0 to -6,
     * so offsets that cross a month boundary yield the previous month's day numbers, and getd1
     * uses that day-of-month text alone as its key.
     */
    public static String getday(String day, int d) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dt = new SimpleDateFormat(day);
        cal.add(Calendar.DAY_OF_YEAR, d);
        return dt.format(new Date(cal.getTimeInMillis()));
    }

    /**
     * Adding to DAY_OF_WEEK moves the calendar by whole days as getday does, so "EE" with 0 to -6
     * gives the default locale's short weekday names from today back to six days ago.
     */
    public static String getweek(String day, int d) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dt = new SimpleDateFormat(day);
        cal.add(Calendar.DAY_OF_WEEK, d);
        return dt.format(new Date(cal.getTimeInMillis()));
    }

    /**
     * Builds a large banner whose unit id comes from LauncherActivity.adConfig and adds it to the
     * container only once an ad loads. The container is emptied right after the request, so
     * earlier content is gone while the ad loads.
     */
    public static void loadBannerAd(Context context, FrameLayout bannerContainer) {
        final AdView adView = new AdView(context);
        adView.setAdSize(AdSize.LARGE_BANNER);
        adView.setAdUnitId(LauncherActivity.adConfig.getAdMobBanner());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Clearing before adding keeps a single ad view if onAdLoaded fires more than
                // once.
                if (bannerContainer != null) {
                    bannerContainer.removeAllViews();
                }
                bannerContainer.addView(adView);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }

    public void loadmon() {
        // The array takes the cursor's row count and is filled in row order from column 2, the
        // usage text. An empty cursor leaves a zero-length array and a 0MB scale. The cursor is
        // closed at the end, so each call needs a fresh query.
        usageData = new float[this.cursor.getCount()];
        if (this.cursor.moveToFirst()) {
            int cn = 0;
            while (true) {
                String str = this.cursor.getString(1);
                String str2 = this.cursor.getString(2);
                usageData[cn] = parseusage(str2);
                cn++;
                if (!this.cursor.moveToNext()) {
                    break;
                }
            }
        }
        this.cursor.close();
    }

    public void loadweek() {
        usageData = new float[8];
        this.mon.setText(getweek("EE", 0));
        this.tue.setText(getweek("EE", -1));
        this.wen.setText(getweek("EE", -2));
        this.thu.setText(getweek("EE", -3));
        this.fri.setText(getweek("EE", -4));
        this.sat.setText(getweek("EE", -5));
        this.sun.setText(getweek("EE", -6));
        // Index 0 is today and index 6 is six days ago, matching the labels set above: the mon
        // view shows today's weekday and tue yesterday's, whatever their names. A day with no row
        // comes back as "No Data Found", which reads as 0.
        usageData[0] = parseusage(getd1(getday("dd", 0)));
        usageData[1] = parseusage(getd1(getday("dd", -1)));
        usageData[2] = parseusage(getd1(getday("dd", -2)));
        usageData[3] = parseusage(getd1(getday("dd", -3)));
        usageData[4] = parseusage(getd1(getday("dd", -4)));
        usageData[5] = parseusage(getd1(getday("dd", -5)));
        usageData[6] = parseusage(getd1(getday("dd", -6)));
        // The eighth point is fixed at 0, so the weekly chart always receives eight values.
        usageData[7] = 0.0f;
    }

    public final void setupViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleView = (AppCompatTextView) findViewById(R.id.txt_toolbar_title);
        chartContainer = (LinearLayout) findViewById(R.id.layout);
        lay = (LinearLayout) findViewById(R.id.lay1);
        lay2 = (LinearLayout) findViewById(R.id.lay2);
        lay3 = (LinearLayout) findViewById(R.id.lay3);
        this.max = (TextView) findViewById(R.id.gh1);
        this.mid = (TextView) findViewById(R.id.gh2);
        this.min = (TextView) findViewById(R.id.gh3);
        this.mon = (TextView) findViewById(R.id.mon);
        this.tue = (TextView) findViewById(R.id.tue);
        this.wen = (TextView) findViewById(R.id.wen);
        this.thu = (TextView) findViewById(R.id.thu);
        this.fri = (TextView) findViewById(R.id.fri);
        this.sat = (TextView) findViewById(R.id.sat);
        this.sun = (TextView) findViewById(R.id.sun);
        img1 = (ImageView) findViewById(R.id.img_today);
        img2 = (ImageView) findViewById(R.id.img_weekly);
        img3 = (ImageView) findViewById(R.id.img_monthly);
        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleView.setText("Today Data Graph");
                img1.setImageResource(R.drawable.btn_today_click);
                img2.setImageResource(R.drawable.btn_weekly);
                img3.setImageResource(R.drawable.btn_monthly);
                // Today and Monthly reuse the cursor field, which the loaders close after reading,
                // so a new query is made on every click.
                cursor = usdb.getTodayUsage();
                loadmon();
                drawGraph();
                lay.setVisibility(View.VISIBLE);
                lay2.setVisibility(View.INVISIBLE);
                lay3.setVisibility(View.INVISIBLE);
                done = true;
            }
        });
        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleView.setText("Weekly Data Graph");
                img1.setImageResource(R.drawable.btn_today);
                img2.setImageResource(R.drawable.btn_weekly_click);
                img3.setImageResource(R.drawable.btn_monthly);
                loadweek();
                drawGraph();
                lay.setVisibility(View.INVISIBLE);
                lay2.setVisibility(View.VISIBLE);
                lay3.setVisibility(View.INVISIBLE);
                done = true;
            }
        });
        img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleView.setText("Monthly Data Graph");
                img1.setImageResource(R.drawable.btn_today);
                img2.setImageResource(R.drawable.btn_weekly);
                img3.setImageResource(R.drawable.btn_monthly_click);
                cursor = usdb.getMonthlyUsage();
                loadmon1();
                drawGraph();
                lay.setVisibility(View.INVISIBLE);
                lay2.setVisibility(View.INVISIBLE);
                lay3.setVisibility(View.VISIBLE);
                done = true;
            }
        });
        AlertDialog.Builder alertdb = new AlertDialog.Builder(this);
        usdb = new UsageDatabase(getApplicationContext());
        try {
            // createDatabase must precede openDatabase. An IOException from creating becomes an
            // Error thrown out of onCreate, and an SQLException from opening is rethrown
            // unchanged.
            usdb.createDatabase();
            try {
                usdb.openDatabase();
                sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
                String currentDate = sdf.format(new Date());
                // The listeners above read usdb, which is assigned only here; clicks are handled
                // on the UI thread after this method returns, so usdb is set by then. This initial
                // state matches the Today handler, except for the title and button images.
                cursor = usdb.getTodayUsage();
                loadmon();
                drawGraph();
                lay.setVisibility(View.VISIBLE);
                lay2.setVisibility(View.INVISIBLE);
                lay3.setVisibility(View.INVISIBLE);
            } catch (SQLException sqle) {
                throw sqle;
            }
        } catch (IOException ioe) {
            throw new Error("Unableto connect");
        }
    }

    /**
     * Returns the usage text in column 2 of the last row stored under that day-of-month key, also
     * kept in dtime. With no rows it returns "No Data Found", which parseusage reads as 0.
     */
    public String getd1(String data) {
        dayCursor = usdb.getUsageByDay(data);
        if (dayCursor.getCount() < 1) {
            dayCursor.close();
            return "No Data Found";
        }
        if (dayCursor.moveToFirst()) {
            do {
                dtime = dayCursor.getString(2);
            } while (dayCursor.moveToNext());
        }
        dayCursor.close();
        return dtime;
    }

    /**
     * Reads the same way as loadmon; used by the Monthly button with the getMonthlyUsage cursor.
     */
    public void loadmon1() {
        usageData = new float[this.cursor.getCount()];
        if (this.cursor.moveToFirst()) {
            int cn = 0;
            while (true) {
                String str = this.cursor.getString(1);
                String str2 = this.cursor.getString(2);
                usageData[cn] = parseusage(str2);
                cn++;
                if (!this.cursor.moveToNext()) {
                    break;
                }
            }
        }
        this.cursor.close();
    }

    /**
     * Strips the unit suffix and returns the number in megabytes, as the MB axis labels read:
     * "1.5 GB" gives 1536 and "300 MB" gives 300. From API 23 the MB, KB and B suffixes must follow
     * a space. Below API 23 "12MB" also parses, and Float.parseFloat trims any leftover space.
     */
    public float parseusage(String val) {
        // A text with none of these units, such as getd1's "No Data Found", reads as 0 rather
        // than as the value parsed before it.
        parsedValue = 0;
        // Formatter's text: a decimal comma becomes a point, and the newer "kB" the "KB" tested for.
        val = val.replace(',', '.').replace("kB", "KB");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (val.endsWith("GB")) {
                parsedValue = Float.parseFloat(val.split(" GB")[0]) * 1024;
            } else if (val.endsWith(" MB")) {
                parsedValue = Float.parseFloat(val.split(" MB")[0]);
            } else if (val.endsWith(" KB")) {
                parsedValue = Float.parseFloat(val.split(" KB")[0]) / 1024;
            } else if (val.endsWith(" B")) {
                // For example "2048 B" gives 2048 / 1024 / 1024, about 0.002 MB.
                parsedValue = Float.parseFloat(val.split(" B")[0]) / 1024 / 1024;
            }
        } else if (val.endsWith("GB")) {
            parsedValue = Float.parseFloat(val.split("GB")[0]) * 1024;
        } else if (val.endsWith("MB")) {
            parsedValue = Float.parseFloat(val.split("MB")[0]);
        } else if (val.endsWith("KB")) {
            parsedValue = Float.parseFloat(val.split("KB")[0]) / 1024;
        } else if (val.endsWith("B")) {
            // Below API 23 the bare B test must come last, because "5 KB", "5 MB" and "5 GB" all
            // end in B; checked earlier it would treat them as byte counts.
            parsedValue = Float.parseFloat(val.split("B")[0]) / 1024 / 1024;
        }
        return parsedValue;
    }

    /**
     * Rebuilds the chart view from usageData on every call, with empty label arrays, then sets the
     * side labels from the largest value truncated to whole MB. Values 300.7 and 120 give max
     * 300MB, mid 150MB and min 0MB. maxUsage is reset first so a larger earlier range does not
     * carry over.
     */
    public void drawGraph() {
        maxUsage = 0;
        chartContainer.removeAllViews();
        chartContainer.addView(new UsageChartView(this, usageData, "", new String[]{"", "", ""}, new String[]{"", "", ""}, UsageChartView.CHART_TYPE));
        for (int i = 0; i < usageData.length; i++) {
            if (usageData[i] > maxUsage) {
                maxUsage = (int) usageData[i];
            }
        }
        min.setText("0MB");
        mid.setText(String.valueOf(maxUsage / 2) + "MB");
        this.max.setText(maxUsage + "MB");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_graph);
        // The admobView container can only be found after setContentView; setupViews then draws
        // the first chart.
        loadBannerAd(this, (FrameLayout) this.findViewById(R.id.admobView));
        setupViews();
    }
}
