/*
 * Starts the main activity in a new task whenever a broadcast arrives, provided the licence check
 * passes; the intent's action is not inspected.
 */
package fr.telrorix.annonceur.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EReceiver;
import com.googlecode.androidannotations.annotations.Trace;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import fr.telrorix.annonceur.main.MainActivity_;
import fr.telrorix.annonceur.preferences.Preferences_;
import fr.telrorix.annonceur.utilities.Licence;

@EReceiver
public class BootCompletedReceiver extends BroadcastReceiver {

	@Pref
	Preferences_ preferences;
	@Bean
	Licence licence;
	
	@Override
	@Trace
	public void onReceive(Context context, Intent intent) {
		if (licence.VerifLicence()==true) {
			// FLAG_ACTIVITY_NEW_TASK is required because a receiver context is not an Activity.
			MainActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
		}
	}

}
