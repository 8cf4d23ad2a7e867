/*
 * Exposes the app's stored settings to other processes as a cursor with one row and ten fixed
 * columns. Each query reads the "batterybuddy_prefs" SharedPreferences again, so the row reflects
 * the values stored at that moment, with defaults for any missing keys. The URI, selection and
 * sort arguments are never used. insert, delete and update change nothing.
 */
package io.github.ralsavik.batterybuddy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Read-only export of the current settings as a single-row cursor, so other
 * processes can read them through a ContentProvider.
 */
public class PrefsProvider extends ContentProvider {

    public static final String AUTHORITY = "io.github.ralsavik.batterybuddy.prefs";
    public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/settings");

    @Override
    public boolean onCreate() {
        // Nothing to set up, since the preferences are opened inside each query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // The requested projection is ignored; all settings columns are always returned.
        Object[] row = new Object[10];
        SharedPreferences p = getContext().getSharedPreferences("batterybuddy_prefs", Context.MODE_PRIVATE);
        // Column order must match the row indexes 0 to 9 filled below.
        String[] cols = {"happy_min", "neutral_min", "sad_min", "color_mode", "custom_outline_color",
                "custom_fill_color", "outline_thickness", "charge_icon_style", "charge_color_mode",
                "charge_custom_color"};

        // Capacity 1, since exactly one row is added.
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        // The three thresholds fall back to the SettingsActivity defaults when they have never
        // been saved.
        row[0] = p.getInt("happy_min", SettingsActivity.DEFAULT_HAPPY_MIN);
        row[1] = p.getInt("neutral_min", SettingsActivity.DEFAULT_NEUTRAL_MIN);
        row[2] = p.getInt("sad_min", SettingsActivity.DEFAULT_SAD_MIN);
        row[3] = p.getString("color_mode", "system");
        row[4] = p.getString("custom_outline_color", "#000000");
        row[5] = p.getString("custom_fill_color", "#8FBF8A");
        row[6] = p.getInt("outline_thickness", SettingsActivity.DEFAULT_OUTLINE_THICKNESS);
        row[7] = p.getString("charge_icon_style", "original");
        row[8] = p.getString("charge_color_mode", "system");
        row[9] = p.getString("charge_custom_color", "#000000");
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // An item MIME type, matching the single settings record.
        return "vnd.android.cursor.item/vnd.batterybuddy.settings";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported: insert returns null.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports zero rows deleted.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Reports zero rows updated.
        return 0;
    }
}
