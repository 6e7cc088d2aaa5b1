/*
 * Runs an HTTP request off the main thread and parses the response body as one JSON object.
 * params[0] is the URL. When params[1] is "POST", the request becomes a form-encoded POST and
 * params[2], if present, is written to its output stream; otherwise the connection's default
 * method is used. Response lines are joined with no separators into out, and that text is then
 * parsed. Any exception during the request is swallowed, and a parse failure also leaves the
 * result null.
 */
package net.lormelix.libs;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HJsonHttpContent extends AsyncTask<String, Void, JSONObject> {
    static InputStream is = null;
    String out = "";
    JSONObject jObj = null;

    @Override
    protected JSONObject doInBackground(String... params) {
        StringBuilder builder = new StringBuilder();
        try {
            URL url = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // A stalled read fails after 5 s and a stalled connect after 15 s; the resulting
            // IOException lands in the catch below, so the task returns null.
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            if(params.length > 1) {
                if(params[1] != null) {
                    if (params[1].equals("POST")) {
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        DataOutputStream dataout = new DataOutputStream(connection.getOutputStream());
                        if (params.length > 2)
                            dataout.writeBytes(params[2]);
                    }
                }
            }
            BufferedReader istream = new BufferedReader(new InputStreamReader(connection.getInputStream()), 8096);
            String line;
            while ((line = istream.readLine()) != null)
                builder.append(line);
            out = builder.toString();
            istream.close();
            connection.disconnect();
        } catch (IOException e) {
        } catch (IllegalStateException e) {
        } catch (Exception e) {
        }
        // out and jObj belong to this request, so a request that fails returns null.
        if(out != "" && out != null) { //out можно проверить на какие-то ошибки
            try {
                // Text that is not a JSON object throws here, and jObj then stays null.
                jObj = new JSONObject(out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jObj;
    }
}
