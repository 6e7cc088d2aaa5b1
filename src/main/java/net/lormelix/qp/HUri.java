/*
 * Concatenates Global's protocol, domain and auth token, optional coordinates and caller
 * parameters into one GET address.
 */
package net.lormelix.qp;

import android.location.Location;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Builds the mobile API request URI from auth token, location and params.
 */

public class HUri {
    public static String build(HashMap<String,String> params) {
        String uri = Global.http_protocol + "://" + Global.http_domain;

        uri += "/apimobile?os=android";
        uri += "&auth=" + Global.authToken;
        if(Global.hLocation != null) {
            Location l = Global.hLocation.getLocation();
            if(l != null) {
                // Coordinates are added only when the location helper exists and has a fix.
                uri += "&lat=" + l.getLatitude() + "&lng=" + l.getLongitude();
            }
        }

        if(params != null) {
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = it.next();

                // Keys and values are appended as given, in the HashMap's iteration order.
                uri += "&" + pairs.getKey() + "=" + pairs.getValue();
            }
        }

        return uri;
    }
}
