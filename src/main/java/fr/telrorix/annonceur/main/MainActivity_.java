package fr.telrorix.annonceur.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fr.telrorix.annonceur.R;
import fr.telrorix.annonceur.preferences.Preferences_;
import fr.telrorix.annonceur.utilities.Licence_;

public final class MainActivity_
    extends MainActivity
{

    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
    }

    private void init_(Bundle savedInstanceState) {
        preferences = new Preferences_(this);
        licence = Licence_.getInstance_(this);
    }

    /**
     * Binds the @ViewById fields and the @Click listener once the layout is set.
     */
    private void afterSetContentView_() {
        playDemo = ((Button) findViewById(R.id.playDemo));
        textViewProblem = ((TextView) findViewById(R.id.textViewProblem));
        {
            View view = findViewById(R.id.playDemo);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainActivity_.this.playDemo();
                    }

                }
                );
            }
        }
        ((Licence_) licence).afterSetContentView_();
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

    public static MainActivity_.IntentBuilder_ intent(Context context) {
        return new MainActivity_.IntentBuilder_(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.menu_settings) {
            menuSettings(item);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        if (Log.isLoggable("MainActivity", Log.INFO)) {
            long start = System.currentTimeMillis();
            Log.i("MainActivity", "Entering [protected void onResume() ]");
            try {
                super.onResume();
            } finally {
                long duration = (System.currentTimeMillis() - start);
                Log.i("MainActivity", ("Exiting [protected void onResume() ], duration in ms: " + duration));
            }
        } else {
            super.onResume();
        }
    }

    @Override
    public void playDemo() {
        if (Log.isLoggable("MainActivity", Log.INFO)) {
            long start = System.currentTimeMillis();
            Log.i("MainActivity", "Entering [void playDemo() ]");
            try {
                super.playDemo();
            } finally {
                long duration = (System.currentTimeMillis() - start);
                Log.i("MainActivity", ("Exiting [void playDemo() ], duration in ms: " + duration));
            }
        } else {
            super.playDemo();
        }
    }

    /**
     * @UiThread(delay = 1000): posted on the UI thread's handler.
     */
    @Override
    public void openSettings() {
        handler_.postDelayed(new Runnable() {


            @Override
            public void run() {
                try {
                    MainActivity_.super.openSettings();
                } catch (RuntimeException e) {
                    Log.e("MainActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        , 1000L);
    }

    /**
     * @UiThread(delay = 5000): posted on the UI thread's handler.
     */
    @Override
    public void startPlayer() {
        handler_.postDelayed(new Runnable() {


            @Override
            public void run() {
                try {
                    MainActivity_.super.startPlayer();
                } catch (RuntimeException e) {
                    Log.e("MainActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        , 5000L);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, MainActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public MainActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
