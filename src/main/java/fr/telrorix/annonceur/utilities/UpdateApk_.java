/*
 * Binds an UpdateApk to a Context and moves its work onto the right threads. The web check is
 * handed to BackgroundExecutor, while endCheck, updateAvaliable and displayToast are posted to a
 * Handler, so they run on the thread that built this object. Each wrapped call logs and swallows
 * any RuntimeException. rebind swaps in a new context and preferences store but keeps the same
 * handler.
 */
package fr.telrorix.annonceur.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.googlecode.androidannotations.api.BackgroundExecutor;

import fr.telrorix.annonceur.preferences.Preferences_;

public final class UpdateApk_
    extends UpdateApk
{


    private UpdateApk_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity _activity = ((Activity) context_);
        }
        // Both the preferences and the base class context come from the given context, so a rebind
        // changes where dialogs, toasts and installs go.
        UpdateApk_.this.preferences = new Preferences_(context_);
        UpdateApk_.this._context = context_;
    }

    public static UpdateApk_ getInstance_(Context context) {
        return new UpdateApk_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void endCheck() {
        // Posting lets the background check reach UI code, which would otherwise run on the worker
        // thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    UpdateApk_.super.endCheck();
                } catch (RuntimeException e) {
                    Log.e("UpdateApk_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void updateAvaliable(final String newVersionApp) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    UpdateApk_.super.updateAvaliable(newVersionApp);
                } catch (RuntimeException e) {
                    Log.e("UpdateApk_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void displayToast(final String message) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    UpdateApk_.super.displayToast(message);
                } catch (RuntimeException e) {
                    Log.e("UpdateApk_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void checkUpdateFromWebBackground() {
        // Returns at once; the base check, and the preferences fallback when the web fails, both
        // run on the executor's thread.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    UpdateApk_.super.checkUpdateFromWebBackground();
                } catch (RuntimeException e) {
                    Log.e("UpdateApk_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }


    /**
     * new Handler() binds to the Looper of the constructing thread, so getInstance_ must be called
     * on a thread with a Looper, normally the main thread.
     */
    private Handler handler_ = new Handler();
    private Context context_;

}
