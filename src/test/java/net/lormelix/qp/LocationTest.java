/*
 * Tests HLocation's choice between location readings and the lat/lng that HUri appends to
 * requests. Readings are injected through the shadow LocationManager, and the main looper is idled
 * so that listeners run before each check. Later tests check that turning geolocation off in the
 * settings stops updates and drops the position from requests.
 */
package net.lormelix.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import net.lormelix.libs.HLocation;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** HLocation and HUri: the fix the app keeps and sends with every request. */
public class LocationTest extends AppTestBase {
    /**
     * Elapsed time accumulates across readings in one test, so each reading lands 11 minutes after
     * the previous one.
     */
    private long elapsed = 0;

    /**
     * age is in milliseconds before now; a negative age puts the reading's time in the future.
     * Longitude is the same for every reading.
     */
    private Location fix(String provider, double lat, float accuracy, long age) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(21.0122);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis() - age);
        l.setElapsedRealtimeNanos(elapsed += 11 * 60 * 1000000000L); // past the 10 minutes between updates
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        return l;
    }

    @Test
    public void requestsCarryTheBetterFixAndTheServerWorksDistancesFromIt() throws JSONException {
        fix("network", 52.0, 800, 0);
        fix("gps", 52.2297, 10, 0); // Warsaw, more accurate
        AMain main = loginToMain("anna", "anna123");
        // The GPS reading is kept over the network reading because it is more accurate (10 m
        // against 800 m).
        assertTrue(HUri.build(null).contains("&lat=52.2297&lng=21.0122"));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        // Pager position 4 is the "W pobliżu" tab, whose list data the server works out from the
        // position sent.
        waitFor(() -> Global.listData.get("near") != null);
        org.json.JSONArray near = (org.json.JSONArray) Global.listData.get("near");
        assertEquals(1, near.length());
        assertEquals("ola", near.getJSONObject(0).getString("user_name"));
    }

    @Test
    public void betterFixByAgeAndAccuracy() {
        // No login runs in this test, so Global.settings is set by hand.
        Global.settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        HLocation h = new HLocation();
        h.start();
        Location first = fix("gps", 50.0, 50, 0);
        assertEquals(first, h.getLocation());
        // This reading is a minute older but more accurate (20 against 50), and it replaces the
        // first.
        Location moreAccurate = fix("network", 50.1, 20, 60000);
        assertEquals(moreAccurate, h.getLocation());
        fix("network", 50.2, 400, 0); // newer, same provider, but far less accurate
        assertEquals(moreAccurate, h.getLocation());
        fix("gps", 50.3, 30, 30000); // newer, a bit less accurate, other provider
        assertEquals(moreAccurate, h.getLocation());
        // This reading is 7 minutes newer than the one kept (now + 6 min against now - 1 min), so
        // it wins despite its 2000 m accuracy.
        Location muchNewer = fix("gps", 50.4, 2000, -6 * 60000);
        assertEquals(muchNewer, h.getLocation());
        fix("network", 50.5, 1, 0); // more than five minutes older than the fix kept
        assertEquals(muchNewer, h.getLocation());
    }

    @Test
    public void geoOffStopsUpdatesAndRequestsCarryNoPosition() {
        // The network geolocation preference is turned off before login, so HLocation requests no
        // updates.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_geo_network", false).commit();
        fix("gps", 52.2297, 10, 0);
        loginToMain("anna", "anna123");
        assertNull(Global.hLocation.getLocation());
        assertFalse(HUri.build(null).contains("&lat="));
        // No GPS updates are requested at all, not even for the reading simulated above.
        assertTrue(shadowOf(lm).getLocationRequests("gps").isEmpty());

        Global.hLocation.enableLocationSettings();
        // The enable action opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
