/*
 * Keeps a local copy of a remotely published script up to date by downloading it, on a repeating
 * alarm, into one of three rotating app folders. setAlarmManager schedules the service at the
 * saved sync frequency; each start runs process off the main thread, which picks a folder that is
 * neither playing nor waiting, fetches through the source enabled in preferences, and on success
 * records that folder as the next to play. Preferences hold the shared state: the folder in play,
 * the folder waiting, and the last script path and modification time used to skip unchanged
 * downloads.
 */
package fr.telrorix.annonceur.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EService;
import com.googlecode.androidannotations.annotations.Trace;

import fr.telrorix.annonceur.preferences.Preferences_;
import fr.telrorix.annonceur.preferences.SettingsActivity;

import java.util.Calendar;

@EService
public class DownloadService extends Service {
	private static final String TAG = DownloadService.class.getSimpleName();
	/**
	 * The three local folder names that downloads rotate through; a source receives one of them as
	 * the local target folder name.
	 */
	public static final String DOSSIER1 = "dossier1";
	public static final String DOSSIER2 = "dossier2";
	public static final String DOSSIER3 = "dossier3";
	public static final String BROADCAST_NEW_TO_PLAY = "fr.telrorix.annonceur.service.new-to-play";
	public static final String BROADCAST_DONE = "fr.telrorix.annonceur.service.done";
	/**
	 * Static, so it is shared by every instance in the process; a process call that finds it set
	 * returns at once and sends no broadcast.
	 */
	private static boolean _running = false;
	Preferences_ preferences;

    public static void setAlarmManager(Context context) {
        setAlarmManager(context, null);
    }
	/**
	 * Replaces any alarm already registered for this service intent, then fires the service now
	 * and again every syncFrequency minutes. For example, a syncFrequency of "15" gives 15*60*1000
	 * = 900000 ms; a value that is not an integer makes parseInt throw before the alarm is set.
	 */
	public static void setAlarmManager(Context context, Preferences_ prefs) {
		Calendar cal = Calendar.getInstance();
		Intent intent = DownloadService_.intent(context).get();
        if (prefs == null)
            prefs = new Preferences_(context);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE only looks up an existing PendingIntent with the same request code and
        // intent and returns null if there is none, so an old schedule is cancelled without
        // creating a new one.
        PendingIntent oldPIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if(oldPIntent != null){
            Log.w(TAG, "cancel old intent");
            alarm.cancel(oldPIntent);
        }
		PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);
		Log.w(TAG, "Init sync frequency "+prefs.syncFrequency().get());
		// The first trigger is the current time from cal, so the service starts right away, and
		// RTC_WAKEUP lets it wake the device.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP,
				cal.getTimeInMillis(),
                Integer.parseInt(prefs.syncFrequency().get())*60*1000,
                pintent);
	}

	@Override
	@ Trace
	public IBinder onBind(Intent arg0) {
		// Binding is not offered; the service is only started, by the alarm or an explicit start.
		return null;
	}

	@Override
	@Trace
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The instance started is DownloadService_, so this call runs its override, which queues
		// the work on a background executor and returns at once.
		process();
        // if we get killed, don't restart
		return START_NOT_STICKY;
	}

	@Background
	@Trace
	protected void process() {
		if (!_running) {
			_running = true;
			String dossier = "";
			// Read afresh on each run, so changes made in settings since the last run take effect.
			preferences = new Preferences_(this.getApplicationContext());
            try {
                Log.d(TAG, "directoryToPlay " + preferences.directoryToPlay().get() + " - directoryInPlay " + preferences.directoryInPlay().get());
                // Picks a folder that is neither directoryInPlay nor directoryToPlay. For DOSSIER1
                // in play: DOSSIER3 when DOSSIER2 is waiting, otherwise DOSSIER2.
                if(preferences.directoryInPlay().get().equals(DOSSIER1)){
                    if(!preferences.directoryToPlay().get().equals(""))
                        if(!preferences.directoryToPlay().get().equals(DOSSIER2))
                            dossier = DOSSIER2;
                        else
                            dossier = DOSSIER3;
                    else
                        dossier = DOSSIER2;
                } else if(preferences.directoryInPlay().get().equals(DOSSIER2)){
                    if(!preferences.directoryToPlay().get().equals(""))
                        if(!preferences.directoryToPlay().get().equals(DOSSIER1))
                            dossier = DOSSIER1;
                        else
                            dossier = DOSSIER3;
                    else
                        dossier = DOSSIER1;
                } else if(preferences.directoryInPlay().get().equals(DOSSIER3)){
                    if(!preferences.directoryToPlay().get().equals(""))
                        if(!preferences.directoryToPlay().get().equals(DOSSIER1))
                            dossier = DOSSIER1;
                        else
                            dossier = DOSSIER2;
                    else
                        dossier = DOSSIER1;
                } else { //premier lancement
                    if(!preferences.directoryToPlay().get().equals(""))
                        if(preferences.directoryToPlay().get().equals(DOSSIER1))
                            dossier = DOSSIER2;
                        else
                            dossier = DOSSIER1;
                    else
                        dossier = DOSSIER1;
                }
                Log.d(TAG, "downloadDirectory " + dossier);
                if(!dossier.equals("")) {
                    // The first enabled flag wins, in the order FTP, SMB, SD; when none is
                    // enabled, ds stays null, nothing is downloaded, and the run still ends with
                    // BROADCAST_DONE.
                    DownloadSource ds = null;
                    if (preferences.useFtp().get())
                        ds = new DownloadFtp(this, preferences.ftpHost().get(), Integer.parseInt(preferences.ftpPort().get()), preferences.ftpPath().get(), preferences.ftpUsername().get(), preferences.ftpPassword().get());
                    else if (preferences.useSmb().get())
                        ds = new DownloadSmb(this, preferences.smbHost().get(), preferences.smbPath().get(), preferences.smbUsername().get(), preferences.smbPassword().get());
                    else if (preferences.useSd().get())
                        ds = new DownloadSd(this, preferences.sdPath().get());
                    if (ds != null && dossier != null) {
                        long date = 0;
                        // The saved date is reused only when the script path is unchanged.
                        // Otherwise 0 is passed, so any real modification time is newer and
                        // everything is fetched again.
                        if (preferences.lastScriptPath().get().equals(ds.getScriptPath()))
                            date = preferences.lastModifiedDateFile().get();
                        // False means either a failure or nothing newer than date. In both cases
                        // the target folder is deleted, and that folder is never the one in play
                        // or the one waiting.
                        if (ds.downloadScript(date, dossier)) {
                            //dossier string contain dossier in which script is, use the dossier for playing
                            String olddir = preferences.directoryToPlay().get();
                            preferences.edit().lastScriptPath().put(ds.getScriptPath())
                                    .lastModifiedDateFile().put(ds.getLastModifiledDateFile())
                                    .directoryToPlay().put(dossier).apply();
                            if (!olddir.equals(""))
                                SettingsActivity.deleteDir(this, olddir);
                            sendBroadcast(new Intent(BROADCAST_NEW_TO_PLAY));
                        } else {
                            // download failed, clean dossier
                            if(!dossier.equals(""))
                                SettingsActivity.deleteDir(this, dossier);
                        }
                    }
                }
            }catch(Exception e){
                // Any failure, including a bad FTP port number, lands here and removes the partly
                // filled target folder.
                Log.e(TAG, e.getMessage(), e);
                // download failed, clean dossier
                if(!dossier.equals(""))
                    SettingsActivity.deleteDir(this, dossier);
            } finally {
				// Cleared even after an exception so the next alarm can run.
				_running = false;
			}
			// Sent after every run that got past the guard, whether or not anything was
			// downloaded.
			sendBroadcast(new Intent(BROADCAST_DONE));
		}
	}
}
