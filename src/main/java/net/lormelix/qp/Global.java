/*
 * Holds the app-wide static state shared by screens, services and helpers: login state, cached
 * list data, tab layout and positions, grid and screen sizes, the shared image downloader and
 * location helper, and the push sender id.
 */
package net.lormelix.qp;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import net.lormelix.libs.HLoadBitmap;
import net.lormelix.libs.HLocation;

public class Global {
    public static String http_protocol = "https", http_domain = "service.example";
    public static SharedPreferences settings = null;

    public static boolean isLogged = false;
    public static String authToken = null;
    public static String user_name = "";
    public static int pm_new_count = 0;

    public static ArrayList<HashMap<String, Object>> fragmentsMap = null;
    /**
     * Keyed by list key; FPeople and HLoggedInit treat each value as a JSONArray, with a null
     * value meaning not loaded.
     */
    public static HashMap<String, Object> listData = new HashMap<String, Object>();
    public static Object msgsData = null;
    public static Object placesData = null;
    /**
     * msgsPosition and placesPosition are set by HLoggedInit to the tab indexes of the messages
     * and places pages.
     */
    public static int actualPosition = -1, msgsPosition = 0, placesPosition = 0;

    public static boolean msgsChanged = false, openMsgs = false;

    /**
     * FPeople reads numColumns as the grid column count and thumbW and thumbH as each cell's image
     * size.
     */
    public static int numColumns, mImageThumbSpacing, thumbW, thumbH;
    public static int screenWidth, screenHeight;
    public static HLoadBitmap ImageDownloader = null;
    public static HLocation hLocation = null;

    public static String gcmSenderId = "YOUR_GCM_SENDER_ID";

    public static boolean mainIsRunning = false;
}
