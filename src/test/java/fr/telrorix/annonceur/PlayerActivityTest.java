package fr.telrorix.annonceur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import fr.telrorix.annonceur.main.MainActivity_;
import fr.telrorix.annonceur.player.PlayerActivity_;
import fr.telrorix.annonceur.preferences.Preferences_;
import fr.telrorix.annonceur.service.DownloadService;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private Application app;
    private Preferences_ preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = new Preferences_(app);
    }

    /** Leaves a folder as the download service does and names it directoryToPlay. */
    private void downloaded(String dossier, String script) throws Exception {
        File dir = app.getDir(dossier, Context.MODE_PRIVATE);
        Servers.script(dir, 1000L);
        if (script != null) {
            Servers.write(new File(dir, "script.xml"), script, 1000L);
        }
        preferences.edit().directoryToPlay().put(dossier).apply();
    }

    /** The file name shown by the player, or null when nothing shows. */
    private static String showing(PlayerActivity_ player) {
        RelativeLayout layout = player.findViewById(R.id.layout);
        if (layout.getChildCount() == 0) {
            return null;
        }
        View view = layout.getChildAt(0);
        String path = view instanceof VideoView ? shadowOf((VideoView) view).getVideoPath()
                : shadowOf(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap()).getCreatedFromPath();
        return new File(path).getName();
    }

    private static void seconds(int n) {
        ShadowLooper.idleMainLooper(n, TimeUnit.SECONDS);
    }

    @Test
    public void playsTheScriptFullScreenAndLoops() throws Exception {
        downloaded("dossier1", Servers.SCRIPT.replace("</script>", "<fichier nom=\"v.mp4\" type=\"video\"/></script>"));
        ActivityController<PlayerActivity_> controller = Robolectric.buildActivity(PlayerActivity_.class).setup();
        PlayerActivity_ player = controller.get();
        assertEquals("dossier1", preferences.directoryInPlay().get());
        assertEquals("", preferences.directoryToPlay().get());
        assertTrue(player.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(hidden, player.findViewById(R.id.layout).getSystemUiVisibility() & hidden);

        assertEquals("a.png", showing(player));
        seconds(1);
        assertEquals("a.png", showing(player));
        seconds(1);
        assertEquals("b.png", showing(player));
        seconds(1);
        assertEquals("b.png", showing(player));
        seconds(1);
        assertEquals("v.mp4", showing(player));
        seconds(10);
        VideoView video = (VideoView) ((RelativeLayout) player.findViewById(R.id.layout)).getChildAt(0);
        assertEquals("v.mp4", showing(player));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("a.png", showing(player));

        // A pause does not freeze the image on screen.
        controller.pause().resume();
        seconds(2);
        assertEquals("b.png", showing(player));
    }

    @Test
    public void newToPlaySwitchesToTheNewFolder() throws Exception {
        downloaded("dossier1", null);
        PlayerActivity_ player = Robolectric.buildActivity(PlayerActivity_.class).setup().get();
        downloaded("dossier2", Servers.SCRIPT.replace("a.png", "b.png"));
        app.sendBroadcast(new Intent(DownloadService.BROADCAST_NEW_TO_PLAY));
        ShadowLooper.idleMainLooper();
        assertEquals("dossier2", preferences.directoryInPlay().get());
        assertEquals("b.png", showing(player));
        assertFalse(new File(app.getDataDir(), "app_dossier1").exists());
    }

    @Test
    public void waitsUntilSomethingIsThere() throws Exception {
        PlayerActivity_ player = Robolectric.buildActivity(PlayerActivity_.class).setup().get();
        seconds(3);
        assertEquals(null, showing(player));
        downloaded("dossier1", null);
        seconds(1);
        assertEquals("a.png", showing(player));
    }

    @Test
    public void withoutLicenceLeavesAfterFivePasses() throws Exception {
        downloaded("dossier1", "<script><fichier nom=\"a.png\" type=\"image\"/></script>");
        PlayerActivity_ player = Robolectric.buildActivity(PlayerActivity_.class).setup().get();
        seconds(4);
        assertFalse(player.isFinishing());
        seconds(2);
        assertTrue(player.isFinishing());
        assertEquals(MainActivity_.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backGoesUpToTheMainScreen() throws Exception {
        PlayerActivity_ player = Robolectric.buildActivity(PlayerActivity_.class).setup().get();
        player.onBackPressed();
        assertTrue(player.isFinishing());
        assertEquals(MainActivity_.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

        // The player that was left no longer polls, so it takes nothing over.
        downloaded("dossier1", null);
        seconds(2);
        assertEquals("dossier1", preferences.directoryToPlay().get());
    }
}
