/*
 * Tests caching. Settings entries are stored as a time, the separator and then JSON, and ABoot at
 * start keeps, refetches or drops them by age and readability. HLoadBitmap images come from the
 * network, then the disk, then memory. Trimming deletes old cache files and then the oldest files.
 */
package net.lormelix.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;

import net.lormelix.libs.HFilesystem;
import net.lormelix.libs.HLoadBitmap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Data cached in the settings (HSettings) and images cached in memory and on disk (HLoadBitmap). */
public class CacheTest extends AppTestBase {

    /**
     * Rewrites only the time before the separator and keeps the data, so
     * "1000-=|separator|=-[...]" stamped with 5 becomes "5-=|separator|=-[...]". The key must
     * exist and contain the separator; otherwise indexOf gives -1 and substring throws.
     */
    private static void stamp(SharedPreferences p, String key, long time) {
        String v = p.getString(key, "");
        p.edit().putString(key, time + v.substring(v.indexOf("-=|separator|=-"))).commit();
    }

    @Test
    public void atStartYoungCacheComesBackAndOldOrBrokenIsRemoved() {
        loginToMain("anna", "anna123");
        // Both entries are waited for before the restart so that the next launch finds them in the
        // settings.
        waitFor(() -> Global.settings.contains("listData_online") && Global.settings.contains("placesData"));
        // The statics are cleared but the settings stay, so the following launch works from this
        // cache.
        restartApp();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        long hour = 3600000L, now = System.currentTimeMillis();
        // Entries 5 hours old are expected to be reused and one 7 hours old to be fetched again,
        // so the age limit lies between the two.
        stamp(p, "placesData", now - 5 * hour);
        stamp(p, "listData_all", now - 5 * hour);
        stamp(p, "listData_online", now - 7 * hour);
        // The time is current but the JSON does not parse, so this entry is expected to be
        // removed.
        p.edit().putString("listData_near", now + "-=|separator|=-[{broken").commit();
        // These counts are baselines, so the assertions below count only this launch's requests.
        int places = count("places"), lists = count("list");

        ABoot boot = launch();
        open(AMain.class);
        assertEquals(100, ((ProgressBar) boot.findViewById(R.id.pb)).getProgress()); // thumbs of "all" preloaded
        waitFor(() -> count("list") == lists + 1); // "online" again, "all" from the cache
        assertEquals(places, count("places"));
        assertNotNull(Global.placesData);
        assertFalse(p.contains("listData_near"));
    }

    @Test
    public void imagesComeFromNetworkThenDiskThenMemoryScaledToTheSizeAsked() {
        String url = "http://" + Global.http_domain + "/img/jan_0.png"; // 300 x 360
        HLoadBitmap loader = new HLoadBitmap("img_cache");
        loader.loadToCache(url);
        File f = new File(HFilesystem.getDirectory("img_cache"), HFilesystem.safeFileName(url));
        assertTrue(f.exists());
        // The loader's cache size equals this one file's length, so the download left only this
        // file.
        assertEquals(f.length(), loader.getCacheSize());
        // With no server, every later load must come from the disk or from memory.
        server.stop();

        ImageView fromDisk = new ImageView(RuntimeEnvironment.getApplication());
        // A new loader starts with empty memory, so this load reads the 300 x 360 file from disk
        // and scales it to the 50 x 60 asked for.
        new HLoadBitmap("img_cache").loadBitmap(url, fromDisk, R.drawable.dummy_user_loading, 50, 60);
        waitFor(() -> fromDisk.getDrawable() != null && !fromDisk.getDrawable().getClass().getName().contains("Async"));
        Bitmap b = ((BitmapDrawable) fromDisk.getDrawable()).getBitmap();
        assertEquals(50, b.getWidth());
        assertEquals(60, b.getHeight());

        // With the file gone, the first loader can answer only from memory, at full width and
        // without waiting.
        f.delete();
        ImageView fromMemory = new ImageView(RuntimeEnvironment.getApplication());
        loader.loadBitmap(url, fromMemory, 0, 0, 0);
        assertEquals(300, ((BitmapDrawable) fromMemory.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void trimDeletesOldFilesThenTheOldestDownTo3000() throws IOException {
        HLoadBitmap loader = new HLoadBitmap("trim");
        File dir = HFilesystem.getDirectory("trim");
        new File(dir, "folder").mkdir();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3005; i++) {
            File f = new File(dir, "f" + i);
            f.createNewFile();
            // f0 and f1 are 15 days old. The rest are (3005 - i) seconds old, so f2 is the oldest
            // and f3004 the newest. The old pair goes first, leaving 3003 files, and then f2 to f4
            // go to reach 3000. The 3002 entries are those files plus "folder" and ".nomedia".
            f.setLastModified(i < 2 ? now - 15 * 24 * 3600000L : now - (3005 - i) * 1000L);
        }
        loader.cleanOldCache();
        assertFalse(new File(dir, "f4").exists());
        assertTrue(new File(dir, "f5").exists());
        assertTrue(new File(dir, ".nomedia").exists());
        assertEquals(3000 + 2, dir.list().length);
    }
}
