/*
 * Lists nearby places from the shared Global.placesData array, showing name, city, visitor counts,
 * distance and a picture per row. show() builds listItems from at most 30 entries, creates a new
 * MyAdapter and attaches it to the list each time, or starts reload() when no data is stored.
 * reload() requests action "places" from HRemoteApi; setData() stores a non-null body as the new
 * array, saves it with a timestamp under "placesData" and calls show(). Tapping a row only shows a
 * toast.
 */
package net.lormelix.qp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.lormelix.libs.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FPlaces extends FCommon implements AdapterView.OnItemClickListener {
    /**
     * One map per place with string values for id, name, city, total and current counts, distance
     * and picture URL; null before the first show().
     */
    private ArrayList<HashMap<String, String>> listItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        fView = inflater.inflate(R.layout.f_places, container, false);

        lv = (ListView) fView.findViewById(R.id.lvPlaces);
        lv.setOnItemClickListener(this);

        return fView;
    }

    public void show() {
        super.show();
        // Unlike FPeople, the data is not keyed: every FPlaces instance reads the same global
        // array.
        JSONArray data = (JSONArray) Global.placesData;
        if (data == null) reload();
        else {
            listItems = new ArrayList<HashMap<String, String>>();
            JSONObject jsonItem;
            try {
                // Caps the list at 30 rows; a 45-entry array shows the first 30.
                for (int i = 0; i < data.length() && i != 30; i++) {
                    jsonItem = data.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("place_id", jsonItem.getString("place_id"));
                    map.put("place_name", jsonItem.getString("place_name"));
                    map.put("place_city", jsonItem.getString("place_city"));
                    map.put("place_count", jsonItem.getString("place_count"));
                    map.put("place_countNow", jsonItem.getString("place_countNow"));
                    map.put("distance", jsonItem.getString("distance"));
                    map.put("pic", jsonItem.getString("pic"));
                    listItems.add(map);
                }
            } catch (JSONException e) {
                Log.i("Debug", "FPlaces, show, JSONException");
                // Clearing the global makes the next show() fetch again, while the rows parsed
                // before the bad entry are still displayed now.
                Global.placesData = null;
            }
            // A new adapter is created and set on every show(), so lv must already exist from
            // onCreateView.
            mAdapter = new MyAdapter();
            lv.setAdapter(mAdapter);
            if (listItems.size() > 0) mAdapter.notifyDataSetChanged();
            else Toast.makeText(App.getAppContext(), getString(R.string.info_empty_list), Toast.LENGTH_LONG).show();

            hideLoading();
        }
    }

    public void setData(Object body) {
        Log.i("Debug", "setData");

        // A null body is only logged: no data is stored and show() is not called.
        if (body == null) {
            Log.i("Debug", "setData null!");
        } else {
            Global.placesData = (JSONArray) body;
            // Saved as current milliseconds, the literal separator and the JSON text, the same
            // layout FPeople uses.
            HSettings.setString("placesData", System.currentTimeMillis() + "-=|separator|=-" + body.toString());
            show();
        }
    }

    public void reload() {
        taskOn = true;
        showLoading();
        HashMap<String, String> params = new HashMap<String, String>();
        // Only the action is sent; there is no list key, since places are a single shared list.
        params.put("action", "places");
        new HRemoteApi().execute(HUri.build(params), null, null, broadcastAction);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        Toast.makeText(App.getAppContext(), "Jeszcze nie działa :)", Toast.LENGTH_LONG).show();
    }


    public class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return (listItems == null) ? 0 : listItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup parent) {
            final PlaceItemViewHolder holder;
            if (view == null) {
                holder = new PlaceItemViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.f_places_item, parent, false);
                holder.image = (ImageView) view.findViewById(R.id.ivPic);
                holder.place_name = (TextView) view.findViewById(R.id.tvUserName);
                holder.place_city = (TextView) view.findViewById(R.id.tvTxt);
                holder.place_countNow = (TextView) view.findViewById(R.id.tvCount);
                holder.place_count = (TextView) view.findViewById(R.id.tvTime);
                holder.distance = (TextView) view.findViewById(R.id.tvDistance);

                view.setTag(holder);
            } else holder = (PlaceItemViewHolder) view.getTag();

            String url = listItems.get(pos).get("pic");
            // Width and height 0 are passed to the downloader here, unlike the thumbnail size in
            // the people grid; an empty pic clears the recycled image.
            if (url.length() > 0) Global.ImageDownloader.loadBitmap(url, holder.image, R.drawable.dummy_user_loading, 0, 0);
            else holder.image.setImageDrawable(null);

            holder.place_name.setText(listItems.get(pos).get("place_name"));
            holder.place_city.setText(listItems.get(pos).get("place_city"));
            String placeCountNow = listItems.get(pos).get("place_countNow");
            // A current count of "0" blanks the current-count view and drops the separator; e.g.
            // now "3", total "10" gives "3" and "10 / ", while now "0" gives "" and "10".
            holder.place_countNow.setText(placeCountNow.equals("0") ? "" : placeCountNow);
            holder.place_count.setText(listItems.get(pos).get("place_count") + (placeCountNow.equals("0") ? "" : " / "));
            holder.distance.setText(listItems.get(pos).get("distance"));

            return view;
        }
    }

    static class PlaceItemViewHolder {
        TextView place_name;
        TextView place_city;
        TextView place_countNow;
        TextView place_count;
        TextView distance;
        ImageView image;
    }
}
