/*
 * Login screen. A click checks that both fields are filled, URL-encodes them into a form body,
 * shows a loading indicator and hands HRemoteApi four things: the login URL built by HUri, the
 * method POST, that body and broadcastAction. ApiReceiver is registered for that same action in
 * onResume and unregistered in onPause, and it takes the answer. On status "ok" the body becomes
 * the auth token in Global and in the settings, and ABoot starts the app afresh. On any other
 * status the error text is toasted.
 */
package net.lormelix.qp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import net.lormelix.libs.HLoading;

public class ALogin extends SherlockActivity implements View.OnClickListener {
	private EditText etUserName, etPassword;
	/**
	 * One receiver instance serves every register and unregister pair, so unregisterReceiver gets
	 * the exact object that was registered.
	 */
	private ApiReceiver apiReceiver = new ApiReceiver();
	
	/**
	 * The filter in onResume and the fourth request argument must carry the same string, or the
	 * answer reaches no receiver.
	 */
	protected String broadcastAction = "net.lormelix.qp.REMOTE_API_LOGIN";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		tileModeBugRepair(this, getSupportActionBar());
		
		etUserName = (EditText) findViewById(R.id.etUserName);
		etPassword = (EditText) findViewById(R.id.etPassword);
		findViewById(R.id.bLogin).setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The receiver listens only between onResume and onPause, so an answer broadcast while the
		// screen is paused is not handled here.
		registerReceiver(apiReceiver, new IntentFilter(broadcastAction));
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(apiReceiver);
		// The indicator is hidden on pause because the receiver that would hide it stops listening
		// at this point.
		HLoading.show(this, false);
		super.onPause();
	}
	
	/** Tło paska akcji traci kafelkowanie (tileMode) z XML - ustaw je ponownie. */
	public static void tileModeBugRepair(Activity activity, ActionBar bar) {
		// The cast requires ab_background to be a bitmap drawable; any other drawable type throws
		// ClassCastException.
		BitmapDrawable bg = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.ab_background);
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bar.setBackgroundDrawable(bg);
	}
	
	@Override
	public void onClick(View v) {
		String user_name = etUserName.getText().toString();
		String password = etPassword.getText().toString();
		// For example, user "anna" with an empty password shows the toast and sends no request.
		if(user_name.length() == 0 || password.length() == 0){
			Toast.makeText(getApplicationContext(), getString(R.string.error_empty_login), Toast.LENGTH_LONG).show();
			return;
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "login");
		String postData = "";
		try {
			// The body is form-encoded, so user "a b" with password "x&y" gives
			// "user_name=a+b&password=x%26y".
			postData += "user_name=" + URLEncoder.encode(user_name, "UTF-8");
			postData += "&password=" + URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HLoading.show(this, true);
		// The array order (URL, method, body, action) is the order HRemoteApi receives its
		// arguments in.
		new HRemoteApi().execute(new String[]{HUri.build(params), "POST", postData, broadcastAction});
	}
	
	public class ApiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			HLoading.show(ALogin.this, false);
			// A missing status compares unequal to "ok" and is treated as a failure.
			if("ok".equals(intent.getStringExtra("status"))){
				Global.authToken = intent.getStringExtra("body");
				HSettings.setString("authToken", Global.authToken); //ABoot czyta token z ustawień
				
				Intent i = new Intent(ALogin.this, ABoot.class); //start od nowa: listy i ekran główny
				startActivity(i);
				// Finishing removes the login screen, so Back from the next screen does not return
				// to it.
				finish();
			}else{
				String errormsg = intent.getStringExtra("errormsg");
				// The text falls back to the apiError extra when errormsg is absent or empty.
				if(errormsg == null || errormsg.equals(""))
					errormsg = intent.getStringExtra("apiError");
				Toast.makeText(getApplicationContext(), errormsg, Toast.LENGTH_LONG).show();
			}
		}
	}
}
