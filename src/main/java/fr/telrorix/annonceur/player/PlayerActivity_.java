package fr.telrorix.annonceur.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import fr.telrorix.annonceur.R;
import fr.telrorix.annonceur.preferences.Preferences_;
import fr.telrorix.annonceur.utilities.Licence_;

public final class PlayerActivity_
    extends PlayerActivity
{

    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);
    }

    /**
     * @NoTitle and @Fullscreen must be applied before the content view is set.
     */
    private void init_(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        preferences = new Preferences_(this);
        licence = Licence_.getInstance_(this);
        afterInject();
    }

    /**
     * Binds the @ViewById fields, then calls the @AfterViews method.
     */
    private void afterSetContentView_() {
        layout = ((RelativeLayout) findViewById(R.id.layout));
        ((Licence_) licence).afterSetContentView_();
        afterView();
    }

    @Override
    public void setContentView(int layoutResID) {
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

    public static PlayerActivity_.IntentBuilder_ intent(Context context) {
        return new PlayerActivity_.IntentBuilder_(context);
    }

    @Override
    public void onResume() {
        if (Log.isLoggable("PlayerActivity", Log.INFO)) {
            long start = System.currentTimeMillis();
            Log.i("PlayerActivity", "Entering [protected void onResume() ]");
            try {
                super.onResume();
            } finally {
                long duration = (System.currentTimeMillis() - start);
                Log.i("PlayerActivity", ("Exiting [protected void onResume() ], duration in ms: " + duration));
            }
        } else {
            super.onResume();
        }
    }

    /**
     * @UiThread(delay = 1000): posted on the UI thread's handler.
     */
    @Override
    public void waitForPlay() {
        handler_.postDelayed(new Runnable() {


            @Override
            public void run() {
                try {
                    PlayerActivity_.super.waitForPlay();
                } catch (RuntimeException e) {
                    Log.e("PlayerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        , 1000L);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, PlayerActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public PlayerActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
