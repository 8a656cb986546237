/*
 * Decides on each resume whether the kiosk can start playing and shows the reason when it cannot.
 * The checks run in a fixed order: at least one media source enabled, then a licence key present,
 * then that key valid. When all pass it starts the download service, schedules its repeating alarm
 * and opens the player after a delay. Without a key, a demo button starts a single download behind
 * a progress dialog, and the download-done broadcast then opens the player.
 */
package fr.telrorix.annonceur.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.Trace;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import fr.telrorix.annonceur.R;
import fr.telrorix.annonceur.player.PlayerActivity_;
import fr.telrorix.annonceur.preferences.Preferences_;
import fr.telrorix.annonceur.preferences.SettingsActivity_;
import fr.telrorix.annonceur.service.DownloadService;
import fr.telrorix.annonceur.service.DownloadService_;
import fr.telrorix.annonceur.utilities.Licence;

@EActivity(R.layout.main_activity)
@OptionsMenu(R.menu.main_activity)
public class MainActivity extends Activity {

	/**
	 * Set in onPause and cleared at the end of onResume; the delayed openSettings and startPlayer
	 * check it, so they do nothing if this screen was left before their delay ran out.
	 */
	private boolean cancelStart = false;
	/**
	 * Static, so it is shared by every instance; it is non-null only between a demo click and the
	 * download-done broadcast, which is how the receiver tells a demo request from a regular
	 * download.
	 */
	private static ProgressDialog _progressDialog;

	@ViewById
	Button playDemo;

	@ViewById
	TextView textViewProblem;

	@Pref
	Preferences_ preferences;

	@Bean
	Licence licence;

	private BroadcastReceiver downloadServiceBroadcastDoneReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A download that finishes after the normal start finds no dialog and does not open a
			// second player.
			if (_progressDialog != null) {
				_progressDialog.dismiss();
				_progressDialog = null;
	            	PlayerActivity_.intent(MainActivity.this).start();
			}
		}
	};

	@OptionsItem(R.id.menu_settings)
	void menuSettings(MenuItem mi) {
		SettingsActivity_.intent(this).start();
	}

	@Trace
	@Override
	protected void onResume() {
		super.onResume();

		textViewProblem.setVisibility(View.GONE);

		// Defaults the frequency to "5" when it is unset or empty, before the download service and
		// the alarm are started below.
		if ((preferences.syncFrequency().get() == null)
				|| (preferences.syncFrequency().get().equals(""))) {
			preferences.edit().syncFrequency().put("5").apply();
		}

		if (!(preferences.useFtp().get() || preferences.useSmb().get() || preferences
				.useSd().get())) {
			textViewProblem.setText(getResources().getText(
					R.string.no_active_host));
			textViewProblem.setVisibility(View.VISIBLE);
			openSettings();

		} else if ((preferences.licenceCle().get() == null)
				|| (preferences.licenceCle().get().equals(""))) {
			textViewProblem.setText(getResources().getText(R.string.no_licence));
			textViewProblem.setVisibility(View.VISIBLE);
			// The demo button appears only in the missing-key case; the other two failures send
			// the user to settings after one second instead.
			playDemo.setVisibility(View.VISIBLE);
		} else if (!licence.VerifLicence()) {
			textViewProblem.setText(getResources().getText(
					R.string.licence_error));
			textViewProblem.setVisibility(View.VISIBLE);
			openSettings();
		} else {
			// The player opens five seconds later, unless onPause sets cancelStart first.
			DownloadService_.intent(getApplication()).start();
			DownloadService.setAlarmManager(this);
			startPlayer();
		}
		// Registered on every resume and removed in onPause, so registration and removal stay
		// paired.
		registerReceiver(downloadServiceBroadcastDoneReceiver, new IntentFilter(
				DownloadService.BROADCAST_DONE));
		cancelStart = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		cancelStart = true;
		unregisterReceiver(downloadServiceBroadcastDoneReceiver);
	}

	@UiThread(delay = 1000)
	protected void openSettings() {
		if (!cancelStart) {
			SettingsActivity_.intent(this).start();
		}
	}

	@UiThread(delay = 5000)
	protected void startPlayer() {
		if (!cancelStart) {
			PlayerActivity_.intent(this).start();
		}
	}

	@Click
	@Trace
	void playDemo() {
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setTitle(R.string.play_demo);
		_progressDialog.setMessage(getResources().getString(R.string.check_source));
		// Not cancelable, so the dialog stays until the download-done broadcast dismisses it.
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		DownloadService_.intent(getApplication()).start();
	}
}
