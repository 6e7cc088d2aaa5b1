/*
 * Loads cached lists from the Global.settings preferences into Global fields and keeps those
 * caches within age limits. Cache values for msgsData, placesData and keys starting "listData_"
 * are stored as a millisecond timestamp, the marker "-=|separator|=-", then a JSON array; entries
 * older than six hours or holding bad JSON are deleted instead of loaded. cleanCache drops the
 * message and list caches but keeps placesData, and each setter commits at once.
 */
package net.lormelix.qp;

import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class HSettings {
    public static void readDataFromSettings() {
        Map<String, ?> allEntries = Global.settings.getAll();

        if(allEntries == null)
            return;

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String k = entry.getKey();
            Object v = entry.getValue();

            // Boolean preferences are flags, not cache data, so they are skipped before toString.
            if(v == null || v instanceof Boolean)
                continue;

            String val = v.toString();

            if(k.equals("pm_new_count")) {
                if(val != null) {
                    int count = Integer.parseInt(val);
                    // A changed unread count makes cached messages stale; because the order of
                    // getAll's map is not fixed, msgsData loaded earlier in this loop is discarded
                    // here too.
                    if(count != Global.pm_new_count) {
                        Global.msgsData = null;
                        Global.pm_new_count = count;
                    }
                }
            } else if(k.equals("msgsData")) {
                if(val != null) {
                    int p = val.indexOf("-=|separator|=-");
                    if(p != -1) {
                        if(isOlder(Long.parseLong(val.substring(0, p)), 21600000L)) {//6 hours
                            removeSetting(k);
                            continue;
                        }
                        // The marker is 15 characters long; for "5000-=|separator|=-[1,2]", p is
                        // 4, the timestamp is 5000 and the JSON starts at index 19.
                        val = val.substring(p + 15);

                        try {
                            Global.msgsData = new JSONArray(val);
                        } catch (JSONException e) {
                            removeSetting(k);
                        }
                    }
                }
            } else if(k.equals("placesData")) {
                if(val != null) {
                    int p = val.indexOf("-=|separator|=-");
                    if(p != -1) {
                        if(isOlder(Long.parseLong(val.substring(0, p)), 21600000L)) {//6 hours
                            removeSetting(k);
                            continue;
                        }
                        val = val.substring(p + 15);

                        try {
                            Global.placesData = new JSONArray(val);
                        } catch (JSONException e) {
                            removeSetting(k);
                        }
                    }
                }
            } else if(k.length() >= 10 && entry.getKey().substring(0, 9).equals("listData_")) {
                if(val != null) {
                    int p = val.indexOf("-=|separator|=-");
                    if(p != -1) {
                        if(isOlder(Long.parseLong(val.substring(0, p)), 21600000L)) {//6 hours
                            removeSetting(k);
                            continue;
                        }
                        val = val.substring(p + 15);

                        try {
                            Global.listData.put(entry.getKey().substring(9), new JSONArray(val));
                        } catch (JSONException e) {
                            removeSetting(k);
                        }
                    }
                }
            }
        }
    }

    public static void cleanCache() {
        Map<String, ?> allEntries = Global.settings.getAll();

        if(allEntries == null)
            return;

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String k = entry.getKey();

            if(k.equals("msgsData")) {
                removeSetting(k);
            } else if(k.length() >= 10 && entry.getKey().substring(0, 9).equals("listData_")) {
                removeSetting(k);
            }
        }
    }

    /**
     * Strictly greater: with current 30000000, time 8000000 and difference 21600000, the age
     * 22000000 exceeds the limit and this returns true.
     */
    public static boolean isOlder(long time, long difference) {
        long current = System.currentTimeMillis();

        return (current - time) > difference;
    }

    public static void setString(String key, String v) {
        SharedPreferences.Editor e = Global.settings.edit();
        e.putString(key, v);
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        e.commit();
    }

    public static void setBoolean(String key, boolean v) {
        SharedPreferences.Editor e = Global.settings.edit();
        e.putBoolean(key, v);
        e.commit();
    }

    public static void removeSetting(String key) {
        SharedPreferences.Editor e = Global.settings.edit();
        e.remove(key);
        e.commit();
    }
}
