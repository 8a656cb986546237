package fr.telrorix.annonceur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import fr.telrorix.annonceur.main.MainActivity_;
import fr.telrorix.annonceur.player.PlayerActivity_;
import fr.telrorix.annonceur.preferences.Preferences_;
import fr.telrorix.annonceur.preferences.SettingsActivity_;
import fr.telrorix.annonceur.receiver.BootCompletedReceiver_;
import fr.telrorix.annonceur.service.DownloadService_;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private Preferences_ preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = new Preferences_(app);
    }

    private static String problem(MainActivity_ activity) {
        TextView text = activity.findViewById(R.id.textViewProblem);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static String next(MainActivity_ activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void noSourceShowsNoActiveHostThenOpensSettings() {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertEquals(activity.getString(R.string.no_active_host), problem(activity));
        assertEquals("5", preferences.syncFrequency().get());
        assertNull(next(activity));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(SettingsActivity_.class.getName(), next(activity));
    }

    @Test
    public void emptyKeyShowsNoLicenceAndTheDemoButton() {
        preferences.edit().useSmb().put(true).apply();
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertEquals(activity.getString(R.string.no_licence), problem(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playDemo).getVisibility());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(next(activity));
    }

    @Test
    public void wrongKeyShowsLicenceErrorThenOpensSettings() {
        preferences.edit().useFtp().put(true).licenceCle().put("abcdefghij").apply();
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertEquals(activity.getString(R.string.licence_error), problem(activity));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(SettingsActivity_.class.getName(), next(activity));
    }

    @Test
    public void leavingBeforeTheDelayOpensNothing() {
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
        controller.pause();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(next(controller.get()));
    }

    @Test
    public void menuOpensSettings() {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
        assertEquals(SettingsActivity_.class.getName(), next(activity));
    }

    @Test
    public void demoDownloadsThenOpensThePlayer() throws Exception {
        Servers.script(new File(Environment.getExternalStorageDirectory(), "demo"), 1000L);
        preferences.edit().useSd().put(true).sdPath().put("demo").apply();
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();

        activity.findViewById(R.id.playDemo).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService_.class.getName(), service.getComponent().getClassName());

        Robolectric.buildService(DownloadService_.class, service).create().startCommand(0, 1);
        Servers.await(() -> !dialog.isShowing());
        assertEquals("dossier1", preferences.directoryToPlay().get());
        assertEquals(PlayerActivity_.class.getName(), next(activity));
    }

    @Test
    public void bootWithoutKeyStartsNothing() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        boolean registered = false;
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(boot)) {
            registered |= receiver instanceof BootCompletedReceiver_;
        }
        assertTrue(registered);
        preferences.edit().useSd().put(true).licenceCle().put("abcdefghij").apply();
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
