/*
 * Main logged-in screen: a ViewPager of FCommon pages described by Global.fragmentsMap, with a tab
 * indicator, an action-bar menu and a status dialog. Both onCreate and onResume send the user to
 * ALogin when Global.isLogged is false. Global.actualPosition remembers the current page across
 * recreation, and measureSize turns screen size into grid thumbnail sizes in Global. Showing the
 * status dialog triggers reload, whose reply reaches ApiReceiver and fills the dialog through
 * setData; the dialog's button posts the new status. The receiver is registered in onResume only
 * when logged in and unregistered in onPause under the receiverOn flag.
 */
package net.lormelix.qp;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.TabPageIndicator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AMain extends SherlockFragmentActivity implements View.OnClickListener, FStatus.NoticeDialogListener, DialogInterface.OnShowListener{
	private ViewPager pager;
	private TabPageIndicator indicator;
	/**
	 * Stays null when onCreate took the not-logged-in branch.
	 */
	private FragmentPagerAdapter adapter = null;
	private Dialog myDialog;
	private Spinner spStatus;
	private EditText etStatus;
	private CheckBox chPublic;
	private Button bSetStatus;
	/**
	 * The index of the chosen entry, not its label, is what onClick sends as user_status.
	 */
	private String[] array_spinner;
	private TextView tv;
	private BroadcastReceiver apiReceiver; //receiver do odbierania wiadomości od HRemoteApi
	/**
	 * Set by showLoading and cleared by hideLoading; hideLoading refreshes the message counter
	 * only while this is set.
	 */
	private boolean loadingShown = false;
	/**
	 * Records whether onResume registered the receiver, so onPause unregisters only a registered
	 * one.
	 */
	private boolean receiverOn = false;
	/**
	 * Assigned in onCreateOptionsMenu, so it is null until the menu has been built.
	 */
	protected MenuItem msgsItem = null;
	
	/**
	 * The two actions let one receiver tell a user-data reply from a set-status reply.
	 */
	protected String broadcastAction = "net.lormelix.qp.REMOTE_API_USER_STATUS";
	protected String broadcastActionSetStatus = "net.lormelix.qp.REMOTE_API_USER_SET_STATUS";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On this branch setContentView is skipped, so pager and the dialog stay null.
		if(!Global.isLogged){
			Intent i = new Intent(this, ALogin.class);
    		startActivity(i);
    		finish();
		}else{
			Global.mainIsRunning = true;
			setContentView(R.layout.main);
			
			final ActionBar bar = getSupportActionBar();
			ALogin.tileModeBugRepair(this, bar);
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setTitle(Global.user_name);
			
			adapter = new MyAdapter(getSupportFragmentManager());
			pager = (ViewPager)findViewById(R.id.pager);
			pager.setAdapter(adapter);
			// The listener instance here and the one given to the indicator below both store the
			// page in Global.actualPosition and notify the page.
			pager.setOnPageChangeListener(new MyPageChangeListener());
			
			indicator = (TabPageIndicator)findViewById(R.id.indicator);
			indicator.setViewPager(pager);
			indicator.setOnPageChangeListener(new MyPageChangeListener());
			
			// -1 means no page chosen yet; the first visit opens the page just after
			// placesPosition.
			if(Global.actualPosition == -1)
				Global.actualPosition = Global.placesPosition+1;	//domyślna pozycja pager
			
			Global.thumbW	= getResources().getDimensionPixelSize(R.dimen.user_thumb_size_w);
			Global.thumbH	= getResources().getDimensionPixelSize(R.dimen.user_thumb_size_h);
			Global.mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.user_thumb_spacing);
			// Must follow the three resource reads, because measureSize adjusts those values;
			// rereading them on each onCreate keeps the landscape increase from piling up.
			measureSize();
			
			apiReceiver = new ApiReceiver();
			// Must run before the menu can be used, since the mStatus menu item and onClick use
			// the dialog views created here.
			statusDialogSetup();	//dialog zmiany statusu
			
			if(Global.openMsgs){ //jeżeli zażądano otworzenia widoku wiadomości
				Global.msgsData = null; //wyczyść dane, aby wymusić pobranie od nowa
				Global.actualPosition = Global.msgsPosition; //ustaw pager na wiadomości
				pager.setCurrentItem(Global.msgsPosition);
				
				// tv is set only in onCreateOptionsMenu, which can run after onCreate, so it may
				// still be null here.
				if(tv != null){
					tv.setText(Integer.toString(Global.pm_new_count));
					tv.setVisibility((Global.pm_new_count==0)	? View.GONE : View.VISIBLE); //licznik ukryty, gdy brak nowych wiadomości
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(!Global.isLogged){
			Intent i = new Intent(this, ALogin.class);
    		startActivity(i);
    		finish();
    		
		}else{
			if(Global.actualPosition > -1)
				pager.setCurrentItem(Global.actualPosition); //pokaż ostatnio ustawiony fragment pager
			
			Global.hLocation.start(); //uruchom lub wymuś odświeżenie location
	
			IntentFilter filter = new IntentFilter();
			filter.addAction(broadcastAction);
			filter.addAction(broadcastActionSetStatus);
			// Both actions go into one filter so the single receiver gets both replies.
			registerReceiver(apiReceiver, filter);
			receiverOn = true;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
	   super.onNewIntent(intent);
	   Bundle extras = intent.getExtras();
	   if(extras != null){
		   boolean openMsgs = extras.getBoolean("openMsgs", false);
	       if(openMsgs){
				Global.msgsData = null; //wyczyść dane, aby wymusić pobranie od nowa
				pager.setCurrentItem(Global.msgsPosition);
				
				if(tv != null){
					tv.setText(Integer.toString(Global.pm_new_count));
					tv.setVisibility((Global.pm_new_count==0)	? View.GONE : View.VISIBLE);
				}
				// Reset so the flag does not open the messages page again later.
				Global.openMsgs = false;
	       }
       }
	}
	
	public void logout(){ //Wyloguj
		Global.isLogged = false;
		Global.authToken = null;
		
		SharedPreferences.Editor editor = Global.settings.edit();
		// Putting null for a key removes it from SharedPreferences, so ABoot finds no authToken
		// afterwards and goes to login.
		editor.putString("authToken", null);
		editor.putString("listsHash", null);
		editor.putString("lists", null);
		editor.commit();
		Toast.makeText(getApplicationContext(), "Wylogowano", Toast.LENGTH_LONG).show();

		Intent i = new Intent(this, ALogin.class);
		startActivity(i);
		finish();
	}
	
	public void exit(){ //Wyłącza aplikację bez chowania MainActivity do tła
		Global.hLocation.stop();
		Global.ImageDownloader.cleanOldCache();
		finish();
		System.runFinalization();
	    System.gc();
	    // Ends the whole process after stopping location and trimming the image cache.
	    System.exit(0);
	}
	
	private void statusDialogSetup(){ //metoda tworzy dialog ustawień statusu i ustawia jego zdarzenia
		myDialog = new Dialog(this, R.style.sDialog);
		myDialog.setContentView(R.layout.f_status);
		
		// Order matters: position 0 to 4 is the value sent as user_status.
		array_spinner = new String[5];
		array_spinner[0] = "Spotkanie";
		array_spinner[1] = "Seks";
		array_spinner[2] = "Rozmowa";
		array_spinner[3] = "Związek";
		array_spinner[4] = "Nie wiem...";
		
		spStatus 	= (Spinner) myDialog.findViewById(R.id.spStatus);
		ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(this, R.layout.tv_spinner, array_spinner);
		spStatus.setAdapter(spAdapter);
		
		// Each time the dialog opens, onShow calls reload, so the dialog is refilled with fresh
		// server data.
		myDialog.setOnShowListener(this);
		
		etStatus 	= (EditText) myDialog.findViewById(R.id.etStatus);
		chPublic	= (CheckBox) myDialog.findViewById(R.id.chPublic);
		bSetStatus 	= (Button) myDialog.findViewById(R.id.bSetStatus);
		
		bSetStatus.setOnClickListener(this);
	}
	
	/**
	 * Returns the last position whose item equals myString, or 0 when none matches; "Rozmowa"
	 * gives 2, an unknown string gives 0.
	 */
	private int spinnerGetIndex(Spinner spinner, String myString)
	{
	    int index = 0;
	
	    for (int i=0;i<spinner.getCount();i++){
	        if (spinner.getItemAtPosition(i).equals(myString)){
	            index = i;
	        }
	    }
	    return index;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { //metoda tworzenia menu akcji
		getSupportMenuInflater().inflate(R.menu.main, menu);
		msgsItem = menu.findItem(R.id.mMsgs);
		
		LayoutInflater inflater = (LayoutInflater)this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Clicks on this custom view go to onClick with the view's id, not to
		// onOptionsItemSelected.
		View v = inflater.inflate(R.layout.mi_msgs, null);
		v.setOnClickListener(this);	
		tv = (TextView)v.findViewById(R.id.tvPmCount);
		tv.setText(Integer.toString(Global.pm_new_count));
		tv.setVisibility((Global.pm_new_count==0)	? View.GONE : View.VISIBLE);
		
		msgsItem.setActionView(v);
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) { //metoda obsługuje wybór elementów menu akcji
    	switch (item.getItemId()) {
    		case R.id.mMsgs:
    			pager.setCurrentItem(Global.msgsPosition);
    	        break;
			
			case R.id.mMe:
				Intent i = new Intent(AMain.this, AUser.class);
				i.putExtra("user_name", Global.user_name); //prześlij info o zalogowanym userze
				i.putExtra("mode", "profil");
				startActivity(i);
    	        break;
			
			case R.id.mStatus:
				myDialog.show(); //wyświetl dialog ze statusem
    	        break;
			
			case R.id.mRefresh:
				refresh();
    	        break;
    			
			case R.id.mPrefs:
				Intent j = new Intent(AMain.this, ASettings.class);
				startActivity(j);
		        break;
			
			case R.id.mLogout:
    	        logout();
    	        break;
    	         
    		case R.id.mExit:
    	        exit();
    	        break;
    	}
    	return false;
	}
	
	@Override
    protected void onDestroy() { //metoda przy niszczeniu MainActivity
		super.onDestroy();
		// A dialog left showing when the activity is destroyed would leak its window, so it is
		// dismissed here.
		if(myDialog != null) myDialog.dismiss(); //okno dialogu nie przeżyje aktywności
		
		Global.hLocation.stop(); //zatrzymaj lokalizator
		Global.ImageDownloader.cleanOldCache();
	}
	
	private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener{
	    @Override
	    public void onPageSelected(int position) {
			Global.actualPosition = position;
			// getItem returns FCommon.newInstance(position), and that object receives
			// pageSelected.
			FCommon f = (FCommon) adapter.getItem(position);
			f.pageSelected(position);
	    }
	}

	class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public FCommon getItem(int position){ //daje fragment dla pozycji
			return FCommon.newInstance(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// fragmentsMap is keyed by page position, and each entry holds its tab label under
			// "title".
			return (String) Global.fragmentsMap.get(position).get("title");
		}

		@Override
		public int getCount() {
			return Global.fragmentsMap.size();
		}
	}
	
	public void showLoading(){ //oznacz rozpoczęcie pobierania
		if(!loadingShown){
			loadingShown = true;
		}
	}
	
	public void hideLoading(){ //oznacz zakończenie pobierania i odśwież licznik
		if(loadingShown){
			loadingShown = false;
			
			if(tv != null){
				tv.setText(Integer.toString(Global.pm_new_count));
				tv.setVisibility((Global.pm_new_count==0)	? View.GONE : View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) { //zasady klikania w elementy aktywności i fragmentów
		HashMap<String, String> params;
		switch(v.getId()){
			case R.id.bSetStatus:
				params = new HashMap<String, String>();
				params.put("action", "status");
				
				String postData = "";
				try {
					// Sends the selected spinner position as text, for example "2" for "Rozmowa";
					// public_wall is "yes" or "no" from the checkbox.
					postData += "user_status=" + URLEncoder.encode(spStatus.getSelectedItemPosition()+"", "UTF-8");
					postData += "&user_statustext=" + URLEncoder.encode(etStatus.getText().toString(), "UTF-8");
					postData += "&public_wall=" + URLEncoder.encode(((chPublic.isChecked() ? "yes" : "no")), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// The reply comes back under broadcastActionSetStatus, for which ApiReceiver only
				// shows a confirmation toast.
				new HRemoteApi().execute(new String[]{HUri.build(params), "POST", postData, broadcastActionSetStatus});
				
				myDialog.dismiss(); //ukryj dialog statusu
				break;
			
			case R.id.rvabMsgs:
				pager.setCurrentItem(Global.msgsPosition);
				break;
			
			case R.id.rvabRefresh:
				refresh();
				break;
		}
	}
	
	public void refresh(){
		// Clears the cached data set that matches the current page type, so the following show
		// call has to fetch again.
		FCommon.taskOn = false;
		FCommon f = ((FCommon) adapter.getItem(Global.actualPosition));
		
		if(f instanceof FPeople)
			Global.listData.remove(f.key); //usuń zbiór z pamięci
		
		else if(f instanceof FMsgs)
			Global.msgsData	= null;
		
		else if(f instanceof FPlaces)
			Global.placesData	= null;
		
		f.show(); //uruchom prezentację
	}
	
	
	/**
	 * Worked example in portrait with width 720, thumb 100x200 and spacing 10: columns
	 * floor(720/110)=6, column width 720/6-10=110, height 110/(100/200)=220, width 110; in
	 * landscape 10 is first added to both sides.
	 */
	public void measureSize(){ //metoda ustawiająca thumbs
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		Global.screenWidth = displaymetrics.widthPixels;
		Global.screenHeight = displaymetrics.heightPixels;
		
		if(Global.screenWidth > Global.screenHeight){ //jeżeli urządzenie jest w orientacji pejzażowej
			Global.thumbW += 10;
			Global.thumbH += 10;
		}
		
		Global.numColumns = (int) Math.floor( Global.screenWidth / (float) (Global.thumbW + Global.mImageThumbSpacing) );
		// Zero columns happens when the screen is narrower than one thumbnail plus spacing; the
		// sizes are then left unchanged, which also avoids dividing by zero.
		if(Global.numColumns > 0){
			int columnWidth = (Global.screenWidth / Global.numColumns) - Global.mImageThumbSpacing;
			// zachowaj proporcje miniatury przy nowej szerokości kolumny
			Global.thumbH = (int) Math.floor(columnWidth / (float) (Global.thumbW/(float) Global.thumbH));
			Global.thumbW = columnWidth;
		}
	}
	
	@Override
    public void onDialogPositiveClick(DialogFragment dialog) {	//Test dialog listener
		Toast.makeText(getApplicationContext(), "Zatwierdzono", Toast.LENGTH_LONG).show();
    }
	
	@Override
    public void onDialogNegativeClick(DialogFragment dialog) {	//Test dialog listener
		Toast.makeText(getApplicationContext(), "Anulowano", Toast.LENGTH_LONG).show();
    }

	@Override
	public void onShow(DialogInterface arg0) {
		reload();
	}
	
	public void reload(){ //wczytaj dane źródłowe
		Log.i("Debug", "AMain, reload");
		showLoading();
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "user");
		params.put("user_name", Global.user_name);
		
		new HRemoteApi().execute(new String[]{HUri.build(params), null, null, broadcastAction});
	}
		
	/**
	 * A null body, or a key that is missing or null, leaves that field unchanged; hideLoading runs
	 * in every case.
	 */
	public void setData(JSONObject body){
		if(body != null){
			if(spStatus != null && body.isNull("user_status") == false){
				String user_status = null;
				try {
					user_status = body.getString("user_status");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(user_status != null)
					spStatus.setSelection(spinnerGetIndex(spStatus, user_status));
			}
			
			if(etStatus != null && body.isNull("user_statustext") == false){
				String user_statustext = null;
				try {
					user_statustext = body.getString("user_statustext");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(user_statustext != null){
					etStatus.setText(user_statustext);
					// Puts the cursor at the end of the loaded text.
					etStatus.setSelection(etStatus.getText().length(),etStatus.getText().length());
				}
			}
		}
		hideLoading();
    }
	
	public class ApiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals(broadcastAction)){
                JSONObject body = null;
                String b = intent.getStringExtra("body");
                
            	// A missing body or one that fails to parse reaches setData as null, which then
            	// only ends the loading state.
            	if(b != null){
            		try {
						body = new JSONObject(b);
					} catch (JSONException e) {
						Log.i("Debug", "JSONException, body");
					}
            	}
		        setData(body);
        	}else if(intent.getAction().equals(broadcastActionSetStatus)){
				Toast.makeText(getApplicationContext(), "Ustawiono status", Toast.LENGTH_LONG).show();
        	}
        }
    }
	
	@Override
	public void onPause() {
		// onResume registers only after login, and unregistering a receiver that was never
		// registered throws, so the flag guards the call.
		if(receiverOn) unregisterReceiver(apiReceiver); //onResume rejestruje tylko po zalogowaniu
		receiverOn = false;
		super.onPause();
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
