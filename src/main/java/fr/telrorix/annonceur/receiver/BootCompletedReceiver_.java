/*
 * Subclass that injects preferences and licence from the broadcast's context before handing
 * onReceive to the parent. When INFO logging is enabled for the tag, it also logs entry and exit
 * together with the elapsed milliseconds.
 */
package fr.telrorix.annonceur.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fr.telrorix.annonceur.preferences.Preferences_;
import fr.telrorix.annonceur.utilities.Licence_;

public final class BootCompletedReceiver_
    extends BootCompletedReceiver
{

    private Context context_;

    /**
     * Must run after context_ is assigned, because both beans are built from it.
     */
    private void init_() {
        preferences = new Preferences_(context_);
        licence = Licence_.getInstance_(context_);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked on every broadcast; the finally block still logs the exit line and duration when
        // the parent throws.
        if (Log.isLoggable("BootCompletedReceiver", Log.INFO)) {
            long start = System.currentTimeMillis();
            Log.i("BootCompletedReceiver", "Entering [public void onReceive(android.content.Context, android.content.Intent) ]");
            try {
                context_ = context;
                init_();
                super.onReceive(context, intent);
            } finally {
                long duration = (System.currentTimeMillis() - start);
                Log.i("BootCompletedReceiver", ("Exiting [public void onReceive(android.content.Context, android.content.Intent) ], duration in ms: " + duration));
            }
        } else {
            context_ = context;
            init_();
            super.onReceive(context, intent);
        }
    }

}
