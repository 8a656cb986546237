/*
 * Starts real loopback servers for the tests and provides shared file and waiting helpers. The FTP
 * server and the smbd process serve a directory to the fixed USER and PASSWORD. The HTTP server
 * also becomes the JVM's plain-HTTP proxy. A test usually picks a port with freePort, lays down a
 * script and its two images with script, and starts a server on that directory. It then drives the
 * app and polls with await until background work has posted its result to the main looper. The
 * caller owns each returned server or process and must stop or destroy it.
 */
package fr.telrorix.annonceur;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: real servers on loopback (FTP, Debian's samba, the update site over HTTP) and the
 * file and wait helpers the tests share.
 */
public final class Servers {

    /**
     * One credential pair is used both for the FTP user and for the smbd account, so tests can
     * store the same values in the app's settings.
     */
    public static final String USER = "nobody";
    public static final String PASSWORD = "secret";
    /**
     * The script names a.png and b.png, the second with nbFois=2, and script writes both files
     * beside it so a check of the source finds everything listed.
     */
    public static final String SCRIPT = "<script><fichier nom=\"a.png\" type=\"image\" duree=\"2\"/>"
            + "<fichier nom=\"b.png\" type=\"image\" duree=\"1\" nbFois=\"2\"/></script>";

    private Servers() {
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the system choose an unused port, and try-with-resources closes the
        // socket before the number is returned, leaving the port for the caller to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Writes a file (parents made) and gives it the modification time t. */
    public static File write(File file, String content, long t) throws IOException {
        // The file must have a parent path, or getParentFile gives null; an existing folder is
        // fine, since the mkdirs result is ignored.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The time is set after writing because the write itself would stamp the current time;
        // tests pass fixed values such as 1000L or 0.
        file.setLastModified(t);
        return file;
    }

    /** A script.xml listing a.png and b.png, with both files, in dir. */
    public static void script(File dir, long t) throws IOException {
        write(new File(dir, "script.xml"), SCRIPT, t);
        write(new File(dir, "a.png"), "a", t);
        write(new File(dir, "b.png"), "b", t);
    }

    /** Runs the main looper until the condition holds (background work posts to it). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 30 seconds from now, and the condition is checked before any idling, so
        // one that already holds returns at once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out");
            }
            // Runs the tasks queued on the main looper, where background work delivers its
            // results, then sleeps 20 ms so that work can progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** An FTP server whose user USER/PASSWORD sees root. */
    public static FtpServer ftp(File root, int port) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        // The home directory is root, so an FTP path such as annonces resolves to root/annonces.
        user.setHomeDirectory(root.getAbsolutePath());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /** Debian's smbd (SMB1, for jcifs) sharing root read-only as "share" to USER/PASSWORD. */
    public static Process smb(File root, int port) throws Exception {
        // A working directory per port, under target, keeps the lock, state and other runtime
        // files of separate smbd instances apart.
        File dir = new File("target/smb-" + port).getAbsoluteFile();
        for (String sub : new String[] {"lock", "state", "cache", "private", "pid", "ncalrpc"}) {
            new File(dir, sub).mkdirs();
        }
        // The config limits smbd to the loopback interface and the given port, allows NT1 with
        // NTLM auth, and points every runtime directory into dir; the share is root.
        String conf = "[global]\nserver min protocol = NT1\nntlm auth = yes\nsmb ports = " + port
                + "\ninterfaces = lo\nbind interfaces only = yes\ndisable netbios = yes\nload printers = no\n"
                + "lock directory = " + dir + "/lock\nstate directory = " + dir + "/state\ncache directory = " + dir
                + "/cache\nprivate dir = " + dir + "/private\npid directory = " + dir + "/pid\nncalrpc dir = " + dir
                + "/ncalrpc\nlog file = " + dir + "/log\n[share]\npath = " + root + "\nread only = yes\nadmin users = " + USER + "\n";
        File confFile = write(new File(dir, "smb.conf"), conf, System.currentTimeMillis());
        // smbpasswd with -s reads the new password twice from stdin, so both lines are written and
        // the stream closed before waiting for it to add USER.
        Process passwd = new ProcessBuilder("smbpasswd", "-c", confFile.getPath(), "-s", "-a", USER).start();
        passwd.getOutputStream().write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        passwd.getOutputStream().close();
        passwd.waitFor();
        // setsid starts smbd in a new session, and --foreground keeps the daemon as the returned
        // process so destroy can stop it; stdout and stderr both go to dir/out.
        Process smbd = new ProcessBuilder("setsid", "smbd", "--foreground", "--no-process-group", "-s", confFile.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
        // Tries up to 200 TCP connects 50 ms apart, about 10 seconds, and returns smbd at the
        // first one that succeeds.
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return smbd;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        // When the port never opened, the process is stopped before the failure is reported.
        smbd.destroy();
        throw new IOException("smbd did not start");
    }

    /**
     * Serves root's files by name and sends the JVM's plain HTTP through it as a proxy, so the
     * update site's URL reaches this machine.
     */
    public static HttpServer http(final File root) throws IOException {
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the last path segment is kept, so any URL maps by name to a file directly in
            // root, e.g. /Content/x.txt serves root/x.txt.
            File file = new File(root, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // From here, plain http URLs opened through the JVM's default HTTP support reach this
        // server whatever their host; UpdateApkTest clears the proxy host after each test.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }
}
