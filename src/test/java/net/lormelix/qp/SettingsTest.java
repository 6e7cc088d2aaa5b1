/*
 * Drives ASettings after a real login. It checks that every expected preference exists, that the
 * frequency and provider switches change the location requests, and that the two cache entries
 * empty the image cache and the cached lists. Changes and clicks are made by calling the
 * preferences' listeners directly. Results are read from Global, the stored settings, toasts and
 * the image cache directory.
 */
package net.lormelix.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;

import java.io.File;

import net.lormelix.libs.HFilesystem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** ASettings, opened from the main screen's menu. */
public class SettingsTest extends AppTestBase {

    /**
     * This waits until the lists and places caches are stored before opening settings, so the
     * cache tests have entries to drop and to keep.
     */
    private ASettings openSettings() {
        AMain main = loginToMain("anna", "anna123");
        waitFor(() -> Global.settings.contains("listData_all") && Global.settings.contains("placesData"));
        shadowOf(main).clickMenuItem(R.id.mPrefs);
        return open(ASettings.class);
    }

    /**
     * Calls the change listener as a user edit would and requires it to accept the value, since a
     * false return means the change is refused.
     */
    private static void change(Preference p, Object value) {
        assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
    }

    /**
     * Returns the interval of the first location request for the provider, or -1 when none is
     * registered, meaning updates from it are off.
     */
    private long interval(String provider) {
        return shadowOf(lm).getLocationRequests(provider).isEmpty() ? -1
                : shadowOf(lm).getLocationRequests(provider).get(0).getIntervalMillis();
    }

    @Test
    public void summariesAndGeoSwitchesRestartLocationAndUpCloses() {
        ASettings s = openSettings();
        for (String key : new String[]{"pref_notifications", "pref_notifications_sound", "pref_notifications_vibrate",
                "pref_geo_gps", "pref_geo_network", "pref_geo_frequency", "pref_cache_file", "pref_cache_lists"})
            assertNotNull(key, s.findPreference(key));
        Preference freq = s.findPreference("pref_geo_frequency");
        // The default is 10 minutes, so both providers request every 600000 ms (10 × 60000).
        assertEquals("Co 10 minut", freq.getSummary());
        assertEquals(600000, interval("network"));
        assertEquals(600000, interval("gps"));

        // The value "30" means 30 minutes: the summary follows, and requests restart at 1800000 ms
        // (30 × 60000).
        change(freq, "30");
        assertEquals("Co 30 minut", freq.getSummary());
        assertEquals(1800000, interval("network"));

        // Turning GPS off drops only its requests; the network request keeps its 30-minute
        // interval.
        change(s.findPreference("pref_geo_gps"), false);
        assertFalse(Global.settings.getBoolean("pref_geo_gps", true));
        assertEquals(-1, interval("gps"));
        assertEquals(1800000, interval("network"));
        change(s.findPreference("pref_geo_network"), false);
        assertEquals(-1, interval("network"));

        shadowOf(s).clickMenuItem(android.R.id.home);
        assertTrue(s.isFinishing());
    }

    @Test
    public void imageCacheShowsItsSizeAndATapEmptiesIt() {
        ASettings s = openSettings();
        Preference file = s.findPreference("pref_cache_file");
        File dir = HFilesystem.getDirectory("img_cache");
        // The summary ends with "..." until the size has been worked out.
        waitFor(() -> !file.getSummary().toString().endsWith("..."));
        long size = Global.ImageDownloader.getCacheSize();
        assertTrue(size > 0);
        assertEquals("Rozmiar: " + HFilesystem.readableFileSize(size), file.getSummary());
        // Every entry but .nomedia counts as a picture, and the tap keeps .nomedia. So with
        // .nomedia and 4 pictures, files is 5 - 1 = 4 and the toast must read "Usunięto plików:
        // 4".
        int files = dir.list().length - 1;

        file.getOnPreferenceClickListener().onPreferenceClick(file);
        waitFor(() -> ("Usunięto plików: " + files).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Rozmiar: 0 B", file.getSummary());
        assertEquals(".nomedia", String.join(",", dir.list()));
    }

    @Test
    public void listCacheTapDropsListsAndMessagesButKeepsPlaces() {
        ASettings s = openSettings();
        // Seeds a message cache in memory and in settings, stored as a timestamp, the separator
        // and an empty JSON array, so the tap has messages to drop.
        Global.msgsData = new org.json.JSONArray();
        HSettings.setString("msgsData", System.currentTimeMillis() + "-=|separator|=-[]");
        Preference lists = s.findPreference("pref_cache_lists");
        lists.getOnPreferenceClickListener().onPreferenceClick(lists);
        // The results are checked right away, with no waiting: lists and messages must be gone
        // from memory and settings, while places stay.
        assertEquals("Opróżniono pamięć podręczną", ShadowToast.getTextOfLatestToast());
        assertFalse(Global.settings.contains("listData_all"));
        assertFalse(Global.settings.contains("msgsData"));
        assertTrue(Global.settings.contains("placesData"));
        assertTrue(Global.listData.isEmpty());
        assertNull(Global.msgsData);
    }
}
