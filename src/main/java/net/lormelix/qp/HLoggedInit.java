/*
 * Sets up the logged-in state from the login intent. It reads saved data through HSettings,
 * records the user name and unread count, and rebuilds Global.fragmentsMap with the messages and
 * places tabs followed by one FPeople tab per list in the JSON. It then saves the auth token and
 * preloads pictures for the stored lists into the image cache, reporting percentage progress to
 * the optional handler.
 */
package net.lormelix.qp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.lormelix.libs.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HLoggedInit {

    public static Void loggedInit(Intent intent, Handler handler) {

        HSettings.readDataFromSettings();

        Global.isLogged = true;
        Global.user_name = intent.getStringExtra("user_name");

        // -1 means the intent carried no count, so the stored count is kept; e.g. stored 2 and
        // intent 5 sets msgsChanged and stores 5, while intent 0 stores 0 without flagging a
        // change.
        int new_pm = intent.getIntExtra("pm_new_count", -1);
        if (new_pm > 0 && new_pm != Global.pm_new_count) Global.msgsChanged = true;
        if (new_pm != -1) Global.pm_new_count = new_pm; //-1, not set pm_new_count

        String lists = intent.getStringExtra("lists");
        JSONObject jsonItem;
        try {
            // The tab definitions come from "lists", or from "body" when that extra is missing.
            if (lists == null) lists = intent.getStringExtra("body");
            // If this parse fails, the exception skips the rebuild below and the previous
            // fragmentsMap stays in place.
            JSONArray alists = new JSONArray(lists);
            Global.fragmentsMap = new ArrayList<HashMap<String, Object>>();

            HashMap<String, Object> pageEntry = new HashMap<String, Object>();
            pageEntry.put("title", App.getAppContext().getString(R.string.tab_msgs));
            pageEntry.put("class", "FMsgs");
            Global.fragmentsMap.add(pageEntry);
            // Messages is always the first tab and places the second, so their positions are 0 and
            // 1.
            Global.msgsPosition = Global.fragmentsMap.size() - 1;

            pageEntry = new HashMap<String, Object>();
            pageEntry.put("title", App.getAppContext().getString(R.string.tab_places));
            pageEntry.put("class", "FPlaces");
            Global.fragmentsMap.add(pageEntry);
            Global.placesPosition = Global.fragmentsMap.size() - 1;

            for (int i = 0; i < alists.length(); i++) {
                try {
                    jsonItem = alists.getJSONObject(i);
                    pageEntry = new HashMap<String, Object>();
                    try {
                        pageEntry.put("title", jsonItem.getString("title"));
                        pageEntry.put("key", jsonItem.getString("key"));
                        pageEntry.put("radar", jsonItem.getString("radar"));
                        pageEntry.put("class", "FPeople");
                        // The entry is added only after title, key and radar are all read, so a
                        // list missing any of them gets no tab and the loop continues.
                        Global.fragmentsMap.add(pageEntry);
                    } catch (JSONException e) {
                        Log.i("Debug", "AMain, page list: JSONException");
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    Log.i("Debug", "AMain, page list: JSONException");
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            Log.i("Debug", "JSONException: Global.lists");
        }

        // Settings must already be loaded, which readDataFromSettings at the start is relied on to
        // do.
        SharedPreferences.Editor editor = Global.settings.edit();
        editor.putString("authToken", Global.authToken);
        editor.commit();

        //thumbs preload
        int keyCount = 0, keyAll = Global.listData.size();
        for (Map.Entry<String, Object> entry : Global.listData.entrySet()) {
            if (handler != null) {
                keyCount++;
                Message msg = handler.obtainMessage();
                // Progress counts every key, skipped ones too; e.g. 4 keys send 25, 50, 75 and
                // 100, and an empty map sends nothing, so the division never sees zero.
                msg.obj = keyCount * 100 / keyAll;
                handler.sendMessage(msg);
            }
            String key = entry.getKey();
            // Keys starting with "custom_" are counted for progress but their pictures are not
            // preloaded.
            if (key.length() > 7 && key.substring(0, 7).equals("custom_")) continue; //custom lists are not preloaded
            JSONArray data = (JSONArray) entry.getValue();
            if (data != null)
                for (int i = 0; i < data.length() && i != 30; i++)
                    try {
                        jsonItem = data.getJSONObject(i);
                        // Only the first 30 entries' pictures are cached, and an entry without pic
                        // is skipped silently.
                        Global.ImageDownloader.loadToCache(jsonItem.getString("pic"));
                    } catch (JSONException e) {
                    }
        }

        // The Void return type allows only null.
        return null;
    }

}
