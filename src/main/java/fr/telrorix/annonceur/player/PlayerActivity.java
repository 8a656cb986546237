/*
 * Plays a looping slideshow of images and videos described by a script file inside a private app
 * directory. play() loads the current directory, and before that swaps in any newly downloaded
 * directory and deletes the old one. playNext() then steps through the items, and each image timer
 * or video completion calls back into it. A broadcast from the download service reloads the
 * directory. When nothing is ready, it polls once a second. Without a valid licence, the activity
 * closes after five full passes of the script.
 */
package fr.telrorix.annonceur.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Fullscreen;
import com.googlecode.androidannotations.annotations.NoTitle;
import com.googlecode.androidannotations.annotations.Trace;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import fr.telrorix.annonceur.R;
import fr.telrorix.annonceur.preferences.Preferences_;
import fr.telrorix.annonceur.preferences.SettingsActivity;
import fr.telrorix.annonceur.service.DownloadService;
import fr.telrorix.annonceur.utilities.Licence;
import fr.telrorix.annonceur.utilities.Script;
import fr.telrorix.annonceur.utilities.SystemUiHider;

import java.io.File;

@EActivity(R.layout.player_activity)
@NoTitle
@Fullscreen
public class PlayerActivity extends Activity implements
		MediaPlayer.OnCompletionListener {

	private static final String TAG = PlayerActivity.class.getSimpleName();
	private SystemUiHider mSystemUiHider;

	@ViewById
	protected RelativeLayout layout;

	@Pref
	Preferences_ preferences;

	@Bean
	Licence licence;

	private Handler handler = new Handler();
	private String inPlay;
	private File inPlayDir;
	private Script.ScriptItem[] scriptItems;
	/**
	 * Index of the item on screen; -1 means no item has been shown since the script was parsed.
	 */
	private int playIndex;
	/**
	 * How many times the current item has already been repeated, compared with its getNbFois().
	 */
	private int playCount;
	private int maxPlay;

	private BroadcastReceiver downloadServiceBroadcastNewToPlayReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			play();
		}
	};

	@AfterInject
	public void afterInject() {

	}

	@AfterViews
	protected void afterView() {

		mSystemUiHider = new SystemUiHider(layout);
		mSystemUiHider.setup();

		// -2 marks unlimited passes and is never decremented; 5 counts down once each time the
		// script wraps around, so after the fifth complete pass the activity closes.
		maxPlay = licence.VerifLicence() ? -2 : 5;
        play();
}

	@Trace
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(downloadServiceBroadcastNewToPlayReceiver, new IntentFilter(
				DownloadService.BROADCAST_NEW_TO_PLAY));
		// Restarts the image timer that onPause removed; a duplicate posting is dropped by imageDelay.
		if (scriptItems != null && playIndex >= 0 && scriptItems[playIndex].getType().equals(Script.TYPE_IMAGE))
			handler.postDelayed(imageDelay, scriptItems[playIndex].getDuree() * 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(imageDelay);
		unregisterReceiver(downloadServiceBroadcastNewToPlayReceiver);
	}

	@Override
	public void onBackPressed() {
		// Navigates up to the parent screen and then lets the default back handling finish this
		// activity.
		NavUtils.navigateUpFromSameTask(this);
		super.onBackPressed();
	}

	private void play() {
		// Cancels any pending image timer, so an image shown before the reload cannot advance the
		// new script.
		handler.removeCallbacks(imageDelay);
		// A non-empty directoryToPlay is a newly downloaded set. It becomes directoryInPlay, the
		// previous directory is deleted, and directoryToPlay is cleared so the swap happens only
		// once.
		if (!preferences.directoryToPlay().get().equals("")) {
			String oldPlay = preferences.directoryInPlay().get();
			if (!oldPlay.equals("")) {
				SettingsActivity.deleteDir(this, oldPlay);
			}
			preferences.edit().directoryInPlay().put(preferences.directoryToPlay().get()).directoryToPlay().put("").apply();
		}
		if (!preferences.directoryInPlay().get().equals("")) {
			inPlay = preferences.directoryInPlay().get();
			inPlayDir = getDir(inPlay, MODE_PRIVATE);
			Log.d(TAG, "inPlay: " + inPlay);
			scriptItems = Script.Parse(new File(inPlayDir, Script.SCRIPTXML));
			// Starting at -1 makes the first playNext land on item 0 without counting a repeat.
			playIndex = -1;
			playCount = 0;
			playNext();
		} else {
			inPlay = "";
			inPlayDir = null;
			scriptItems = null;
			playIndex = 0;
			playCount = 0;
			waitForPlay();
		}
	}

	private void playNext() {
		// A newly downloaded directory takes priority over the rest of the current pass.
		if (!preferences.directoryToPlay().get().equals("")) {
			play();
		} else if ((scriptItems == null) || (scriptItems.length == 0)) {
			waitForPlay();
		} else {
			// An item with getNbFois() of 2 is shown with count 0; on completion ++playCount gives
			// 1 < 2, so it plays again, and the next completion gives 2 and moves to the next item
			// with the count reset.
			if ((playIndex == -1)
					|| (++playCount >= scriptItems[playIndex].getNbFois())) {
				playIndex++;
				playCount = 0;
			}
			if (playIndex >= scriptItems.length) {
				playIndex = 0;
				// Short-circuits for the licensed value -2; otherwise an unlicensed player goes
				// from 5 to 4 on the first wrap and stops when it reaches 0.
				if ((maxPlay != -2) && (--maxPlay <= 0)) {
					NavUtils.navigateUpFromSameTask(this);
					this.finish();
					return;
				}
			}
			Log.d(TAG, "Play item: " + scriptItems[playIndex].getNom()
					+ " Count: " + playCount);
			if (scriptItems[playIndex].getType().equals(Script.TYPE_IMAGE)) {
				playImage();
			} else if (scriptItems[playIndex].getType().equals(Script.TYPE_VIDEO)) {
				playVideo();
			}
		}
	}

	private void playImage() {
		ImageView imageItem = new ImageView(this);
		imageItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Bitmap bitmap = BitmapFactory.decodeFile(new File(inPlayDir,
				scriptItems[playIndex].getNom()).getAbsolutePath());
		imageItem.setImageBitmap(bitmap);
		// FIT_XY stretches the image to fill the whole layout, ignoring its aspect ratio.
		imageItem.setScaleType(ImageView.ScaleType.FIT_XY);
		layout.removeAllViews();
		layout.addView(imageItem);
		// The script duration is in seconds; for example, 10 becomes a 10000 ms delay before
		// imageDelay advances.
		handler.postDelayed(imageDelay, scriptItems[playIndex].getDuree() * 1000);
	}

	private void playVideo() {
		VideoView videoItem = new VideoView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		videoItem.setLayoutParams(layoutParams);
		videoItem.setVideoPath(new File(inPlayDir, scriptItems[playIndex]
				.getNom()).getAbsolutePath());
		// Videos advance through onCompletion rather than a timer, so they run for their own
		// length.
		videoItem.setOnCompletionListener(this);
		layout.removeAllViews();
		layout.addView(videoItem);
		videoItem.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playNext();
	}

	/**
	 * Delayed one second on the UI thread, so an empty directory or script is polled rather than
	 * retried in a tight loop; polling stops once the player is left.
	 */
	@UiThread(delay = 1000)
	protected void waitForPlay() {
		if (!isFinishing())
			play();
	}

	private Runnable imageDelay = new Runnable() {

		@Override
		public void run() {
			try {
				// Clears any other posting of this runnable, such as one added again by onResume,
				// so each image advances only once.
				handler.removeCallbacks(imageDelay);
				playNext();
			} catch (RuntimeException e) {
				Log.e(TAG,
				"A runtime exception was thrown while executing code in a runnable", e);
			}
		}
	};
}
