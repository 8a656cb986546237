package fr.telrorix.annonceur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import fr.telrorix.annonceur.preferences.Preferences_;
import fr.telrorix.annonceur.service.DownloadFtp;
import fr.telrorix.annonceur.service.DownloadService;
import fr.telrorix.annonceur.service.DownloadService_;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private static final String NEW = DownloadService.BROADCAST_NEW_TO_PLAY;
    private static final String DONE = DownloadService.BROADCAST_DONE;
    private static final long T = 1700000000000L;

    private static File share = new File("target/share").getAbsoluteFile();
    private static int smbPort;
    private static Process smbd;

    private Application app;
    private Preferences_ preferences;

    @BeforeClass
    public static void startSmb() throws Exception {
        Servers.script(new File(share, "annonces"), T);
        smbPort = Servers.freePort();
        smbd = Servers.smb(share, smbPort);
    }

    @AfterClass
    public static void stopSmb() {
        smbd.destroy();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = new Preferences_(app);
    }

    /** Starts DownloadService_ as Android does; returns the broadcasts its run sent. */
    private List<String> download() throws Exception {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        final int before = sent.size();
        Robolectric.buildService(DownloadService_.class).create().startCommand(0, 1);
        Servers.await(() -> sent.size() > before && sent.get(sent.size() - 1).getAction().equals(DONE));
        List<String> actions = new ArrayList<>();
        for (Intent intent : sent.subList(before, sent.size())) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private void assertDownloaded(String dossier) {
        assertEquals(dossier, preferences.directoryToPlay().get());
        for (String name : new String[] {"script.xml", "a.png", "b.png"}) {
            assertTrue(name, new File(app.getDir(dossier, Context.MODE_PRIVATE), name).isFile());
        }
    }

    private File sdSource() {
        preferences.edit().useSd().put(true).sdPath().put("annonces").apply();
        return new File(Environment.getExternalStorageDirectory(), "annonces");
    }

    @Test
    public void ftpSourceComesFirst() throws Exception {
        File root = new File(app.getCacheDir(), "ftp");
        Servers.script(new File(root, "annonces"), T);
        int port = Servers.freePort();
        FtpServer server = Servers.ftp(root, port);
        try {
            Servers.script(sdSource(), T);
            preferences.edit().useFtp().put(true).ftpHost().put("127.0.0.1").ftpPort().put("" + port)
                    .ftpPath().put("annonces").ftpUsername().put(Servers.USER).ftpPassword().put(Servers.PASSWORD)
                    .useSmb().put(true).smbHost().put("127.0.0.1:" + smbPort).smbPath().put("share/annonces").apply();

            assertEquals(List.of(NEW, DONE), download());
            assertDownloaded("dossier1");
            assertEquals("ftp://nobody:secret@127.0.0.1:" + port + "/annonces", preferences.lastScriptPath().get());
            assertTrue(preferences.lastModifiedDateFile().get() > 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void ftpRefusedFileFailsAndEveryCallDisconnects() throws Exception {
        File root = new File(app.getCacheDir(), "ftp");
        Servers.script(new File(root, "annonces"), T);
        File b = new File(root, "annonces/b.png");
        b.delete();
        Servers.write(new File(b, "x"), "x", T); // listed, but the server refuses to send a folder
        int port = Servers.freePort();
        final FtpServer server = Servers.ftp(root, port);
        try {
            preferences.edit().useFtp().put(true).ftpHost().put("127.0.0.1").ftpPort().put("" + port)
                    .ftpPath().put("annonces").ftpUsername().put(Servers.USER).ftpPassword().put(Servers.PASSWORD).apply();
            assertEquals(List.of(DONE), download());
            assertEquals("", preferences.directoryToPlay().get());

            assertTrue(new DownloadFtp(app, "127.0.0.1", port, "annonces", Servers.USER, Servers.PASSWORD)
                    .getFile("a.png", app.getCacheDir().getPath()));
            Servers.await(() -> ((DefaultFtpServer) server).getServerContext().getFtpStatistics()
                    .getCurrentConnectionNumber() == 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void smbSourceComesBeforeSd() throws Exception {
        Servers.script(sdSource(), T);
        preferences.edit().useSmb().put(true).smbHost().put("127.0.0.1:" + smbPort).smbPath().put("share/annonces")
                .smbUsername().put(Servers.USER).smbPassword().put(Servers.PASSWORD).apply();

        assertEquals(List.of(NEW, DONE), download());
        assertDownloaded("dossier1");
        assertEquals("smb://nobody:secret@127.0.0.1:" + smbPort + "/share/annonces", preferences.lastScriptPath().get());
        assertEquals(T, preferences.lastModifiedDateFile().get());
    }

    @Test
    public void sdSourceDownloadsOnlyWhatIsNewer() throws Exception {
        File source = sdSource();
        Servers.script(source, T);
        assertEquals(List.of(NEW, DONE), download());
        assertDownloaded("dossier1");
        assertEquals("sd://annonces", preferences.lastScriptPath().get());
        assertEquals(T, preferences.lastModifiedDateFile().get());

        // Nothing newer: nothing is taken and the settings stay.
        assertEquals(List.of(DONE), download());
        assertEquals("dossier1", preferences.directoryToPlay().get());

        // One newer file is enough; the waiting folder is never reused.
        new File(source, "b.png").setLastModified(T + 60000);
        assertEquals(List.of(NEW, DONE), download());
        assertDownloaded("dossier2");
        assertEquals(T + 60000, preferences.lastModifiedDateFile().get());
    }

    @Test
    public void scriptWithMissingFileIsNotTaken() throws Exception {
        File source = sdSource();
        Servers.script(source, T);
        new File(source, "b.png").delete();
        assertEquals(List.of(DONE), download());
        assertEquals("", preferences.directoryToPlay().get());
        assertEquals("", preferences.lastScriptPath().get());
    }

    @Test
    public void folderInPlayIsNeverChosen() throws Exception {
        Servers.script(sdSource(), T);
        preferences.edit().directoryInPlay().put("dossier1").apply();
        download();
        assertEquals("dossier2", preferences.directoryToPlay().get());

        preferences.edit().lastModifiedDateFile().put(0L).apply();
        download();
        assertEquals("dossier3", preferences.directoryToPlay().get());

        // Neither is the waiting folder.
        preferences.edit().lastModifiedDateFile().put(0L).apply();
        download();
        assertEquals("dossier2", preferences.directoryToPlay().get());

        preferences.edit().directoryInPlay().put("dossier3").directoryToPlay().put("").lastModifiedDateFile().put(0L).apply();
        download();
        assertEquals("dossier1", preferences.directoryToPlay().get());
    }

    @Test
    public void alarmRepeatsEverySyncFrequencyMinutes() {
        preferences.edit().syncFrequency().put("15").apply();
        DownloadService.setAlarmManager(app);
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(DownloadService_.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
