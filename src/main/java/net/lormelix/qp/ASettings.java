/*
 * Settings screen built from a preference XML resource. After creation it loads the preferences
 * and binds one shared change listener, which writes summaries and pushes geolocation changes into
 * Global.hLocation and HSettings; it also wires click handlers for two cache-clearing entries. On
 * every resume a background task measures the image cache and fills the file-cache summary, and
 * clicking that entry runs a second task that empties the cache. The up button closes the
 * activity, and start/stop are reported to EasyTracker.
 */
package net.lormelix.qp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;

import net.lormelix.libs.HFilesystem;

public class ASettings extends SherlockPreferenceActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar bar = getSupportActionBar();
		ALogin.tileModeBugRepair(this, bar);
		
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Preferences are added here rather than in onCreate, and onPostCreate runs before
		// onResume, so the lookups in onResume find them.
		setupSimplePreferencesScreen();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A placeholder summary is shown until SizeTask delivers the measured size, recomputed on
		// every resume.
		findPreference("pref_cache_file").setSummary("Rozmiar: obliczanie...");
		new SizeTask().execute();
	}
	
	private void setupSimplePreferencesScreen() {
		addPreferencesFromResource(R.xml.prefs);
		
		// The type argument picks the getter used for the initial value: "b" reads a boolean
		// defaulting to false, anything else a string defaulting to "".
		bindPreferenceSummaryToValue(findPreference("pref_notifications"), "b");
		bindPreferenceSummaryToValue(findPreference("pref_notifications_sound"), "b");
		bindPreferenceSummaryToValue(findPreference("pref_notifications_vibrate"), "b");
		
		bindPreferenceSummaryToValue(findPreference("pref_geo_gps"), "b");
		bindPreferenceSummaryToValue(findPreference("pref_geo_network"), "b");
		bindPreferenceSummaryToValue(findPreference("pref_geo_frequency"), "s");

		findPreference("pref_cache_file").setOnPreferenceClickListener(clickListener);
		findPreference("pref_cache_lists").setOnPreferenceClickListener(clickListener);
	}

	/**
	 * Static and shared by every bound preference; it runs both on user changes and once per
	 * preference at setup. At setup, binding the two geo switches and the frequency therefore
	 * reapplies their stored values to the location helper.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();
			
			if(preference.getKey().equals("pref_geo_frequency")){
				// The value must be an integer string, because parseInt throws on anything else.
				Global.hLocation.setFrequency(Integer.parseInt(stringValue));
			}else if(preference.getKey().equals("pref_geo_network") || preference.getKey().equals("pref_geo_gps")){
				// The value is cast straight to Boolean and stored through HSettings before the
				// location helper is restarted.
				if(preference.getKey().equals("pref_geo_network"))
					HSettings.setBoolean("pref_geo_network", (Boolean)value);
				else
					HSettings.setBoolean("pref_geo_gps", (Boolean)value);

				Global.hLocation.restart();
			}

			// List preferences show the entry label matching the value; e.g. a value at index 2 of
			// the entry values shows entries[2], and an unknown value clears the summary.
			if (preference instanceof ListPreference) {
	        	ListPreference listPreference = (ListPreference) preference;
	        	int index = listPreference.findIndexOfValue(stringValue);
	        	preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
	        } else{
				// Boolean values leave the summary unchanged, so checkboxes keep their
				// resource-defined text.
				if(value instanceof Boolean){
					
				}else{
					preference.setSummary(stringValue);
				}
	        }
			// Returning true lets the framework persist the new value.
			return true;
		}
	};

    private static void bindPreferenceSummaryToValue(Preference preference, String type) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        Object value;
        if(type.equals("b")){
        	value = Global.settings.getBoolean(preference.getKey(), false);
        }else{
        	value = Global.settings.getString(preference.getKey(), "");
        }
        
        // Calling the listener directly renders the initial summary from the stored value without
        // waiting for a change.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value);
    }
    
    private Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			boolean ret = true;
			
			// The file cache is cleared on a background task; the list cache is cleared inline and
			// also drops the in-memory list and message data held in Global.
			if(preference.getKey().equals("pref_cache_file")){
				findPreference("pref_cache_file").setSummary("Usuwanie...");
				new CleanFileTask().execute();
			}else if(preference.getKey().equals("pref_cache_lists")){
				HSettings.cleanCache();
				
				Global.listData = new HashMap<>();
				Global.msgsData = null;
				
				Toast.makeText(getApplicationContext(), "Opróżniono pamięć podręczną", Toast.LENGTH_LONG).show();
			}else{
				// Unknown keys return false so default click handling applies.
				ret = false;
			}
			
			return ret;
		}
	};
	
	public class CleanFileTask extends AsyncTask<Void, Void, Integer> {

        @Override
		protected Integer doInBackground(Void... params) {
        	// Runs off the UI thread; the returned count is shown in the toast.
        	return Global.ImageDownloader.cleanCache();
		}
        
        @Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The summary is set to zero directly instead of being measured again.
			findPreference("pref_cache_file").setSummary("Rozmiar: 0 B");
			Toast.makeText(getApplicationContext(), "Usunięto plików: " + result, Toast.LENGTH_LONG).show();
		}
	}
	
	public class SizeTask extends AsyncTask<Void, Void, String> {

        @Override
		protected String doInBackground(Void... params) {
        	// Measuring and formatting the cache size happen off the UI thread.
        	return HFilesystem.readableFileSize(Global.ImageDownloader.getCacheSize());
		}
        
        @Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			findPreference("pref_cache_file").setSummary("Rozmiar: " + result);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
		    	break;
		}
		// Returns false even when the home item was handled.
		return false;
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
