/*
 * Subclass of SettingsActivity that assigns the injected fields before the parent's onCreate runs
 * and runs each bean's after-content hook whenever a content view is set. It moves smbTest,
 * ftpTest and sdTest onto BackgroundExecutor threads so callers return at once. It posts the
 * matching *TestResult callbacks through a Handler, so they run on the thread that built the
 * activity. Runtime exceptions thrown inside those runnables are logged instead of escaping. The
 * nested builder wraps an explicit Intent for launching this class.
 */
package fr.telrorix.annonceur.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.googlecode.androidannotations.api.BackgroundExecutor;

import fr.telrorix.annonceur.utilities.DeviceUuidFactory_;
import fr.telrorix.annonceur.utilities.Licence_;
import fr.telrorix.annonceur.utilities.UpdateApk_;

import java.util.List;

public final class SettingsActivity_
    extends SettingsActivity
{

    /**
     * Bound to the looper of the thread that constructs the instance, and every result callback is
     * posted here, so the parent's result code runs on that thread and not on the background
     * thread that produced the list.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so preferences, updateApk, deviceUuidFactory and licence are
        // already assigned when the parent's onCreate body executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        // Preferences_ is a new object for each activity, while the other three come from
        // getInstance_ factories; the casts in afterSetContentView_ rely on those factories
        // returning the underscore subclasses.
        preferences = new Preferences_(this);
        updateApk = UpdateApk_.getInstance_(this);
        deviceUuidFactory = DeviceUuidFactory_.getInstance_(this);
        licence = Licence_.getInstance_(this);
    }

    private void afterSetContentView_() {
        ((UpdateApk_) updateApk).afterSetContentView_();
        ((DeviceUuidFactory_) deviceUuidFactory).afterSetContentView_();
        ((Licence_) licence).afterSetContentView_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The parent call comes first so the content view exists before the beans'
        // afterSetContentView_ hooks run; all three overloads keep this order.
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    /**
     * Typical use is SettingsActivity_.intent(ctx).start(), optionally with flags(...) before
     * start.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    public void smbTestResult(final List<String> res) {
        // The list reference is captured and handed over unchanged when the runnable runs later,
        // so the caller should not modify it afterwards.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    SettingsActivity_.super.smbTestResult(res);
                } catch (RuntimeException e) {
                    Log.e("SettingsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void ftpTestResult(final List<String> res) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    SettingsActivity_.super.ftpTestResult(res);
                } catch (RuntimeException e) {
                    Log.e("SettingsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void sdTestResult(final List<String> res) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    SettingsActivity_.super.sdTestResult(res);
                } catch (RuntimeException e) {
                    Log.e("SettingsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void smbTest() {
        {
            // The parent's smbTest body runs on a BackgroundExecutor thread and this method
            // returns before it finishes; its outcome is expected to come back through
            // smbTestResult.
            Runnable runnable = new Runnable() {


                @Override
                public void run() {
                    try {
                        SettingsActivity_.super.smbTest();
                    } catch (RuntimeException e) {
                        Log.e("SettingsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                    }
                }
            }
            ;
            BackgroundExecutor.execute(runnable);
        }
    }

    @Override
    public void ftpTest() {
        {
            Runnable runnable = new Runnable() {


                @Override
                public void run() {
                    try {
                        SettingsActivity_.super.ftpTest();
                    } catch (RuntimeException e) {
                        Log.e("SettingsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                    }
                }
            }
            ;
            BackgroundExecutor.execute(runnable);
        }
    }

    @Override
    public void sdTest() {
        {
            Runnable runnable = new Runnable() {


                @Override
                public void run() {
                    try {
                        SettingsActivity_.super.sdTest();
                    } catch (RuntimeException e) {
                        Log.e("SettingsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                    }
                }
            }
            ;
            BackgroundExecutor.execute(runnable);
        }
    }

    /**
     * Fluent wrapper around an explicit Intent for this activity; get() exposes that same Intent
     * so the caller can add extras before starting it.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, SettingsActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces any flags already on the intent instead of adding to them, so a second
         * call discards the first value.
         */
        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * When the context is not an Activity it falls back to a plain startActivity, so no result
         * will ever be returned for requestCode.
         */
        public void startForResult(int requestCode) {
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

    }

}
