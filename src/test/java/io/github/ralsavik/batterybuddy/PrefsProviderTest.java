/*
 * Queries the settings provider through the app's ContentResolver. It checks that the provider
 * returns exactly one row, holding either the saved values or the defaults, and that insert,
 * update and delete leave that row unchanged.
 */
package io.github.ralsavik.batterybuddy;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrefsProviderTest {

    /**
     * Flattens the single row into space-separated "name=value" pairs in column order. The last
     * trailing space is trimmed, so matching "key=value " only works for columns that are not
     * last.
     */
    static String row(ContentResolver resolver) {
        try (Cursor c = resolver.query(PrefsProvider.URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) out.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
            return out.toString().trim();
        }
    }

    @Test
    public void query_answersOneRowOfTheSavedValuesOrTheDefaults() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // With nothing saved, every column carries its default, in the provider's column order.
        assertEquals("happy_min=75 neutral_min=50 sad_min=10 color_mode=system custom_outline_color=#000000"
                + " custom_fill_color=#8FBF8A outline_thickness=42 charge_icon_style=original"
                + " charge_color_mode=system charge_custom_color=#000000", row(resolver));

        // Written straight to SharedPreferences; the very next query already returns them.
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingsActivity.PREFS_NAME, 0).edit()
                .putInt(SettingsActivity.KEY_SAD_MIN, 5).putString(SettingsActivity.KEY_CHARGE_ICON_STYLE, "cord")
                .commit();
        String saved = row(resolver);
        // Both keys sit before the last column, so their trailing spaces survive the trim.
        assertTrue(saved, saved.contains("sad_min=5 ") && saved.contains("charge_icon_style=cord "));
    }

    @Test
    public void writes_changeNothing() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String before = row(resolver);
        ContentValues values = new ContentValues();
        values.put("happy_min", 99);
        // insert answers null and update and delete answer 0; the row read afterwards must equal
        // the one read before.
        assertNull(resolver.insert(PrefsProvider.URI, values));
        assertEquals(0, resolver.update(PrefsProvider.URI, values, null, null));
        assertEquals(0, resolver.delete(PrefsProvider.URI, null, null));
        assertEquals(before, row(resolver));
    }
}
