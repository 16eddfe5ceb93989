/*
 * Robolectric tests for BackGround_service, which adds the growth of the device's total traffic
 * counters to its hourly, daily and monthly rows. Each test sets the counters, starts the main
 * screen and the recorder through AppStart, moves the counters and advances the main looper clock
 * by one INTERVAL so one recording runs. The rows are then read back through the service's
 * database query methods and compared with Formatter text of the expected byte counts.
 */
package ff.data.manager.datausage.datasaving.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.text.format.Formatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import ff.data.manager.datausage.datasaving.AppStart;

@RunWith(RobolectricTestRunner.class)
public class BackGroundServiceTest {

    /**
     * Puts all traffic in the received counter; only the total is checked here.
     */
    static void total(int bytes) {
        ShadowTrafficStats.setTotalRxBytes(bytes);
        ShadowTrafficStats.setTotalTxBytes(0);
    }

    /**
     * Each query must return exactly one row; column 2 holds the formatted usage text.
     */
    static String usage(Cursor rows) {
        assertTrue(rows.moveToFirst());
        assertEquals(1, rows.getCount());
        return rows.getString(2);
    }

    static String now(String pattern) {
        // Formats the current time for comparison with the hour and day keys the service writes.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    @Test
    public void recordsThisHourAndThisDay() {
        // The counters read 40 MB when the recorder starts, so 45 MB one interval later records 5
        // MB.
        total(40_000_000);
        AppStart.mainScreen();
        BackGround_service service = AppStart.recorder();
        total(45_000_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BackGround_service.INTERVAL));
        String fiveMb = Formatter.formatFileSize(service, 5_000_000);
        Cursor today = service.database.getTodayUsage();
        assertEquals(fiveMb, usage(today));
        assertEquals(now("HH"), today.getString(1));
        assertEquals(fiveMb, usage(service.database.getUsageByDay(now("dd"))));

        // after a reboot the counter starts again below the remembered one: it counts from zero
        total(2_000_000);
        // The month sums 5 MB from the first interval and 2 MB counted from zero after the drop: 7
        // MB.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BackGround_service.INTERVAL));
        assertEquals(Formatter.formatFileSize(service, 7_000_000), usage(service.database.getMonthlyUsage()));
    }

    @Test
    public void earlierDaysAndMonthsRollOver() {
        total(0);
        AppStart.mainScreen();
        BackGround_service service = AppStart.recorder();
        // Rows for this same hour and for day 01 but dated an earlier day and month, which must
        // not be added to the new figures.
        service.database.database.execSQL("INSERT INTO today_usage (hour, usage, bytes, date) VALUES (?, ?, ?, ?)",
                new Object[]{now("HH"), "9.00 MB", 9_000_000, "1999-01-01"});
        service.database.database.execSQL("INSERT INTO month_usage (day, usage, bytes, month) VALUES (?, ?, ?, ?)",
                new Object[]{"01", "9.00 MB", 9_000_000, "1999-01"});
        total(1_000_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BackGround_service.INTERVAL));
        String oneMb = Formatter.formatFileSize(service, 1_000_000);
        // Only 1 MB shows and each query returns a single row, so the earlier day's and month's
        // rows stay out of today's and this month's results.
        assertEquals(oneMb, usage(service.database.getTodayUsage()));
        assertEquals(oneMb, usage(service.database.getMonthlyUsage()));
    }
}
