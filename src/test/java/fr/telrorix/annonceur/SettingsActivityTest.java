/*
 * Drives the settings screen under Robolectric. Tests call preference listeners directly, as a
 * dialog or a click would, then read results from summaries, from the stored preferences and from
 * the latest dialog. The FTP, SMB and SD source checks run against real servers and folders set up
 * with Servers. In those checks, await idles the main looper until the progress dialog is replaced
 * by the result alert. The preferences object made in setUp reads and writes the store the
 * activity uses. Tests therefore write values before opening the activity and read them back after
 * a change.
 */
package fr.telrorix.annonceur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import fr.telrorix.annonceur.main.MainActivity_;
import fr.telrorix.annonceur.preferences.Preferences_;
import fr.telrorix.annonceur.preferences.SettingsActivity_;
import fr.telrorix.annonceur.utilities.DeviceUuidFactory_;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private Preferences_ preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = new Preferences_(app);
    }

    /**
     * setup takes the activity through create, start and resume, so its preferences and listeners
     * exist when this returns.
     */
    private static SettingsActivity_ open() {
        return Robolectric.buildActivity(SettingsActivity_.class).setup().get();
    }

    private static String summary(Preference preference) {
        CharSequence summary = preference.getSummary();
        // Gives null when the preference has no summary, as for the FTP password.
        return summary == null ? null : summary.toString();
    }

    /** As a preference dialog does: the listener first, then the value is kept when allowed. */
    private static void change(Preference preference, String value) {
        // When the change listener answers false, the stored text stays as it was;
        // wrongLicenceKeyIsRefused relies on this. The cast assumes an EditTextPreference.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            ((EditTextPreference) preference).setText(value);
        }
    }

    /** Clicks a test button and gives the alert's message once the test has run. */
    private static String sourceTest(SettingsActivity_ activity, String key) throws Exception {
        Preference button = activity.findPreference(key);
        button.getOnPreferenceClickListener().onPreferenceClick(button);
        // The click shows a progress dialog at once, and it stays the latest dialog until the
        // result alert appears. Waiting for the latest dialog to change therefore waits for the
        // check to end.
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Servers.await(() -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        // The result is read as an AlertDialog message, which holds the ok or failed text plus any
        // detail lines.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void onePaneShowsEverySectionWithItsValues() {
        // Values are stored before opening so the summaries show them; ftpPort is left unset, and
        // its summary still reads 21.
        preferences.edit().syncFrequency().put("15").ftpHost().put("ftp.local").ftpPassword().put("pw")
                .sdPath().put("annonces").apply();
        SettingsActivity_ activity = open();
        assertFalse(activity.onIsMultiPane());
        // The tablet id summary is the device UUID from the same factory the activity uses.
        assertEquals(DeviceUuidFactory_.getInstance_(app).getDeviceUuid().toString(),
                summary(activity.findPreference("licenceTabletteId")));
        assertEquals("15 minutes", summary(activity.findPreference("syncFrequency")));
        assertEquals("1.0", summary(activity.findPreference("version")));
        assertEquals("ftp.local", summary(activity.findPreference("ftpHost")));
        assertEquals("21", summary(activity.findPreference("ftpPort")));
        assertNull(summary(activity.findPreference("ftpPassword")));
        assertEquals("annonces", summary(activity.findPreference("sdPath")));
        // These keys are only checked to exist in the single-pane screen.
        for (String key : new String[] {"licenceCle", "clear", "useFtp", "ftpTest", "smbHost", "smbTest", "useSd", "sdTest"}) {
            assertNotNull(key, activity.findPreference(key));
        }

        // Going through the listener updates both the stored value and the summary.
        change(activity.findPreference("sdPath"), "cartes");
        assertEquals("cartes", preferences.sdPath().get());
        assertEquals("cartes", summary(activity.findPreference("sdPath")));
        ((SwitchPreference) activity.findPreference("useSd")).setChecked(true);
        assertTrue(preferences.useSd().get());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletHeadersOpenTheFiveSections() {
        // smbHost is stored first so the Smb section can be checked for its summary.
        preferences.edit().smbHost().put("nas").apply();
        SettingsActivity_ activity = open();
        assertTrue(activity.onIsMultiPane());
        String[][] sections = {{"Licence", "licenceTabletteId"}, {"General", "syncFrequency"}, {"Ftp", "ftpPort"},
                {"Smb", "smbHost"}, {"Sd", "sdTest"}};
        for (String[] section : sections) {
            // Fragment names are built from the superclass of the generated activity, e.g. Licence
            // gives that class name followed by $LicencePreferenceFragment.
            activity.switchToHeader(SettingsActivity_.class.getSuperclass().getName() + "$" + section[0]
                    + "PreferenceFragment", null);
            // Idling commits the fragment switch, so the new section is the first entry in
            // getFragments.
            ShadowLooper.idleMainLooper();
            PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
            assertNotNull(section[1], fragment.findPreference(section[1]));
            if (section[0].equals("Smb")) {
                assertEquals("nas", summary(fragment.findPreference("smbHost")));
            }
        }
    }

    @Test
    public void wrongLicenceKeyIsRefused() {
        SettingsActivity_ activity = open();
        // A ten-letter key is refused by the listener, so the stored key stays empty and an alert
        // shows the licence error.
        change(activity.findPreference("licenceCle"), "abcdefghij");
        assertEquals("", preferences.licenceCle().get());
        assertEquals(activity.getString(R.string.licence_error),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void tabletIdClickCopiesItAndOpensTheVendorPage() {
        SettingsActivity_ activity = open();
        Preference id = activity.findPreference("licenceTabletteId");
        // One click copies the UUID to the clipboard and starts a view intent whose URL ends with
        // that UUID.
        id.getOnPreferenceClickListener().onPreferenceClick(id);
        String uuid = summary(id);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uuid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://vendor.example/Tablette/Search/" + uuid, browser.getDataString());
    }

    @Test
    public void ftpTestAgainstAServer() throws Exception {
        // The FTP root lives in the app's cache dir, with the script under annonces to match
        // ftpPath.
        File root = new File(app.getCacheDir(), "ftp");
        Servers.script(new File(root, "annonces"), 1000L);
        int port = Servers.freePort();
        FtpServer server = Servers.ftp(root, port);
        try {
            preferences.edit().ftpHost().put("127.0.0.1").ftpPort().put("" + port).ftpPath().put("annonces")
                    .ftpUsername().put(Servers.USER).ftpPassword().put(Servers.PASSWORD).apply();
            SettingsActivity_ activity = open();
            // Each call clicks again and reads a new alert. The steps that follow break the source
            // one at a time: a missing b.png, a wrong folder, an empty port, then a wrong
            // password.
            assertEquals(activity.getString(R.string.source_test_ok), sourceTest(activity, "ftpTest"));
            new File(root, "annonces/b.png").delete();
            assertEquals(activity.getString(R.string.source_test_failed) + "\nPas de fichier b.png",
                    sourceTest(activity, "ftpTest"));
            preferences.edit().ftpPath().put("ailleurs").apply();
            assertEquals(activity.getString(R.string.source_test_failed) + "\nRépértoire inacessible ailleurs",
                    sourceTest(activity, "ftpTest"));
            // An empty port only has to produce a failure; its detail text is not checked.
            preferences.edit().ftpPort().put("").apply();
            assertTrue(sourceTest(activity, "ftpTest").startsWith(activity.getString(R.string.source_test_failed)));
            // The port is restored first, so the wrong password is the only fault and gives the
            // connection error.
            preferences.edit().ftpPort().put("" + port).apply();
            preferences.edit().ftpPassword().put("wrong").apply();
            assertEquals(activity.getString(R.string.source_test_failed) + "\nEchec connexion",
                    sourceTest(activity, "ftpTest"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void smbTestAgainstSamba() throws Exception {
        // The share sits under target and is made absolute because its path is written into
        // smb.conf.
        File share = new File("target/share-settings").getAbsoluteFile();
        Servers.script(new File(share, "annonces"), 1000L);
        int port = Servers.freePort();
        Process smbd = Servers.smb(share, port);
        try {
            // The host carries the port after a colon, and the path starts with the share name.
            preferences.edit().smbHost().put("127.0.0.1:" + port).smbPath().put("share/annonces")
                    .smbUsername().put(Servers.USER).smbPassword().put(Servers.PASSWORD).apply();
            SettingsActivity_ activity = open();
            assertEquals(activity.getString(R.string.source_test_ok), sourceTest(activity, "smbTest"));
            preferences.edit().smbPath().put("share/ailleurs").apply();
            // The failure detail is the full smb URL built from host and path.
            assertEquals(activity.getString(R.string.source_test_failed)
                    + "\nRépértoire inacessible smb://127.0.0.1:" + port + "/share/ailleurs", sourceTest(activity, "smbTest"));
        } finally {
            smbd.destroy();
        }
    }

    @Test
    public void sdTestFindsTheScriptOrSaysWhatIsMissing() throws Exception {
        // The SD source is a folder under external storage, named by sdPath.
        File source = new File(Environment.getExternalStorageDirectory(), "annonces");
        Servers.script(source, 1000L);
        preferences.edit().sdPath().put("annonces").apply();
        SettingsActivity_ activity = open();
        assertEquals(activity.getString(R.string.source_test_ok), sourceTest(activity, "sdTest"));
        new File(source, "a.png").delete();
        // With a.png gone, the check still goes on and reports two detail lines, one naming a.png
        // and one about the script.
        assertEquals(activity.getString(R.string.source_test_failed) + "\nPas de fichier a.png\nScript introuvable",
                sourceTest(activity, "sdTest"));
    }

    @Test
    public void clearPutsEverySettingBackAndDropsTheFolders() throws Exception {
        // getDir creates app_dossier2 in the data dir, and directoryInPlay names it so clear can
        // delete it.
        Servers.script(app.getDir("dossier2", Context.MODE_PRIVATE), 1000L);
        preferences.edit().syncFrequency().put("30").useFtp().put(true).ftpHost().put("h").ftpPort().put("2121")
                .useSmb().put(true).smbPassword().put("p").useSd().put(true).sdPath().put("s")
                .directoryInPlay().put("dossier2").lastModifiedDateFile().put(5L).lastScriptPath().put("sd://s").apply();
        // The controller is kept because clear replaces the activity, and controller.get then
        // returns the new one.
        ActivityController<SettingsActivity_> controller = Robolectric.buildActivity(SettingsActivity_.class).setup();
        SettingsActivity_ activity = controller.get();
        Preference clear = activity.findPreference("clear");
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        // Idling runs the work that clear posted to the main looper.
        ShadowLooper.idleMainLooper();

        // After clear, sync frequency is 5, every source is off, the string settings are empty,
        // ftpPort is 21 and the date is 0.
        assertEquals("5", preferences.syncFrequency().get());
        assertFalse(preferences.useFtp().get() || preferences.useSmb().get() || preferences.useSd().get());
        assertEquals("", preferences.ftpHost().get() + preferences.smbPassword().get() + preferences.sdPath().get()
                + preferences.directoryInPlay().get() + preferences.lastScriptPath().get());
        assertEquals("21", preferences.ftpPort().get());
        assertEquals(0L, preferences.lastModifiedDateFile().get());
        assertFalse(new File(app.getDataDir(), "app_dossier2").exists());
        assertTrue(controller.get() != activity);
        // The new instance shows the default port in its summary.
        assertEquals("21", summary(controller.get().findPreference("ftpPort")));
    }

    @Test
    public void upGoesToTheMainScreen() {
        SettingsActivity_ activity = open();
        // The home item is handled and starts MainActivity_.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
