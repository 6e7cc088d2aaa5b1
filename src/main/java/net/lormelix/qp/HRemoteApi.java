/*
 * Runs a JSON HTTP request through the superclass in the background, splits the reply into a
 * "head" of status fields and a free-form "body", and reports them in a broadcast limited to this
 * app's package. doInBackground stores the broadcast action from the fourth parameter, then fills
 * the fields through getHead and getBody. onPostExecute and onCancelled both end in
 * broadcastReturn, which also copies the unread message count into Global. Any field the reply
 * lacks keeps its initial value, so every broadcast carries each of the extras except lists and
 * body.
 */
package net.lormelix.qp;

import android.content.Intent;
import android.util.Log;

import net.lormelix.libs.App;
import net.lormelix.libs.HJsonHttpContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HRemoteApi extends HJsonHttpContent {
    /**
     * Set to "done" only when the superclass returned a reply; otherwise it stays or becomes
     * "empty" and apiError holds the localized communication error.
     */
    public String apiStatus = "empty";//empty, done
    public String apiError = "";
    /**
     * A null action, meaning fewer than four parameters were set up this way, makes
     * broadcastReturn send nothing at all.
     */
    private String broadcastIntent = null;

    /**
     * Defaults below are what the broadcast reports when the reply omits a key or a key fails to
     * parse.
     */
    private String status = "";
    private String listsHash = "";
    private Integer pm_new_count = 0;
    private String adPublisher = "";
    private String user_name = "";
    private JSONArray lists = null;

    private String error = "";
    private String errormsg = "";

    private Object body = null;

    @Override
    protected JSONObject doInBackground(String... params) {
        // Must be read before the superclass call, because a cancelled task still broadcasts to
        // this action.
        broadcastIntent = params[3];

        JSONObject result = super.doInBackground(params);

        if(result == null) {
            apiStatus = "empty";
            apiError = App.getAppContext().getString(R.string.error_communication);
        } else {
            apiStatus = "done";
            apiError = "";

            getHead(result);
            getBody(result);
        }

        // The results travel in the fields and the broadcast, so onPostExecute always receives
        // null.
        return null;
    }

    protected void getHead(JSONObject result) {
        JSONObject head = null;

        try {
            // Without a "head" object, no head field is touched and only a debug line is logged.
            head = result.getJSONObject("head");
        } catch (JSONException e) {
            Log.i("Debug", "JSONException: head");
        }
        if(head != null) {
            if(!head.isNull("status")) {
                try {
                    status = head.getString("status");
                } catch (JSONException e) {
                    Log.i("Debug", "JSONException: status");
                }
            }
            if(!head.isNull("error")) {
                try {
                    error = head.getString("error");
                } catch (JSONException e) {
                    Log.i("Debug", "JSONException: error");
                }
            }
            if(!head.isNull("errormsg")) {
                try {
                    errormsg = head.getString("errormsg");
                } catch (JSONException e) {
                    Log.i("Debug", "JSONException: errormsg");
                }
            }
            if(!head.isNull("pm_new_count")) {
                try {
                    // getString also turns a numeric JSON value into text, so 3 and "3" both
                    // become 3 here.
                    pm_new_count = Integer.parseInt(head.getString("pm_new_count"));
                } catch (JSONException e) {
                    Log.i("Debug", "JSONException: pm_new_count");
                }
            }
            if(!head.isNull("listsHash")) {
                try {
                    listsHash = head.getString("listsHash");
                } catch (JSONException e) {
                    Log.i("Debug", "JSONException: listsHash");
                }
            }
            if(!head.isNull("adPublisher")) {
                try {
                    adPublisher = head.getString("adPublisher");
                } catch (JSONException e) {
                    Log.i("Debug", "JSONException: adPublisher");
                }
            }
            if(!head.isNull("user_name")) {
                try {
                    user_name = head.getString("user_name");
                } catch (JSONException e) {
                    Log.i("Debug", "JSONException: user_name");
                }
            }
            if(!head.isNull("lists")) {
                try {
                    lists = head.getJSONArray("lists");
                } catch (JSONException e) {
                    Log.i("Debug", "JSONException: lists");
                }
            }
        }
    }

    protected void getBody(JSONObject result) {
        if(!result.isNull("body")) {
            // opt keeps the value's own type, such as an object, array or string; broadcastReturn
            // later sends its toString form.
            body = result.opt("body");
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        broadcastReturn();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // Whatever doInBackground set before cancellation is sent, so apiStatus reads "empty" if
        // no reply was processed.
        broadcastReturn();
    }

    private void broadcastReturn() {
        if(broadcastIntent != null) {
            // Global is updated only when a broadcast goes out.
            Global.pm_new_count = pm_new_count;

            Intent i = new Intent(broadcastIntent);
            // Setting the package keeps the broadcast from reaching receivers in other apps.
            i.setPackage(App.getAppContext().getPackageName());
            i.putExtra("apiStatus", apiStatus);
            i.putExtra("apiError", apiError);
            i.putExtra("status", status);
            i.putExtra("listsHash", listsHash);
            i.putExtra("pm_new_count", pm_new_count);
            i.putExtra("adPublisher", adPublisher);
            i.putExtra("user_name", user_name);
            i.putExtra("error", error);
            i.putExtra("errormsg", errormsg);
            if(lists != null)
                i.putExtra("lists", lists.toString());
            if(body != null)
                i.putExtra("body", body.toString());
            App.getAppContext().sendBroadcast(i);
        }
    }
}
