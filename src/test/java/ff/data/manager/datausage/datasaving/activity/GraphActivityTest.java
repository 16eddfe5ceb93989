/*
 * Robolectric tests of Graph_Activity fed by the real recorder service. The first test zeroes the
 * traffic counters, starts BackGround_service, raises one counter by 12,500,000 bytes and lets one
 * INTERVAL pass, so a single sample lands in today's and this month's rows. It then checks each
 * tab's chart data, axis labels, button images and label row. The second test checks how
 * parseusage turns usage text into megabytes.
 */
package ff.data.manager.datausage.datasaving.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import chart.UsageChartView;
import ff.data.manager.datausage.datasaving.AppStart;
import ff.data.manager.datausage.datasaving.R;
import ff.data.manager.datausage.datasaving.service.BackGround_service;

@RunWith(RobolectricTestRunner.class)
public class GraphActivityTest {

    static int image(ImageView view) {
        // Compares drawables by the resource id they were created from, since each tab swaps
        // between a plain and a clicked image.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void assertShown(Graph_Activity graph, int today, int weekly, int monthly, View labels) {
        assertEquals(today, image(graph.img1));
        assertEquals(weekly, image(graph.img2));
        assertEquals(monthly, image(graph.img3));
        // Exactly one of the three label rows is VISIBLE; the other two must be INVISIBLE rather
        // than GONE.
        for (View row : new View[]{graph.lay, graph.lay2, graph.lay3}) {
            assertEquals(row == labels ? View.VISIBLE : View.INVISIBLE, row.getVisibility());
        }
        assertTrue(graph.chartContainer.getChildAt(0) instanceof UsageChartView);
    }

    @Test
    public void todayWeeklyMonthlyDrawTheRecordedRows() {
        MainActivityTest.counters(0, 0, 0, 0);
        MainActivity main = AppStart.mainScreen();
        AppStart.recorder();
        MainActivityTest.counters(0, 0, 12_500_000, 0);
        // Advancing by exactly INTERVAL runs the second sample, which records the 12,500,000-byte
        // difference from the baseline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BackGround_service.INTERVAL));

        main.graphLayout.performClick();
        Graph_Activity graph = AppStart.follow(main, Graph_Activity.class);
        assertArrayEquals(new float[]{12.5f}, Graph_Activity.usageData, 0.001f);
        // The axis labels show whole megabytes: 12MB for the 12.5 peak, with 6MB between it and
        // 0MB.
        assertEquals("12MB", graph.max.getText().toString());
        assertEquals("6MB", graph.mid.getText().toString());
        assertEquals("0MB", graph.min.getText().toString());
        assertShown(graph, R.drawable.btn_today_click, R.drawable.btn_weekly, R.drawable.btn_monthly, graph.lay);

        graph.img2.performClick();
        // today's row, then six days without one
        assertArrayEquals(new float[]{12.5f, 0, 0, 0, 0, 0, 0, 0}, Graph_Activity.usageData, 0.001f);
        // getd1 for yesterday's day gives No Data Found, as no row was recorded for it.
        assertEquals("No Data Found", graph.getd1(Graph_Activity.getday("dd", -1)));
        assertEquals(Graph_Activity.getweek("EE", -1), graph.tue.getText().toString());
        assertShown(graph, R.drawable.btn_today, R.drawable.btn_weekly_click, R.drawable.btn_monthly, graph.lay2);

        graph.img3.performClick();
        assertArrayEquals(new float[]{12.5f}, Graph_Activity.usageData, 0.001f);
        assertShown(graph, R.drawable.btn_today, R.drawable.btn_weekly, R.drawable.btn_monthly_click, graph.lay3);

        graph.img1.performClick();
        assertShown(graph, R.drawable.btn_today_click, R.drawable.btn_weekly, R.drawable.btn_monthly, graph.lay);
    }

    @Test
    public void parseUsageGivesMegabytes() {
        MainActivity main = AppStart.mainScreen();
        main.graphLayout.performClick();
        Graph_Activity graph = AppStart.follow(main, Graph_Activity.class);
        // Comma decimals are accepted, GB is multiplied and kB divided by 1024: 1.5 × 1024 = 1536
        // and 512 / 1024 = 0.5; text without a number gives 0.
        assertEquals(1536f, graph.parseusage("1,50 GB"), 0.001f);
        assertEquals(300f, graph.parseusage("300 MB"), 0.001f);
        assertEquals(0.5f, graph.parseusage("512 kB"), 0.001f);
        assertEquals(0f, graph.parseusage("No Data Found"), 0.001f);
    }
}
