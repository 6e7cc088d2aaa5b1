/*
 * Shows the message thread with one user and lets the signed-in user send that user a new message.
 * onCreate reads the partner's name from the launching intent. onResume registers ApiReceiver for
 * two broadcast actions and calls show, which renders userMsgsData into the list or, when it is
 * null, calls reload to fetch it through HRemoteApi. Replies to both fetching and sending arrive
 * as broadcasts; ApiReceiver parses the body, toasts any error text and hands the body to setData,
 * which stores it and renders again. The send button stays unclickable while a send is pending,
 * until show or setData runs.
 */
package net.lormelix.qp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.lormelix.libs.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AUserMsgs extends SherlockActivity implements View.OnClickListener {
	/**
	 * Registered in onResume and unregistered in onPause, so replies are only handled while this
	 * screen is in the foreground.
	 */
	private ApiReceiver apiReceiver;
	private ActionBar bar;
	/**
	 * Last server reply for this thread, holding "desc" and "list"; null means nothing is loaded,
	 * which makes show call reload.
	 */
	private JSONObject userMsgsData;
	private ListView lv;
	private String user_name;
	private MyAdapter mAdapter;
	private ImageButton mSend;
	/**
	 * Each action is passed to HRemoteApi as the fourth argument and comes back as the reply
	 * broadcast's action; fetch replies use the first action and send replies use the second.
	 */
	protected String broadcastActionMsgs = "net.lormelix.qp.REMOTE_API_USER_MSGS";
	protected String broadcastActionMsgsSend = "net.lormelix.qp.REMOTE_API_USER_MSGS_SEND";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_msgs);
		mAdapter = new MyAdapter(this);
		apiReceiver = new ApiReceiver();
		Bundle extras = getIntent().getExtras();
		// The extras must exist and carry "user_name". On a new instance the field is still null,
		// so this branch takes the name, drops any cached thread and clears Global.msgsData, the
		// conversation list that FMsgs renders.
		if(!extras.getString("user_name").equals(user_name)) {
			user_name = extras.getString("user_name");
			userMsgsData = null;
			Global.msgsData = null;
		}
		bar = getSupportActionBar();
		ALogin.tileModeBugRepair(this, bar);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(user_name);
		bar.setSubtitle("Wiadomości");
		lv = (ListView) findViewById(R.id.lvMsgs);
		lv.setAdapter(mAdapter);
		mSend = (ImageButton) findViewById(R.id.ibSend);
		mSend.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(broadcastActionMsgs);
		filter.addAction(broadcastActionMsgsSend);
		// The receiver is registered before show, because show may call reload and its reply must
		// have a receiver waiting.
		registerReceiver(apiReceiver, filter);
		show();
	}
	
	@Override
	public void onPause() {
		unregisterReceiver(apiReceiver);
		super.onPause();
	}
	
	/**
	 * A GET, since the method and post data are null, with action=msg and the partner's name; the
	 * reply comes back under broadcastActionMsgs.
	 */
	public void reload() {
		showLoading();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "msg");
		params.put("user_name", user_name);
		new HRemoteApi().execute(new String[]{HUri.build(params), null, null, broadcastActionMsgs});
	}
	
	/**
	 * A null body means no usable reply. It only clears the spinner and re-enables sending and
	 * does not call show, so a failed fetch does not retry in a loop.
	 */
	public void setData(Object body) {
		if(body != null) {
			userMsgsData = (JSONObject) body;
			show();
		}
		else {
			hideLoading();
			mSend.setClickable(true);
		}
	}
	
	public void show() {
		hideLoading();
		mSend.setClickable(true);
		if(userMsgsData == null)
			reload();
		else {
			try {
				// If "desc" is missing, getString throws, and the separate catch lets the list
				// still render; "" and "?" keep the current subtitle.
				String desc = userMsgsData.getString("desc");
				if(!desc.equals("") && !desc.equals("?"))
					bar.setSubtitle(desc);
			}
			catch(JSONException e1) {
				e1.printStackTrace();
			}
			ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String,String>>();
			try {
				JSONArray jsonList = userMsgsData.getJSONArray("list");
				for(int i = 0; i < jsonList.length(); i++) {
					// At most 100 entries are rendered: a list of 150 yields items for indices 0
					// to 99.
					if(i == 100)
						break;
					JSONObject jsonItem = jsonList.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("user_name", jsonItem.getString("user_name"));
					map.put("txt", jsonItem.getString("txt"));
					map.put("time", jsonItem.getString("time"));
					items.add(map);
				}
			}
			catch(JSONException e) {
				e.printStackTrace();
				Log.i("Debug", "FUserMsgs, show, JSONException");
				userMsgsData = null; //dla pewności
			}
			TextView tv = (TextView) findViewById(R.id.tvInfoUserMsgs);
			// When nothing was parsed, the adapter keeps its previous items and only the
			// empty-list text is shown.
			if(items.size() > 0) {
				mAdapter.setItems(items);
				mAdapter.notifyDataSetChanged();
				tv.setText("");
				tv.setVisibility(View.GONE);
			}
			else {
				tv.setVisibility(View.VISIBLE);
				tv.setText("Lista jest pusta");
			}
		}
	}
	
	protected void showLoading() {
		ProgressBar pb = (ProgressBar) findViewById(R.id.pbUserMsgs);
		if(pb != null)
			pb.setVisibility(View.VISIBLE);
	}
	
	protected void hideLoading() {
		ProgressBar pb = (ProgressBar) findViewById(R.id.pbUserMsgs);
		if(pb != null)
			pb.setVisibility(View.GONE);
	}
	
	public class ApiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(broadcastActionMsgs) || intent.getAction().equals(broadcastActionMsgsSend)) {
				JSONObject body = null;
				// The body extra is absent when the server gave no reply, and a malformed body
				// leaves body null; both reach setData as null.
				if(intent.hasExtra("body")) try { //bez odpowiedzi serwera nie ma body
					body = new JSONObject(intent.getStringExtra("body"));
				}
				catch(JSONException e) {
					Log.i("Debug", "AUserMsgs, JSONException, body");
				}
				String errormsg = intent.getStringExtra("errormsg");
				if(errormsg != null && !errormsg.equals(""))
					Toast.makeText(getApplicationContext(), errormsg, Toast.LENGTH_LONG).show();
				// A send reply is treated like a fetch reply: its "desc" and "list" replace the
				// displayed thread.
				setData(body);
			}
		}
	}
	
	/**
	 * The action travels in the URL and the fields travel as a form-encoded POST body; for
	 * example, the text "Hi there" becomes "pm_text=Hi+there".
	 */
	public void sendMsg(String txt) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "msg");
		String postData = "";
		try {
			postData += "user_name=" + URLEncoder.encode(user_name, "UTF-8");
			postData += "&pm_text=" +  URLEncoder.encode(txt, "UTF-8");
		}
		catch(UnsupportedEncodingException e) {
			// If encoding fails, whatever postData was built up to that point is still sent.
			e.printStackTrace();
		}
		new HRemoteApi().execute(new String[]{HUri.build(params), "POST", postData, broadcastActionMsgsSend});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.msgs, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button and the profile menu item both open AUser in "profil" mode for this
		// partner and close this screen; false is returned in every case.
		switch(item.getItemId()) {
		case android.R.id.home:
			Intent i = new Intent(this, AUser.class);
			i.putExtra("user_name", user_name);
			i.putExtra("mode", "profil");
			startActivity(i);
			finish();
			break;
		case R.id.mMsgProfil:
			i = new Intent(this, AUser.class);
			i.putExtra("user_name", user_name);
			i.putExtra("mode", "profil");
			startActivity(i);
			finish();
			break;
		}
		return false;
	}
	
	/**
	 * Holds the rows from show. getItem returns null and getItemId returns 0, so no row can be
	 * looked up through them.
	 */
	public class MyAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, String>> mItems = new ArrayList<HashMap<String, String>>();
		private LayoutInflater inflater;
		
		public MyAdapter(Context c) {
			inflater = LayoutInflater.from(c);
		}
		
		public void setItems(ArrayList<HashMap<String, String>> items) {
			// Stores the caller's list reference; show builds a new list on each call, so earlier
			// lists are not changed.
			mItems = items;
		}
		
		public int getCount() {
			return mItems.size();
		}
		
		public Object getItem(int position) {
			return null;
		}
		
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Inflates a new view on every call, without reusing convertView. Messages whose sender
		 * matches Global.user_name get the "me" layout, and all others get the standard item
		 * layout.
		 */
		public View getView(int pos, View convertView, ViewGroup parent) {
			View view;
			if(mItems.get(pos).get("user_name").equals(Global.user_name))
				view = inflater.inflate(R.layout.f_user_msgs_item_me, parent, false);
			else
				view = inflater.inflate(R.layout.f_user_msgs_item, parent, false);
			
			TextView txt = (TextView) view.findViewById(R.id.tvTxt);
			TextView time = (TextView) view.findViewById(R.id.tvTime);
			txt.setText(mItems.get(pos).get("txt"));
			time.setText(mItems.get(pos).get("time"));
			
			return view;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking starts here and stops in onStop, matching the visible lifetime.
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ibSend:
			EditText et = (EditText) findViewById(R.id.etMsg);
			String txt = et.getText().toString();
			// Only a zero-length text is rejected, so whitespace-only text is still sent.
			if(txt.length() == 0)
				Toast.makeText(App.getAppContext(), getString(R.string.error_empty_msg), Toast.LENGTH_LONG).show();
			else {
				et.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				// Stays unclickable until the send reply reaches setData or show.
				view.setClickable(false);
				sendMsg(txt);
				// Clearing the shared conversation list makes FMsgs fetch it again when it is next
				// shown.
				Global.msgsData = null; //lista rozmów zostanie pobrana ponownie
			}
			break;
		}
	}
}
