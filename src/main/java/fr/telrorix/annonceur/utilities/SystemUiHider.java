package fr.telrorix.annonceur.utilities;

import android.view.View;

/**
 * Hides the system bars over a full-screen view.
 */
public class SystemUiHider {

    private final View anchorView;

    public SystemUiHider(View anchorView) {
        this.anchorView = anchorView;
    }

    public void setup() {
        anchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
