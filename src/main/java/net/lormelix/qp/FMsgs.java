/*
 * Conversation list tab: one row per conversation partner, built from the shared Global.msgsData,
 * where a tap opens AUserMsgs for that partner. show renders the cached array or, when it is null,
 * calls reload. The reply returns through the inherited receiver to setData, which stores the
 * array globally and in HSettings and then calls show again. AUserMsgs clears Global.msgsData
 * after a send and when it opens a different partner, so the list is fetched again the next time
 * show runs.
 */
package net.lormelix.qp;

import android.content.Intent;
import android.graphics.Typeface;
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

public class FMsgs extends FCommon implements AdapterView.OnItemClickListener {
	/**
	 * Rebuilt on each show; read by the adapter and by onItemClick, which use the same positions.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		fView = inflater.inflate(R.layout.f_msgs, group, false);
		lv = (ListView) fView.findViewById(R.id.lvMsgs);
		lv.setOnItemClickListener(this);
		return fView;
	}
	
	@Override
	public void show() {
		super.show();
		// Shared with AUserMsgs, which sets it to null to force a refetch.
		JSONArray data = (JSONArray) Global.msgsData;
		if(data == null)
			reload();
		else {
			listItems = new ArrayList<HashMap<String,String>>();
			try {
				for(int i = 0; i < data.length(); i++) {
					// Caps the list at 100 rows, indices 0 to 99.
					if(i == 100)
						break; //blokada ilości
					JSONObject jsonItem = data.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("user_name", jsonItem.getString("user_name"));
					map.put("txt", jsonItem.getString("txt"));
					map.put("time", jsonItem.getString("time"));
					map.put("pic", jsonItem.getString("pic"));
					map.put("online", jsonItem.getString("online"));
					map.put("count", jsonItem.getString("count"));
					map.put("read", jsonItem.getString("read"));
					listItems.add(map);
				}
			}
			catch(JSONException e) {
				Log.i("Debug", "FMsgs, show, JSONException");
				Global.msgsData = null; //dla pewności
			}
			// A new adapter is set on every render, so rows are built again from the new
			// listItems.
			mAdapter = new MyAdapter();
			lv.setAdapter(mAdapter);
			if(listItems.size() > 0)
				mAdapter.notifyDataSetChanged();
			else {
				Toast.makeText(App.getAppContext(), getString(R.string.info_empty_list), Toast.LENGTH_LONG).show();
			}
			hideLoading();
		}
	}
	
	public void setData(Object body) {
		Log.i("Debug", "setData");
		// The inherited receiver never passes null here, because it hides the loading indicators
		// instead; this branch only logs.
		if(body == null) {
			Log.i("Debug", "setData null!");
		}
		else {
			Global.msgsData = (JSONArray) body;
			// Stored as the current time in milliseconds, the literal "-=|separator|=-" and then
			// the array's JSON text.
			HSettings.setString("msgsData", System.currentTimeMillis() + "-=|separator|=-" + body.toString());
			show(); //powoduje wyświetlenie
		}
	}
	
	public void reload() {
		// Cleared by the inherited receiver when the reply arrives.
		taskOn = true; //blokada
		showLoading();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "messages");
		params.put("key", key);
		// The reply is broadcast under this page's position-suffixed action, so only this
		// fragment's receiver handles it.
		new HRemoteApi().execute(new String[]{HUri.build(params), null, null, broadcastAction});
	}
	
	public class MyAdapter extends BaseAdapter { 
		@Override
		public int getCount() {
			return listItems == null ? 0 : listItems.size();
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
		public View getView(int pos, View convertView, ViewGroup parent) {
			UserItemViewHolder holder;
			// Rows are reused: the holder caches the child views, so findViewById runs only when a
			// row is first inflated.
			if(convertView == null) {
				holder = new UserItemViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.f_msgs_item, parent, false);
				holder.image = (ImageView) convertView.findViewById(R.id.ivPic);
				holder.user_name = (TextView) convertView.findViewById(R.id.tvUserName);
				holder.txt = (TextView) convertView.findViewById(R.id.tvTxt);
				holder.online = (ImageView) convertView.findViewById(R.id.ivOnline);
				holder.count = (TextView) convertView.findViewById(R.id.tvCount);
				holder.time = (TextView) convertView.findViewById(R.id.tvTime);
				convertView.setTag(holder);
			}
			else {
				holder = (UserItemViewHolder) convertView.getTag();
			}
			String url = listItems.get(pos).get("pic");
			// An empty "pic" clears the image so that a reused row does not keep the previous
			// partner's picture.
			if(url.length() > 0) {
				Global.ImageDownloader.loadBitmap(url, holder.image, R.drawable.dummy_user_loading, 0, 0);
			}
			else
				holder.image.setImageDrawable(null); //bez zdjęcia poprzedniego użytkownika
			holder.user_name.setText(listItems.get(pos).get("user_name"));
			holder.txt.setText(listItems.get(pos).get("txt"));
			holder.count.setText(listItems.get(pos).get("count"));
			holder.time.setText(listItems.get(pos).get("time"));
			// The online marker is shown only when "online" is exactly "1".
			holder.online.setVisibility(listItems.get(pos).get("online").equals("1") ? View.VISIBLE : View.GONE);
			// Any "read" value other than "yes" marks the row unread, with white bold text on dark
			// grey. Both branches set every color, typeface and background, because reused rows
			// keep their last styling.
			if(!listItems.get(pos).get("read").equals("yes")) {
				holder.user_name.setTextColor(0xffffffff);
				holder.txt.setTextColor(0xffffffff);
				holder.count.setTextColor(0xffffffff);
				holder.time.setTextColor(0xffffffff);
				holder.txt.setTypeface(null, Typeface.BOLD);
				holder.count.setTypeface(null, Typeface.BOLD);
				convertView.setBackgroundColor(0xff3f3f3f);
			}
			else {
				holder.user_name.setTextColor(0xffcccccc);
				holder.txt.setTextColor(0xffcccccc);
				holder.count.setTextColor(0xff444444);
				holder.time.setTextColor(0xff555555);
				holder.txt.setTypeface(null, Typeface.NORMAL);
				holder.count.setTypeface(null, Typeface.NORMAL);
				convertView.setBackgroundColor(0x00000000); //przeźroczysty
			}
			
			return convertView;
		}
	}
	
	static class UserItemViewHolder {
	    ImageView image;
	    TextView user_name;
	    TextView txt;
	    ImageView online;
	    TextView count;
	    TextView time;
	}
	
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int pos, long id) {
		String user_name = listItems.get(pos).get("user_name");
		Intent i = new Intent(getActivity(), AUserMsgs.class);
		// With these flags an existing AUserMsgs in the task is brought to the front instead of a
		// new one being created; AUserMsgs reads the "user_name" extra only in onCreate.
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.putExtra("user_name", user_name);
		i.putExtra("mode", "msgs");
		startActivity(i);
	}
}
