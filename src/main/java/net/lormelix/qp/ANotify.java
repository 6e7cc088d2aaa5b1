/*
 * Handles a tapped message notification. It stores a numeric pm_new_count extra in Global, then
 * forwards openMsgs to AMain or ABoot and finishes. A count that does not parse is ignored, and
 * the previous value stays.
 */
package net.lormelix.qp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ANotify extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.getString("pm_new_count") != null){
			try {
				Global.pm_new_count = Integer.parseInt(extras.getString("pm_new_count"));
			} catch (NumberFormatException e) {}
		}
		
		//główny ekran działa - pokaż w nim wiadomości, inaczej uruchom aplikację od startu
		Intent i = new Intent(this, Global.mainIsRunning ? AMain.class : ABoot.class);
		i.putExtra("openMsgs", true);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
}
