/*
 * Startup screen that prepares shared state in Global and decides where the user goes next. On
 * every resume, init loads preferences, registers a receiver for this screen's broadcast action,
 * creates the image loader and location helper once, and reads the stored auth token. With no
 * token it opens ALogin; with a token but no login yet it sends a "lists" request through
 * HRemoteApi; otherwise it opens AMain. When the reply broadcast carries status "ok", LoggedTask
 * runs HLoggedInit in the background and then opens AMain; any other status opens ALogin.
 */
package net.lormelix.qp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import net.lormelix.libs.App;
import net.lormelix.libs.HLoadBitmap;
import net.lormelix.libs.HLocation;

public class ABoot extends Activity {
	private ProgressBar pb;
	
	/**
	 * The same string is passed to HRemoteApi as the reply action and used for the receiver's
	 * filter, so both must stay equal or the reply is never received.
	 */
	final private String broadcastAction = "net.lormelix.qp.REMOTE_API_BOOT";
	/**
	 * Stays null until init registers it, and init checks for null, so repeated resumes register
	 * it only once; onDestroy unregisters it.
	 */
	private ApiReceiver apiReceiver = null;
	
	final Handler handler = new IncomingHandler(this);
	/**
	 * Static with a weak reference so queued messages do not keep a finished activity alive; once
	 * the activity is collected, messages are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<ABoot> mActivity; 
		IncomingHandler(ABoot activity) {
			mActivity = new WeakReference<ABoot>(activity); 
		}
		@Override
		public void handleMessage(Message msg) {
			ABoot activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boot);
		pb = (ProgressBar) findViewById(R.id.pb);
		pb.setProgress(0);
		pb.setMax(100);
		
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
        // Registration with GCM is requested only when no registration id is stored yet, which
        // shows here as an empty string.
        final String regId = GCMRegistrar.getRegistrationId(this);
        if (regId.equals("")) {
            GCMRegistrar.register(this, Global.gcmSenderId);
        }
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// Kept in Global because the screen that reads it, AMain, is started later from init
			// or LoggedTask.
			Global.openMsgs = extras.getBoolean("openMsgs", false);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// init runs on every resume, which is why each of its steps is guarded by a null or state
		// check.
		init();
	}
	
	public void init(){
		if(Global.settings == null)
			Global.settings = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()); //pobierz aktualne ustawienia 
		
		if(apiReceiver == null){ //jeżeli receiver nie uruchomiony, to go uruchom
			apiReceiver = new ApiReceiver();
			IntentFilter filter = new IntentFilter(broadcastAction);
			registerReceiver(apiReceiver, filter);
		}
		
		if(Global.ImageDownloader == null)
			Global.ImageDownloader = new HLoadBitmap("img_cache");
		
		if(Global.hLocation == null){
			Global.hLocation = new HLocation();
			// Location tracking starts only when the pref_geo_network preference is on, and it
			// defaults to on when never set.
			if(Global.settings.getBoolean("pref_geo_network", true))
				Global.hLocation.start();
		}
		
		// A stored empty token is ignored, leaving Global.authToken unchanged.
		if(Global.settings.contains("authToken")){
			String token = Global.settings.getString("authToken", "");
			if(token.length() > 0)
				Global.authToken = token;
		}
		
		if(Global.authToken == null || Global.authToken == ""){ //token nie istnieje - przejdź do logowania
			Intent i = new Intent(this, ALogin.class);
			startActivity(i);
			// finish removes the boot screen so Back from the next screen does not return here.
			finish();
			
		}else if(!Global.isLogged){
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("action", "lists");
			// The array holds the request URI, HTTP method, post body and reply action; method and
			// body are null here, while AMain's status call passes "POST" and an encoded body.
			new HRemoteApi().execute(new String[]{HUri.build(params), null, null, broadcastAction});
			
		}else{
			Intent i = new Intent(this, AMain.class);
			startActivity(i);
			finish();
		}
	}
	
	public void handleMessage(Message msg){
		// msg.obj must hold an Integer, which becomes the bar's progress on the 0 to 100 scale set
		// in onCreate.
		pb.setProgress((Integer) msg.obj);
	}
	
	@Override
	protected void onDestroy(){
		unregisterReceiver(apiReceiver);
		super.onDestroy();
	}
	
	public class LoggedTask extends AsyncTask<Intent, Void, Void>{
	    @Override
	    protected Void doInBackground(Intent... params) {
	    	// Runs off the UI thread; the handler was created with the activity, so its progress
	    	// messages are handled on the UI thread.
	    	HLoggedInit.loggedInit(params[0], handler);
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        
	    	Intent i = new Intent(ABoot.this, AMain.class);
	    	// Brings an existing AMain instance to the front instead of stacking a new one.
	    	i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			finish();
	    }
	}
	
	public class ApiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals(broadcastAction)){
                String status = intent.getStringExtra("status");
                if(status.equals("ok"))
                	new LoggedTask().execute(intent);
                
                else{
                	Intent i = new Intent(ABoot.this, ALogin.class);
                	i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        			startActivity(i);
        			finish();
                }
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
