/*
 * Profile screen for the user named by the "user_name" intent extra. On resume it registers a
 * receiver for its broadcast action and calls show(). With no stored profile, show() calls
 * reload(), which starts HRemoteApi with a URI built by HUri and that action. The receiver parses
 * the reply body and passes it to setData, which stores it and calls show() again. show() fills
 * the status views and subtitle, rebuilds the detail rows as TextViews chained with RelativeLayout
 * rules, and feeds picture entries to a ViewPager adapter. Tapping the status or detail area
 * toggles the detail ScrollView between its collapsed height and full height.
 */
package net.lormelix.qp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AUser extends SherlockFragmentActivity implements View.OnClickListener{
	private ViewPager pager;
	private CirclePageIndicator indicator;
	private ScrollView sc;
	private TextView tvHider, tvUserStatus, tvUserStatusText;
	private RelativeLayout userDetail;
	private MyAdapter adapter;
	private ActionBar bar;
	private ArrayList<HashMap<String, String>> pics;
	/**
	 * Holds the last parsed JSONObject; it stays null until a reply with a parseable body arrives,
	 * and show() fetches while it is null.
	 */
	private Object userData;
	private String user_name;
	private BroadcastReceiver apiReceiver;
	/**
	 * Passed to HRemoteApi and used as the receiver's filter, so only replies tagged with this
	 * action reach ApiReceiver.
	 */
	protected String broadcastAction = "net.lormelix.qp.REMOTE_API_USER";
	
	/**
	 * isHide true means the detail pane is collapsed; hideSize records the collapsed height the
	 * first time it is expanded.
	 */
	private boolean isHide = true;
	private int hideSize = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bExtras	= getIntent().getExtras();
		if(!bExtras.getString("user_name").equals(user_name)){
			user_name	= bExtras.getString("user_name");
		}
		
		setContentView(R.layout.user);

		bar = getSupportActionBar();
		ALogin.tileModeBugRepair(this, bar);
		
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(user_name);
		bar.setSubtitle("Profil");
		
		apiReceiver = new ApiReceiver();
		
		adapter = new MyAdapter(getSupportFragmentManager());
		pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(adapter);
		
		indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		
		sc = (ScrollView)findViewById(R.id.scDetail);
		tvHider = (TextView)findViewById(R.id.tvHider);
		tvHider.setOnClickListener(this);
		
		tvUserStatus = (TextView)findViewById(R.id.tvUserStatus);
		tvUserStatus.setOnClickListener(this);
		tvUserStatusText = (TextView)findViewById(R.id.tvUserStatusText);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
        filter.addAction(broadcastAction);
        // The receiver is registered only between onResume and onPause, so replies arriving while
        // paused are not handled here; the next resume's show() fetches again if nothing was
        // stored.
        registerReceiver(apiReceiver, filter);
		
		show();
	}
	
	@Override
	public void onPause() {
		unregisterReceiver(apiReceiver);
		super.onPause();
	}
	
	public void reload(){
		showLoading();
		
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action",	"user");
        params.put("user_name",	user_name);
		// The fourth element is the action the receiver listens for.
		new HRemoteApi().execute(new String[] {HUri.build(params), null, null, broadcastAction});
	}
	
	public void setData(Object body){
		// A null body (missing or unparseable reply) only hides the spinner, so no new fetch is
		// started.
		if(body != null){ 
			userData = body;
			show();
		}else{
			hideLoading();
		}
	}
	
	public void show(){
		hideLoading();
		
		JSONObject data = (JSONObject)userData;
		// A null profile starts a fetch; the reply comes back through setData, which calls show()
		// again.
		if(data == null){
			reload();
		}else{
			try {
				String	age				= data.getString("age");
				String	user_city		= data.getString("user_city");
				String	distance		= data.getString("distance");
				
				String	user_status			= data.getString("user_status");
				String	user_statustext		= data.getString("user_statustext");
				tvUserStatus.setText(user_status);
				
				// lastId is set to the lowest visible status view, so generateUserDetails anchors
				// its first row below it.
				if(user_statustext.equals("")){
					tvUserStatusText.setVisibility(View.GONE);
					lastId = tvUserStatus.getId();
				}else{
					tvUserStatusText.setVisibility(View.VISIBLE);
					tvUserStatusText.setText(user_statustext);
					lastId = tvUserStatusText.getId();
				}
				
				// An age of "?" is treated as empty. Example: age "25", city "", distance "3 km"
				// gives the subtitle "25, 3 km".
				if(age.equals("") || age.equals("?")) age = "";
				
				String	title			= age + (user_city.equals("") ? "" : ", " + user_city) + (distance.equals("") ? "" : ", " + distance);
				
				if(!title.equals("")) bar.setSubtitle(title);
			} catch (JSONException e) {}
			
			userDetail = (RelativeLayout)findViewById(R.id.llUserDetail);
			userDetail.setOnClickListener(this);
			// Clearing the old rows first keeps repeated show() calls, one per resume, from
			// appending duplicate details.
			userDetail.removeViews(2, userDetail.getChildCount() - 2); //zostaw status i opis, usuń poprzednie szczegóły
			generateUserDetails(data);
			
			pics = new ArrayList<HashMap<String,String>>();
			try {
				JSONArray jsonList = data.getJSONArray("pic");
				
				for(int i=0; i<jsonList.length(); i++){
					// At most 100 pictures are taken.
					if(i==100) break;
					
					JSONObject jsonItem = jsonList.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("thumb",	jsonItem.getString("thumb"));
					map.put("uri", 		jsonItem.getString("uri"));
					map.put("desc", 	jsonItem.getString("desc"));
					pics.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("Debug", "AUser, show, JSONException");
			}
			
			// An empty picture list leaves the adapter's previous items in place; a single picture
			// hides the page indicator.
			if(pics.size() > 0){
				adapter.setItems(pics);
				adapter.notifyDataSetChanged();
				
				if(pics.size() < 2){
					indicator.setVisibility(View.GONE);
				}else{
					indicator.setVisibility(View.VISIBLE);
					indicator.notifyDataSetChanged();
				}
			}
		}
	}

	protected void showLoading(){
		ProgressBar pb = (ProgressBar)findViewById(R.id.pbUser);
		if(pb != null) pb.setVisibility(View.VISIBLE);
	}
	
	protected void hideLoading(){
    	ProgressBar pb = (ProgressBar)findViewById(R.id.pbUser);
    	if(pb != null) pb.setVisibility(View.GONE);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
		    	finish();
		    	break;
		    case R.id.mUserMsgs:
				Intent i = new Intent(this, AUserMsgs.class);
				i.putExtra("user_name",	user_name);
				i.putExtra("mode",		"msgs");
				startActivity(i);
				// The profile activity finishes after opening the messages screen.
				finish();
		    	break;
		}
		// Returns false even for handled items.
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.user, menu);
		
		// On the signed-in user's own profile, the messages item is removed.
		if(user_name != null && Global.user_name != null){
			if(user_name.equals(Global.user_name)){
				menu.removeItem(R.id.mUserMsgs);
			}
		}
		return true;
	}
	
	public void toggleBar(){
		if(bar.isShowing()){
			bar.hide();
		}else{
			bar.show();
		}
	}
	
	/**
	 * Id of the most recently placed view; each new row is anchored below it, and it carries over
	 * from show().
	 */
	private int lastId = 0;
	private void generateUserDetails(JSONObject data){
		RelativeLayout.LayoutParams lparams;
		TextView tv;
		
		try {
			JSONArray detail = data.getJSONArray("detail");
			
			for(int i=0; i<detail.length(); i++){
				JSONObject section = detail.getJSONObject(i);
				
				lparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// When lastId is 0 the view gets no rules and is placed at the top left. Inside
				// this branch lastId is positive, so the margins resolve to 16 above and 10 below.
				if(lastId > 0){
					lparams.addRule(RelativeLayout.BELOW, lastId);
					lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lparams.setMargins(0, lastId == 0 ? 0 : 16, 0, lastId == 0 ? 30 : 10);
				}
				
				tv = new TextView(this);
				tv.setId(generateViewId());
				tv.setLayoutParams(lparams);
				tv.setText(section.getString("name"));
				tv.setBackgroundColor(0xFF991111);
				tv.setPadding(30, 5, 30, 5);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				userDetail.addView(tv);
				lastId = tv.getId();

				JSONArray items = section.getJSONArray("items");
				for(int j=0; j<items.length(); j++){
					JSONObject entity = items.getJSONObject(j);
					
					String	label	= entity.getString("label");
					String	value	= entity.getString("value");
					
					// Entries whose label or value is empty or "-" are skipped.
					if(!value.equals("") && !value.equals("-") && !label.equals("") && !label.equals("-")){
						lparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						if(lastId > 0){
							lparams.addRule(RelativeLayout.BELOW, lastId);
							lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							lparams.setMargins(30, 0, 20, 0);
						}
						
						tv = new TextView(this);
						tv.setId(generateViewId());
						tv.setLayoutParams(lparams);
						tv.setText(label);
						tv.setTypeface(null, Typeface.BOLD);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
						userDetail.addView(tv);
						lastId = tv.getId();
						
						// The value view aligns with the label's top and sits to its right, so
						// label and value share a row. lastId then points at the value, and the
						// next row goes below it.
						lparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						if(lastId > 0){
							lparams.addRule(RelativeLayout.ALIGN_TOP, lastId);
							lparams.addRule(RelativeLayout.RIGHT_OF, lastId);
							lparams.setMargins(0, 0, 30, 5);
						}
						
						tv = new TextView(this);
						tv.setId(generateViewId());
						tv.setLayoutParams(lparams);
						tv.setText(value);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
						userDetail.addView(tv);
						lastId = tv.getId();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("Debug", "AUser.generateUserDetail, JSONException");
		}
	}
	
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	
	/**
	 * Returns the current counter and advances it with compareAndSet, retrying if another thread
	 * changed it in between. Example: a counter of 0x00FFFFFF returns that value and stores 1.
	 */
	public static int generateViewId() {
	    for (;;) {
	        final int result = sNextGeneratedId.get();
	        // Keep IDs within 0x00FFFFFF.
	        int newValue = result + 1;
	        if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
	        if (sNextGeneratedId.compareAndSet(result, newValue)) {
	            return result;
	        }
	    }
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.tvHider:
			case R.id.tvUserStatus:
			case R.id.llUserDetail:
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)sc.getLayoutParams();
				
				if(isHide){
					// The collapsed height is taken only once, from the ScrollView's height at the
					// first expansion.
					if(hideSize == 0) hideSize = sc.getHeight();
					
					params.height = LayoutParams.MATCH_PARENT;
					sc.setLayoutParams(params);
					sc.setBackgroundColor(0xAA000000);
					tvUserStatus.setBackgroundColor(0xFF991111);
					
					isHide = false;
				}else{
					params.height = hideSize;
					sc.setLayoutParams(params);
					sc.setBackgroundColor(0x66000000);
					tvUserStatus.setBackgroundColor(0xBB991111);

					isHide = true;
				}
				break;
		}
	}
	
	/**
	 * Serves one FUserImg page per picture map; setItems replaces the list reference without
	 * copying it.
	 */
	class MyAdapter extends FragmentPagerAdapter{
		private ArrayList<HashMap<String, String>> mItems;
		
		public MyAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            mItems = new ArrayList<HashMap<String, String>>();
        }
		
        public void setItems(ArrayList<HashMap<String, String>> it){
        	mItems = it;
        }
		
		@Override
		public FUserImg getItem(int position) {
			return FUserImg.newInstance(mItems.get(position).get("thumb"), mItems.get(position).get("uri"), mItems.get(position).get("desc"));
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}
	}
	
	public class ApiReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(broadcastAction)){
            	JSONObject body = null;
            	
            	String bodyText	= intent.getStringExtra("body");
            	if(bodyText != null){
                	try {
						body = new JSONObject(bodyText);
					} catch (JSONException e) {
						Log.i("Debug", "JSONException, body");
					}
                }
            	
            	// A non-ok status shows errormsg, or a default message when it is empty, in
            	// tvInfo. setData still runs afterwards, so a parseable body is rendered anyway.
            	if(!intent.getStringExtra("status").equals("ok")){
            		String errormsg	= intent.getStringExtra("errormsg");
            		
            		TextView tv = (TextView)findViewById(R.id.tvInfo);
            		tv.setText(errormsg.equals("") ? "Nie udało się pobrać danych profilu" : errormsg);
            	}
            	
            	setData(body);
            }
        }
	}

	@Override
	public void onStart() {
		super.onStart();
		
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		EasyTracker.getInstance().activityStop(this);
	}
}
