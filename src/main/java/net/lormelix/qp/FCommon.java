/*
 * Base fragment for tab pages that fetch a JSON array from the remote API and pass it to subclass
 * code. newInstance keeps one instance per tab position in the static fragments cache and builds
 * FMsgs, FPeople or FPlaces from the class name in Global.fragmentsMap. Each instance adds its
 * position to its broadcast action, registers ApiReceiver on the application context while
 * resumed, then calls show. Subclasses override show and setData; the receiver clears taskOn and
 * passes a parsed array to setData or, when there is none, hides the loading indicators.
 */
package net.lormelix.qp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.HashMap;

import net.lormelix.libs.App;

import org.json.JSONArray;
import org.json.JSONException;

public class FCommon extends Fragment {
	/**
	 * Static and shared by all pages: subclasses set it when a fetch starts, and any page's reply
	 * clears it.
	 */
	public static boolean taskOn = false;
	/**
	 * Cache of fragments keyed by tab position, filled by newInstance.
	 */
	public static SparseArray<FCommon> fragments = new SparseArray<FCommon>();
	protected View fView;
	protected ListView lv;
	protected String broadcastAction = "net.lormelix.qp.REMOTE_API_FCOMMON"; //identyfikator akcji w intencie
	protected ApiReceiver apiReceiver = null;
	protected int position = -1;
	protected String key = "";
	protected boolean isOnActualTab = false; //czy to ta strona jest aktualnie wyświetlona
	protected PullToRefreshGridView grid = null;
	protected BaseAdapter mAdapter = null;
	
	static FCommon newInstance(int position) {
		FCommon f = fragments.get(position);
		if(f == null || !(f instanceof FCommon)) {
			HashMap<String, Integer> m = new HashMap<String, Integer>();
			m.put("FMsgs", 2);
			m.put("FPeople", 3);
			m.put("FPlaces", 4);
			
			// The "class" entry must be one of the three names in m; any other name makes m.get
			// return null, and the switch then throws NullPointerException when it unboxes it.
			String classname = (String) Global.fragmentsMap.get(position).get("class");
			switch(m.get(classname)) {
			case 2:
				f = new FMsgs();
				break;
			case 3:
				f = new FPeople();
				break;
			case 4:
				f = new FPlaces();
				break;
			}
			if(f != null) {
				Bundle args = new Bundle();
				args.putInt("position", position);
				f.setArguments(args);
			}
			fragments.put(position, f);
		}
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the fragment object, and its fields, across configuration
		// changes.
		setRetainInstance(true);
		// Without arguments the page is treated as position 0.
		position = getArguments() != null ? getArguments().getInt("position") : 0;
		key = (String) Global.fragmentsMap.get(position).get("key");
		isOnActualTab = Global.actualPosition == position;
		// Position 2, for example, gives "net.lormelix.qp.REMOTE_API_FCOMMON_2", so each page
		// receives only its own replies although all receivers are on the application context.
		broadcastAction += "_" + position;
		 
		apiReceiver = new ApiReceiver();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Computed again because the selected tab may have changed while the page was paused.
		isOnActualTab = Global.actualPosition == position;
		IntentFilter filter = new IntentFilter(broadcastAction);
		App.getAppContext().registerReceiver(apiReceiver, filter);
		show();
	}
	
	@Override
	public void onPause() {
		App.getAppContext().unregisterReceiver(apiReceiver);
		super.onPause();
	}
	
	public void show() {
	}
	
	/**
	 * Requires the host activity to be AMain and fView to be set; the page spinner is optional, so
	 * a layout without pbPeople is skipped.
	 */
	public void showLoading() {
		((AMain) getActivity()).showLoading();
		ProgressBar pb = (ProgressBar) fView.findViewById(R.id.pbPeople);
		if(pb != null)
			pb.setVisibility(View.VISIBLE);
	}
	
	public void hideLoading() {
		((AMain) getActivity()).hideLoading();
		ProgressBar pb = (ProgressBar) fView.findViewById(R.id.pbPeople);
		if(pb != null)
			pb.setVisibility(View.GONE);
		
		// Ends a pull-to-refresh gesture on pages that have a grid.
		if(grid != null)
			grid.onRefreshComplete();
	}
	
	public void setData(Object body) {
	}
	
	public class ApiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(broadcastAction)) {
				JSONArray body = null;
				if(intent.hasExtra("body")) try { //bez odpowiedzi serwera nie ma body
					body = new JSONArray(intent.getStringExtra("body"));
				}
				catch(JSONException e) {
					Log.i("Debug", "JSONException, FCommon, body");
				}
				// Cleared before setData so that a subclass can start a new fetch from within
				// setData.
				taskOn = false;
				if(body != null) setData(body);
				else hideLoading(); //błąd komunikacji - zakończ pobieranie
			}
		}
	}
	
	public void pageSelected(int position) { //fragment został wybrany
		this.isOnActualTab = Global.actualPosition == this.position;
	}
}
