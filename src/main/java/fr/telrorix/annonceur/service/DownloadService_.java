/*
 * Subclass that the service intent actually targets. It wraps onBind, onStartCommand and process
 * with entry, exit and duration logging under the "DownloadService" tag when INFO is loggable for
 * that tag, and otherwise calls the parent directly. process is handed to BackgroundExecutor, so
 * onStartCommand returns before the download runs. IntentBuilder_ builds the explicit intent that
 * setAlarmManager schedules and that start() launches.
 */
package fr.telrorix.annonceur.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class DownloadService_
    extends DownloadService
{


    private void init_() {
    }

    @Override
    public void onCreate() {
        // The hook does nothing here and runs before the parent's onCreate.
        init_();
        super.onCreate();
    }

    public static DownloadService_.IntentBuilder_ intent(Context context) {
        return new DownloadService_.IntentBuilder_(context);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        IBinder result;
        // The timing path and the direct path call the same parent method; only the logging
        // differs.
        if (Log.isLoggable("DownloadService", Log.INFO)) {
            long timeStart_ = System.currentTimeMillis();
            Log.i("DownloadService", "Entering [public android.os.IBinder onBind(android.content.Intent) ]");
            try {
                result = super.onBind(arg0);
            } finally {
                long timeEnd_ = System.currentTimeMillis();
                long timeInMs_ = (timeEnd_-timeStart_);
                Log.i("DownloadService", ("Exiting [public android.os.IBinder onBind(android.content.Intent) ], duration in ms: "+ timeInMs_));
            }
        } else {
            result = super.onBind(arg0);
        }
        return result;
    }

    @Override
    public void process() {
        // The parent's process runs on an executor thread, not the main thread, so network and
        // file work stay off the UI thread.
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                try {
                    if (Log.isLoggable("DownloadService", Log.INFO)) {
                        long timeStart_ = System.currentTimeMillis();
                        Log.i("DownloadService", "Entering [protected void process() ]");
                        try {
                            DownloadService_.super.process();
                        } finally {
                            long timeEnd_ = System.currentTimeMillis();
                            long timeInMs_ = (timeEnd_-timeStart_);
                            Log.i("DownloadService", ("Exiting [protected void process() ], duration in ms: "+ timeInMs_));
                        }
                    } else {
                        DownloadService_.super.process();
                    }
                } catch (RuntimeException _t) {
                    Log.e("DownloadService_", "A runtime exception was thrown while executing code in a runnable", _t);
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;
        if (Log.isLoggable("DownloadService", Log.INFO)) {
            long timeStart_ = System.currentTimeMillis();
            Log.i("DownloadService", "Entering [public int onStartCommand(android.content.Intent, int, int) ]");
            try {
                result = super.onStartCommand(intent, flags, startId);
            } finally {
                long timeEnd_ = System.currentTimeMillis();
                long timeInMs_ = (timeEnd_-timeStart_);
                Log.i("DownloadService", ("Exiting [public int onStartCommand(android.content.Intent, int, int) ], duration in ms: "+ timeInMs_));
            }
        } else {
            result = super.onStartCommand(intent, flags, startId);
        }
        return result;
    }

    /**
     * Holds one Intent aimed at DownloadService_. get returns that same instance, so flags()
     * changes the intent that callers get or start.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, DownloadService_.class);
        }

        public Intent get() {
            return intent_;
        }

        public DownloadService_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Starts the service through the context given at construction, with whatever flags were
         * set.
         */
        public void start() {
            context_.startService(intent_);
        }

    }

}
