/*
 * Shows one people list as a pull-to-refresh grid of user cards, each tapping through to that
 * user's profile screen. The list's JSON array is read from Global.listData under this fragment's
 * key; show() copies it into gridItems and notifies the adapter, or calls reload() when nothing is
 * stored yet. setData() stores a response body under the same key, persists it with a timestamp
 * through HSettings and then calls show() again. MyAdapter reads gridItems on every call, so
 * replacing that list and notifying is the whole refresh path. While the grid is flung or dragged,
 * Global.ImageDownloader is paused so image decoding does not compete with scrolling.
 */
package net.lormelix.qp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.HashMap;

import net.lormelix.libs.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FPeople extends FCommon
        implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<GridView> {
    /**
     * Rows copied out of the JSON for the adapter, one map per user with the keys user_name, desc,
     * pic and online; null until the first successful show(), which getCount() treats as an empty
     * grid.
     */
    private ArrayList<HashMap<String, String>> gridItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built once here, before onCreateView attaches it to the grid; show() only
        // swaps gridItems and notifies this same instance.
        mAdapter = new MyAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        fView = inflater.inflate(R.layout.f_people, container, false);

        grid = (PullToRefreshGridView) fView.findViewById(R.id.gvPeople);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);
        grid.setOnRefreshListener(this);

        // Only the touch-scroll and fling states pause the shared downloader; any other state,
        // such as idle, resumes it, so loading picks up again once the grid stops.
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                    Global.ImageDownloader.setPauseWork(true);
                else Global.ImageDownloader.setPauseWork(false);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        return fView;
    }

    public void show() {
        super.show();
        // A null entry means this key has never been filled, so a network load is started and the
        // grid is left as it is until setData() arrives.
        JSONArray data = (JSONArray) Global.listData.get(key);
        if (data == null) reload();
        else {
            JSONObject jsonItem;
            // grid is only set in onCreateView, so show() can run before the view exists; the
            // column count is then skipped and applied on a later show().
            if (grid != null) grid.getRefreshableView().setNumColumns(Global.numColumns);
            hideLoading();
            gridItems = new ArrayList<HashMap<String, String>>();
            try {
                // At most the first 68 entries are shown, e.g. a 100-entry array gives 68 cards
                // and a 10-entry array gives all 10.
                for (int i = 0; i < data.length() && i != 68; i++) {
                    jsonItem = data.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("user_name", jsonItem.getString("user_name"));
                    map.put("desc", jsonItem.getString("desc"));
                    map.put("pic", jsonItem.getString("pic"));
                    map.put("online", jsonItem.getString("online"));
                    gridItems.add(map);
                }
            } catch (JSONException e) {
                // If an entry lacks one of the four fields, the loop stops there and the rows
                // already copied are still shown.
                Log.i("Debug", "JSONException, FPeople, show");
            }
            // An empty result keeps the adapter untouched and tells the user with a toast instead.
            if (gridItems.size() > 0) mAdapter.notifyDataSetChanged();
            else Toast.makeText(App.getAppContext(), getString(R.string.info_empty_list), Toast.LENGTH_LONG).show();
        }
    }

    public void setData(Object body) {
        Global.listData.put(key, body);
        // The stored value is the current time in milliseconds, then the literal separator, then
        // the JSON text, under the name "listData_" plus the key.
        HSettings.setString("listData_"+key, System.currentTimeMillis() + "-=|separator|=-" + body.toString());
        show();
    }

    /**
     * Marks a task as running, shows the loading indicator and asks HRemoteApi for action "list"
     * with this fragment's key, tagged with broadcastAction.
     */
    public void reload() {
        taskOn = true;
        showLoading();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", "list");
        params.put("key", key);
        new HRemoteApi().execute(HUri.build(params), null, null, broadcastAction);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // pos indexes gridItems directly, so it relies on the grid's positions matching the list
        // built in show().
        String user_name = gridItems.get(pos).get("user_name");

        Intent i = new Intent(getActivity(), AUser.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("user_name", user_name);
        i.putExtra("mode", "profil");
        startActivity(i);
    }

    public void pageSelected(int pos) {
        super.pageSelected(pos);
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        reload();
    }


    public class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads the field at call time, so a fresh gridItems from show() is picked up by the
            // next notifyDataSetChanged().
            return (gridItems == null) ? 0 : gridItems.size();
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
            final UserItemViewHolder holder;
            if (view == null) {
                holder = new UserItemViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.f_people_item, parent, false);
                holder.image = (ImageView) view.findViewById(R.id.ivUserImage);
                holder.user_name = (TextView) view.findViewById(R.id.tvUserName);
                holder.desc = (TextView) view.findViewById(R.id.tvDesc);
                holder.online = (ImageView) view.findViewById(R.id.ivOnline);
                view.setTag(holder);
            } else holder = (UserItemViewHolder) view.getTag();

            // Layout params are only rewritten when they differ from the global thumbnail size, so
            // recycled cells keep their params until that size changes.
            if (holder.image.getLayoutParams().width != Global.thumbW ||
                    holder.image.getLayoutParams().height != Global.thumbH) {
                holder.image.getLayoutParams().width = Global.thumbW;
                holder.image.getLayoutParams().height = Global.thumbH;
            }

            holder.user_name.setText(gridItems.get(pos).get("user_name"));
            holder.desc.setText(gridItems.get(pos).get("desc"));
            // The online marker shows only for the exact string "1"; any other value, including
            // "0" or "true", hides it.
            holder.online.setVisibility(gridItems.get(pos).get("online").equals("1") ? View.VISIBLE : View.GONE);

            String url = gridItems.get(pos).get("pic");
            // An empty pic clears the image, so a recycled cell does not keep the previous user's
            // picture.
            if (url.length() > 0) Global.ImageDownloader.loadBitmap(url, holder.image, R.drawable.dummy_user_loading, Global.thumbW, Global.thumbH);
            else holder.image.setImageDrawable(null);
            return view;
        }
    }

    static class UserItemViewHolder {
        TextView user_name;
        TextView desc;
        ImageView image;
        ImageView online;
    }
}
