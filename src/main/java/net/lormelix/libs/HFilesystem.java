package net.lormelix.libs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.UUID;

public class HFilesystem {

    public static void createNomediaFile(String dir) {
        try {
            new File(dir, ".nomedia").createNewFile();
        } catch (IOException e) {
        }
    }

    /** A folder of the app's cache, made when missing. */
    public static File getDirectory(String dir) {
        File f = new File(App.getAppContext().getCacheDir(), dir);
        if (!f.exists())
            f.mkdirs();
        return f;
    }

    /** A file name from a URL: every character but letters, digits, dot, dash and underscore becomes "_". */
    public static String safeFileName(String url) {
        return url.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    public static long dirSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                size += f.isDirectory() ? dirSize(f) : f.length();
        return size;
    }

    public static String readableFileSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int group = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /** An id of this installation, made at its first use and kept in the settings. */
    public static synchronized String getUniqueId() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        if (!settings.contains("udid"))
            settings.edit().putString("udid", UUID.randomUUID().toString()).commit();
        return settings.getString("udid", "");
    }
}
