/*
 * Keeps the app's usage figures in an SQLite file through SQLiteOpenHelper, with every read and
 * write going through the database field that openDatabase fills, so openDatabase must run before
 * any other call. The wifi, mobile, total and limit tables only grow by insert and are read back
 * in insertion order. addUsage keeps the today and month tables to the current date and month,
 * holding one running total per hour or per day in them.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Formatter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's usage database. Each save adds a row, so readers take the last row. The today and
 * month tables hold one row per hour and per day, with the usage text in column 2.
 */
public class UsageDatabase extends SQLiteOpenHelper {
    public Context context;
    public SQLiteDatabase database;

    public UsageDatabase(Context context) {
        super(context, "usage.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the file does not exist yet, so with the version fixed at 1,
        // changes here reach only new installs.
        db.execSQL("CREATE TABLE wifi_usage (_id INTEGER PRIMARY KEY AUTOINCREMENT, bytes TEXT)");
        db.execSQL("CREATE TABLE mobile_usage (_id INTEGER PRIMARY KEY AUTOINCREMENT, bytes TEXT)");
        db.execSQL("CREATE TABLE total_usage (_id INTEGER PRIMARY KEY AUTOINCREMENT, bytes TEXT)");
        db.execSQL("CREATE TABLE data_limit (_id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, unit TEXT)");
        db.execSQL("CREATE TABLE today_usage (_id INTEGER PRIMARY KEY AUTOINCREMENT, hour TEXT, usage TEXT, bytes INTEGER, date TEXT)");
        db.execSQL("CREATE TABLE month_usage (_id INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT, usage TEXT, bytes INTEGER, month TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void createDatabase() throws IOException {
        // Creates the file and runs onCreate if needed, but drops the handle; the database field
        // stays null until openDatabase runs.
        getWritableDatabase();
    }

    public void openDatabase() throws SQLException {
        database = getWritableDatabase();
    }

    public void saveWifiUsage(String bytes) {
        save("wifi_usage", bytes);
    }

    public void saveMobileUsage(String bytes) {
        save("mobile_usage", bytes);
    }

    public void saveTotalUsage(String bytes) {
        save("total_usage", bytes);
    }

    public void saveLimit(String value, String unitIndex) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        values.put("unit", unitIndex);
        database.insert("data_limit", null, values);
    }

    public Cursor getWifiUsage() {
        return database.query("wifi_usage", null, null, null, null, null, "_id");
    }

    public Cursor getMobileUsage() {
        return database.query("mobile_usage", null, null, null, null, null, "_id");
    }

    public Cursor getLimit() {
        return database.query("data_limit", null, null, null, null, null, "_id");
    }

    public Cursor getTodayUsage() {
        // Hours are stored as two-digit text, so text order matches time order from 00 to 23; days
        // in getMonthlyUsage sort the same way.
        return database.query("today_usage", null, null, null, null, null, "hour");
    }

    public Cursor getMonthlyUsage() {
        return database.query("month_usage", null, null, null, null, null, "day");
    }

    /**
     * The rows of one two-digit day of this month.
     */
    public Cursor getUsageByDay(String day) {
        return database.query("month_usage", null, "day = ?", new String[]{day}, null, null, "_id");
    }

    /**
     * Adds bytes to this hour's row of today and to this day's row of the month, dropping the rows
     * of an earlier day and of an earlier month.
     */
    public void addUsage(long bytes) {
        Date now = new Date();
        // Both formats use the device's default time zone; the date and month strings are the
        // periods, and the hour and day are the keys.
        addUsage("today_usage", "date", new SimpleDateFormat("yyyy-MM-dd").format(now), "hour", new SimpleDateFormat("HH").format(now), bytes);
        addUsage("month_usage", "month", new SimpleDateFormat("yyyy-MM").format(now), "day", new SimpleDateFormat("dd").format(now), bytes);
    }

    private void addUsage(String table, String periodColumn, String period, String keyColumn, String key, long bytes) {
        // Removes every row whose period differs from the current one, so the first call after
        // midnight clears yesterday's hours before the lookup below.
        database.delete(table, periodColumn + " != ?", new String[]{period});
        Cursor cursor = database.query(table, new String[]{"bytes"}, keyColumn + " = ?", new String[]{key}, null, null, null);
        boolean found = cursor.moveToFirst();
        // Example: if this hour's row holds 1000 and bytes is 500, the new total is 1500; without
        // a row it is just 500.
        long total = bytes + (found ? cursor.getLong(0) : 0);
        cursor.close();
        ContentValues values = new ContentValues();
        values.put(keyColumn, key);
        values.put("usage", Formatter.formatFileSize(context, total));
        values.put("bytes", total);
        values.put(periodColumn, period);
        if (found) {
            // After the delete only current-period rows remain, so matching on the key alone
            // updates the one row for this hour or day.
            database.update(table, values, keyColumn + " = ?", new String[]{key});
        } else {
            database.insert(table, null, values);
        }
    }

    private void save(String table, String bytes) {
        ContentValues values = new ContentValues();
        values.put("bytes", bytes);
        database.insert(table, null, values);
    }
}
