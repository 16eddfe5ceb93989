/*
 * A started service that drives a self-reposting Runnable on a Handler. onCreate opens
 * UsageDatabase and posts sampler at once, each run samples and reposts itself, and onDestroy
 * removes the Runnable before closing the database, so no sample runs against a closed database.
 */
package ff.data.manager.datausage.datasaving.service;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;

import database.UsageDatabase;

import java.io.IOException;

/**
 * Records the usage history that Graph_Activity draws. It samples the device's traffic counters
 * every INTERVAL ms, starting at once, and adds the traffic since the last sample to this hour's
 * and this day's rows.
 */
public class BackGround_service extends Service {
    public static final int INTERVAL = 60000;
    public UsageDatabase database;
    public Handler handler;
    /**
     * The counter at the last sample, -1 before the first one.
     */
    public long lastBytes = -1;
    public final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            sample();
            handler.postDelayed(this, INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        database = new UsageDatabase(getApplicationContext());
        try {
            database.createDatabase();
            database.openDatabase();
        } catch (IOException ioException) {
            throw new Error("Unableto connect");
        }
        // Handler() binds to the looper of the thread running onCreate, the main thread, so every
        // sample and database write runs there.
        handler = new Handler();
        handler.post(sampler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate a killed service; the new instance starts with
        // lastBytes at -1 again, so its first sample adds 0.
        return START_STICKY;
    }

    /**
     * The first sample only remembers the counter. A counter below the remembered one, as after a
     * reboot, counts from zero again.
     */
    public void sample() {
        long bytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        // Example: lastBytes 1000 and a counter of 1500 add 500; a counter of 300 adds 300.
        long used = lastBytes < 0 ? 0 : bytes >= lastBytes ? bytes - lastBytes : bytes;
        lastBytes = bytes;
        database.addUsage(used);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(sampler);
        database.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
