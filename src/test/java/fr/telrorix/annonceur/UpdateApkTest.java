/*
 * Tests the update check behind the version preference. The site is a temporary folder served by
 * Servers.http, which the JVM reaches as its HTTP proxy; it can hold a version text file and an
 * apk. checkUpdate clicks the preference, waits for the progress dialog to close and reads the
 * started activity. A newer version should end in a view intent for the apk saved in external
 * storage's download folder. The last two tests enable the SD source so the apk can come from
 * external storage instead of the site.
 */
package fr.telrorix.annonceur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import fr.telrorix.annonceur.preferences.Preferences_;
import fr.telrorix.annonceur.preferences.SettingsActivity_;
import fr.telrorix.annonceur.utilities.UpdateApk_;

@RunWith(RobolectricTestRunner.class)
public class UpdateApkTest {

    @Rule
    public TemporaryFolder site = new TemporaryFolder();

    private HttpServer server;
    private SettingsActivity_ activity;
    private ProgressDialog dialog;
    private File apk;

    @Before
    public void setUp() throws Exception {
        server = Servers.http(site.getRoot());
        // The apk is expected to land in the download folder of external storage.
        apk = new File(Environment.getExternalStorageDirectory(), "download/Annonceur.apk");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clearing the proxy host sends later plain HTTP back to direct connections.
        System.clearProperty("http.proxyHost");
    }

    /** Clicks "version" in Settings, waits for the check to end and gives the install intent, if any. */
    private Intent checkUpdate() throws Exception {
        activity = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        Preference version = activity.findPreference("version");
        version.getOnPreferenceClickListener().onPreferenceClick(version);
        dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Waits until the progress dialog closes; getNextStartedActivity then gives null if
        // nothing was started.
        Servers.await(() -> !dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertInstalls(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(apk), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void newerVersionOnTheSiteIsDownloadedAndInstalled() throws Exception {
        // Version 2.0 is newer than the app's 1.0 and carries a trailing newline; the apk's three
        // bytes are expected to be copied unchanged.
        Servers.write(new File(site.getRoot(), "Annonceur.txt"), "2.0\n", 0);
        Servers.write(new File(site.getRoot(), "Annonceur.apk"), "apk", 0);
        assertInstalls(checkUpdate());
        assertEquals("apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        assertEquals(activity.getString(R.string.download_new_update, "2.0"),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        // The same version 1.0 starts nothing and writes no apk.
        Servers.write(new File(site.getRoot(), "Annonceur.txt"), "1.0", 0);
        assertNull(checkUpdate());
        assertFalse(apk.exists());
    }

    @Test
    public void failureShowsTheUpdateError() throws Exception {
        // The site lists a newer version but has no apk, so its fetch gets a 404; formatting the
        // error with an empty argument gives the prefix of the toast.
        Servers.write(new File(site.getRoot(), "Annonceur.txt"), "2.0", 0);
        assertNull(checkUpdate());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.update_error, "")));
    }

    @Test
    public void corruptApkFromTheSourceEndsTheCheckOnceWithoutInstalling() throws Exception {
        new Preferences_(RuntimeEnvironment.getApplication()).edit().useSd().put(true).apply();
        // A three-byte file that is not a real package sits at the root of external storage, the
        // SD source.
        Servers.write(new File(Environment.getExternalStorageDirectory(), "Annonceur.apk"), "apk", 0);
        activity = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        final int[] ends = {0};
        // Calls checkUpdate directly with a handler that counts end messages.
        UpdateApk_.getInstance_(activity).checkUpdate("http://vendor.example/Content/", "Annonceur",
                activity.getPackageName(), new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        ends[0]++;
                    }
                });
        Servers.await(() -> ends[0] > 0);
        // After the first end message, the extra wait and idle let any second one arrive, so the
        // count of 1 shows that only one was sent.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ends[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unreadableSiteTakesTheApkFromTheSource() throws Exception {
        new Preferences_(RuntimeEnvironment.getApplication()).edit().useSd().put(true).apply();
        File source = new File(Environment.getExternalStorageDirectory(), "Annonceur.apk");
        // aapt builds a real package from the app's manifest and resources with version name 2.0
        // and writes it as the SD source's apk.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S",
                "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk", "--replace-version",
                "--version-name", "2.0", "-F", source.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        // The site has no text file, so the version comes from the source apk, which is then
        // copied to the download location with the same length.
        assertInstalls(checkUpdate());
        assertEquals(source.length(), apk.length());
    }
}
