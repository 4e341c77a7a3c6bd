/*
 * Shows a splash window while it keeps a local client jar matched to an update server, then starts
 * that jar as a separate process. The main thread drives the work. run first tries selfUpdate,
 * which may hand control to a helper process started with --apply-update. Then update compares the
 * SHA-256 of client.jar with the published hash and fetches client.jar.part only on a mismatch,
 * and launch starts the client and exits. The window is built on the Swing event thread, and say
 * is the only way progress reaches it.
 */
package garsanix.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Launcher that keeps a copy of the Garsanix client in ~/.garsanix, fetches updates from the
 * update server, and then starts the client.
 *
 * <p>Everything it downloads is verified against SHA-256 hashes published by the update
 * server.
 *
 * <p>The launcher updates itself as well: at start it compares its own jar against the
 * server-side {@code launcher.sha256} and, if they differ, downloads the new jar and
 * replaces itself (details at {@link #selfUpdate}).</p>
 */
public class GarsanixLauncher {

    // Window colours.
    private static final Color BACKGROUND = new Color(22, 16, 16);
    private static final Color TEXT = new Color(232, 217, 200);
    /**
     * CRIMSON fills the progress bar and TRACK paints the empty part behind it; DIM is the status
     * text colour.
     */
    private static final Color CRIMSON = new Color(176, 28, 28);
    private static final Color TRACK = new Color(46, 34, 34);
    private static final Color DIM = new Color(154, 138, 122);

    /**
     * Launcher settings (update source, jvm and client arguments), loaded from
     * {@code garsanix_launcher.properties}.
     */
    private final Properties config = new Properties();

    /** Where the client lives: ~/.garsanix unless -Dgarsanix.home says otherwise. */
    private final File home;

    /** The client's jar on this machine: compared by hash against the server's. */
    private final File client;

    // The splash window.
    private JFrame frame;
    /**
     * status and bar are created by window on the Swing event thread and stay null until then,
     * which is why say checks status before touching either.
     */
    private JLabel status;
    private JProgressBar bar;

    /** Whether this process was started again after a self-update: it then skips the self-update. */
    private final boolean updated;

    /**
     * Only a list of at least three arguments that starts with --apply-update takes the helper
     * path. For any other list, --updated anywhere in it turns off the self-update check.
     */
    public static void main(String[] args) {
        // Last step of the self-update: move the new jar into place and start the launcher again (see applyUpdate).
        if (args.length >= 3 && args[0].equals("--apply-update")) {
            applyUpdate(args);
            return;
        }
        new GarsanixLauncher(Arrays.asList(args).contains("--updated")).run();
    }

    /**
     * The bundled properties are read from the classpath root first. If the resource is absent,
     * getResourceAsStream gives null, load throws, and the launcher stops with
     * IllegalStateException rather than running without its settings.
     */
    private GarsanixLauncher(boolean updated) {
        this.updated = updated;
        try (InputStream in = GarsanixLauncher.class.getResourceAsStream("/garsanix_launcher.properties")) {
            config.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("garsanix_launcher.properties is missing", e);
        }
        // -Dgarsanix.home overrides the default home directory.
        home = new File(System.getProperty("garsanix.home", new File(System.getProperty("user.home"), ".garsanix").getPath()));
        // client is always client.jar inside home. update writes client.jar.part in the same
        // directory and moves it over this file only after verification.
        client = new File(home, "client.jar");
    }

    /**
     * Ensures a trailing slash so file names can be appended directly: a base ending in updates
     * becomes updates/, and appending client.jar gives updates/client.jar. update_url must be
     * present unless the system property is set, because endsWith is called on the result.
     */
    private String updateUrl() {
        // -Dgarsanix.update.url overrides the configured address.
        String url = System.getProperty("garsanix.update.url", config.getProperty("update_url"));
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Runs on the main thread while window is queued to the event thread, so early say calls can
     * arrive before the window exists. selfUpdate catches its own failures, so the catch here sees
     * errors from creating home and from the client update.
     */
    private void run() {
        SwingUtilities.invokeLater(this::window);
        try {
            // The isDirectory check comes first because mkdirs returns false when the directory
            // already exists. mkdirs also creates any missing parents.
            if (!home.isDirectory() && !home.mkdirs()) throw new IOException("can't make " + home);
            if (selfUpdate()) return; // A new launcher version has taken over.
            update();
        } catch (Exception e) {
            // Without a local copy there is nothing to start.
            if (!client.isFile()) {
                fail("The Garsanix client couldn't be downloaded.\n\n" + e.getMessage()
                        + "\n\nIs the server online? Try again in a moment.");
                return;
            }
            // With a local copy, warn and start it anyway.
            say("Update server unreachable, starting your client", -1);
            pause(1500);
        }
        launch();
    }

    // ------------------------------------------------------------- Self-update

    /** The jar this launcher is running from: {@code null} when not started from a jar. */
    static File ownJar() {
        // With -jar or a packaged app the code source is the jar file; from a build tree it is a
        // classes directory, which the isFile and .jar checks turn into null. A failing lookup or
        // URI conversion also gives null.
        try {
            File f = new File(GarsanixLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return f.isFile() && f.getName().endsWith(".jar") ? f : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares this launcher's jar with the server's {@code launcher.sha256} and replaces
     * it if they differ, then starts the new version.
     *
     * <p>Steps: download next to the jar, verify the hash, copy the new jar to a temp
     * location, start that copy with {@code --apply-update ...}, and exit. The copy moves
     * the new jar into place ({@link #applyUpdate}) and then starts the launcher again
     * with {@code --updated}.</p>
     *
     * <p>A failure here is only logged to the console; the current launcher carries on.</p>
     *
     * @return {@code true} if a new version has taken over
     */
    private boolean selfUpdate() {
        // Returning false makes run go on to update as the current version.
        File jar = ownJar();
        if (jar == null || updated) return false; // Not started from a jar, or already restarted after an update.
        try {
            say("Checking for updates...", -1);
            // A failure to fetch or parse the hash throws into the catch below, so an unreachable
            // server only costs this check.
            String wanted = remoteHash("launcher.sha256");
            if (wanted.equalsIgnoreCase(sha256(jar))) return false; // Already the published version.
            say("Updating the launcher...", -1);
            // The download goes beside the current jar (launcher.jar gets launcher.jar.new) so the
            // later move stays within one directory.
            File next = new File(jar.getParentFile(), jar.getName() + ".new");
            download(updateUrl() + "launcher.jar", next);
            if (!wanted.equalsIgnoreCase(sha256(next))) {
                next.delete(); // Drop a download whose hash doesn't match.
                return false;
            }
            // The helper runs from a temporary copy, not from the jar it is about to replace.
            File helper = File.createTempFile("garsanix-launcher-update", ".jar");
            helper.deleteOnExit();
            Files.copy(next.toPath(), helper.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The helper command is the java executable, the temporary copy as classpath, this
            // class, --apply-update, the new jar and the jar to replace. The restart command
            // follows, and applyUpdate reads it as everything from index 3 onward.
            List<String> cmd = new ArrayList<>();
            cmd.add(javaw());
            cmd.add("-cp");
            cmd.add(helper.getAbsolutePath());
            cmd.add(GarsanixLauncher.class.getName());
            cmd.add("--apply-update");
            cmd.add(next.getAbsolutePath());
            cmd.add(jar.getAbsolutePath());
            // Restart command: the packaged app if there is one, otherwise java -jar.
            String app = System.getProperty("jpackage.app-path");
            if (app != null && new File(app).isFile()) {
                cmd.add(app);
            } else {
                // In the java fallback only the two -D overrides listed below are carried over.
                // Other options this JVM was started with are not repeated.
                cmd.add(javaw());
                for (String key : Arrays.asList("garsanix.update.url", "garsanix.home")) { // -D overrides are passed on.
                    if (System.getProperty(key) != null) cmd.add("-D" + key + "=" + System.getProperty(key));
                }
                cmd.add("-jar");
                cmd.add(jar.getAbsolutePath());
            }
            // start returns once the helper is running. This process then shows the message and
            // exits, so the old jar is no longer in use by the time the helper's retried move
            // succeeds.
            new ProcessBuilder(cmd).start();
            say("Launcher updated, restarting...", 100);
            pause(800);
            System.exit(0);
            return true;
        } catch (Exception e) {
            System.out.println("[launcher] self-update skipped: " + e);
            return false;
        }
    }

    /**
     * Moves the new jar over the old one, retrying while that fails, then runs the restart
     * command with {@code --updated} and exits.
     */
    private static void applyUpdate(String[] args) {
        // args is the list built in selfUpdate: args[1] is the verified new jar and args[2] is the
        // jar to replace.
        File next = new File(args[1]);
        File jar = new File(args[2]);
        // The move is retried because the old launcher may still hold its jar for a short while.
        // 120 tries at 500 ms allow about 60 seconds.
        for (int tries = 0; tries < 120; tries++) { // Up to 120 tries, half a second apart.
            try {
                Files.move(next.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
                break;
            } catch (IOException stillHeld) {
                pause(500);
            }
        }
        // Everything from index 3 is the restart command: either the packaged executable alone, or
        // java, any -D options, -jar and the jar path. --updated is appended last in both forms,
        // where main finds it among the program arguments.
        List<String> cmd = new ArrayList<>(Arrays.asList(args).subList(3, args.length));
        cmd.add("--updated"); // The restarted launcher skips the self-update.
        try {
            new ProcessBuilder(cmd).start();
        } catch (IOException e) {
            System.out.println("[launcher] couldn't start the launcher again: " + e);
        }
        System.exit(0);
    }

    /** The java executable of this runtime: {@code javaw.exe} on Windows, {@code java} elsewhere. */
    private static String javaw() {
        // java.home is the runtime this launcher runs on, so the helper, the restarted launcher
        // and the client all use the same Java. The windowless javaw.exe keeps a console from
        // appearing on Windows.
        return System.getProperty("java.home") + File.separator + "bin" + File.separator
                + (System.getProperty("os.name").toLowerCase().contains("win") ? "javaw.exe" : "java");
    }

    // ----------------------------------------------------------------- Update

    /**
     * The update itself: compare hashes, fetch if necessary, verify, and only then swap in.
     *
     * @throws Exception when the server can't be reached or the download fails
     *     verification twice
     */
    private void update() throws Exception {
        say("Checking for updates...", -1);
        String wanted = remoteHash("client.sha256");
        // The comparison ignores case because sha256 yields lowercase hex while the server's text
        // may use either case.
        if (wanted.equalsIgnoreCase(sha256(client))) {
            say("Your client is up to date", 100);
            pause(400);
            return;
        }
        int attempt = 0;
        // Up to two downloads; the hash is fetched again before the second.
        while (true) {
            // The transfer always goes to client.jar.part, so a failed or unverified download
            // never touches the existing client.jar, which run can still launch.
            File part = new File(home, "client.jar.part");
            download(updateUrl() + "client.jar", part);
            String got = sha256(part);
            if (got.equalsIgnoreCase(wanted)) {
                // Verified: move it into place.
                Files.move(part.toPath(), client.toPath(), StandardCopyOption.REPLACE_EXISTING);
                say("Update installed", 100);
                pause(400);
                return;
            }
            part.delete(); // Drop a download that doesn't match.
            // attempt is 0 on the first pass and 1 on the second, so exactly two downloads happen
            // before giving up. The IOException reaches run's catch.
            if (attempt == 1) throw new IOException("the downloaded client was damaged (" + got + ")");
            wanted = remoteHash("client.sha256"); // The published hash may have changed meanwhile.
            attempt++;
        }
    }

    /** Fetches the hash the server publishes: without one there is no update. */
    private String remoteHash(String file) throws IOException {
        // The hash file is read whole, trimmed, and split on whitespace. A body of a 64-digit hex
        // string followed by two spaces and client.jar yields the hex string as the first word. An
        // empty body fails the length check.
        HttpURLConnection connection = connect(updateUrl() + file);
        try (InputStream in = connection.getInputStream()) {
            String line = new String(readAll(in), StandardCharsets.US_ASCII).trim();
            String hash = line.split("\\s+")[0]; // Only the first word: a hash line may also name the file.
            if (hash.length() != 64) throw new IOException("the update server sent no hash in " + file);
            return hash;
        } finally {
            connection.disconnect();
        }
    }

    /** Downloads a file and reports progress: the expected length comes from the server. */
    private void download(String url, File out) throws IOException {
        // connect has already checked the status, so only a 200 response is streamed.
        // FileOutputStream creates out or truncates an earlier partial file.
        HttpURLConnection connection = connect(url);
        long total = connection.getContentLengthLong(); // -1 if unknown.
        long got = 0;
        long lastMB = -1;
        byte[] buffer = new byte[65536];
        try (InputStream in = connection.getInputStream(); OutputStream file = new FileOutputStream(out)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                file.write(buffer, 0, n);
                got += n;
                // mb counts whole mebibytes received, and the first read already differs from
                // lastMB -1. With total 52428800 and got 10485760, the text reads 10 / 50 MB and
                // the bar shows 20 percent.
                long mb = got / (1024 * 1024);
                if (mb != lastMB) { // Report once per megabyte.
                    lastMB = mb;
                    say("Downloading update... " + mb + " / " + (total > 0 ? total / (1024 * 1024) : "?") + " MB",
                            total > 0 ? (int) (got * 100 / total) : -1);
                }
            }
        } finally {
            connection.disconnect();
        }
        // This catches a connection that closed early without an error. When the length is unknown
        // (-1), whatever arrived is kept and left to the caller's hash check.
        if (total > 0 && got != total)
            throw new IOException("the download stopped at " + got + " of " + total + " bytes");
    }

    /** A connection to the update server with timeouts; anything but 200 is an error. */
    private static HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Five seconds to connect and twenty per read. A stalled read throws
        // SocketTimeoutException, an IOException, to the caller.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "GarsanixLauncher");
        // getResponseCode sends the request, so callers always receive a connection that has
        // already answered with 200.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException(url + " answered " + connection.getResponseCode());
        return connection;
    }

    // ----------------------------------------------------------------- Launch

    /** Starts the client as its own process in the home directory and exits. */
    private void launch() {
        say("Starting Garsanix...", 100);
        // The order is java, jvm_args, the -D properties, -jar client.jar, then client_args.
        // jvm_args therefore configure the JVM, and client_args reach the client's own main.
        List<String> cmd = new ArrayList<>();
        cmd.add(javaw());
        cmd.addAll(words(config.getProperty("jvm_args", "")));
        // Tell the client where the launcher jar is.
        File jar = ownJar();
        if (jar != null) cmd.add("-Dveyron.launcher.jar=" + jar.getAbsolutePath());
        // Always pass the update source on.
        cmd.add("-Dveyron.update.url=" + updateUrl());
        cmd.add("-jar");
        cmd.add(client.getAbsolutePath());
        cmd.addAll(words(config.getProperty("client_args", "")));
        try {
            // home becomes the client's working directory, so relative paths the client uses
            // resolve inside it.
            new ProcessBuilder(cmd).directory(home).start();
        } catch (IOException e) {
            fail("Garsanix couldn't be started.\n\n" + e.getMessage());
            return;
        }
        pause(1500); // Give the client a moment before the launcher exits.
        System.exit(0);
    }

    /** Splits a command-line fragment into words, without choking on empty pieces. */
    private static List<String> words(String line) {
        List<String> out = new ArrayList<>();
        // Trimming first matters because a leading space would otherwise give an empty first word.
        // An empty property gives one empty word, which is dropped, so no blank argument reaches
        // ProcessBuilder. Quotes get no special treatment: a quoted value with spaces still
        // becomes several words.
        for (String word : line.trim().split("\\s+")) {
            if (!word.isEmpty()) out.add(word);
        }
        return out;
    }

    // ---------------------------------------------------------------- Helpers

    /** The SHA-256 of a file as lowercase hex; a missing file hashes to an empty string (≠ any hash). */
    static String sha256(File file) throws Exception {
        if (!file.isFile()) return "";
        // The file is streamed in 64 KiB blocks, so a large jar is never held in memory at once.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // %02x keeps leading zeros, so each of the 32 digest bytes gives two digits and the result
        // is always 64 characters, matching remoteHash's length check.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Holds the whole stream in memory; it is used only by remoteHash for the short hash
        // files.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void pause(long millis) {
        // An interrupt just ends the wait early.
        try { Thread.sleep(millis); } catch (InterruptedException ignored) {}
    }

    // ----------------------------------------------------------------- Window

    private void window() {
        // Runs on the Swing event thread through invokeLater from run. It assigns frame, status
        // and bar, which say and fail later read on that same thread.
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()); // The same look on every OS.
        } catch (Exception ignored) {}
        frame = new JFrame("Garsanix");
        frame.setUndecorated(true); // No window frame.
        // EXIT_ON_CLOSE ends the whole JVM, including a download still running on the main thread.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        List<Image> icons = new ArrayList<>();
        // Missing icon resources are skipped, so the icon list may be partial or empty.
        for (String size : Arrays.asList("/garsanix_16.png", "/garsanix_32.png", "/garsanix_64.png")) {
            Image icon = image(size);
            if (icon != null) icons.add(icon);
        }
        frame.setIconImages(icons);
        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBackground(BACKGROUND);
        content.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(90, 20, 20), 2),
                BorderFactory.createEmptyBorder(14, 22, 16, 22)));
        JLabel art = new JLabel();
        Image splash = image("/garsanix_splash.png");
        // The splash is scaled to 200 by 200 whatever its own size; without the resource the label
        // stays empty.
        if (splash != null) art.setIcon(new ImageIcon(splash.getScaledInstance(200, 200, Image.SCALE_SMOOTH)));
        art.setHorizontalAlignment(SwingConstants.CENTER);
        JPanel artCell = new JPanel(new BorderLayout());
        artCell.setOpaque(false); // Let the background show through.
        artCell.add(art, BorderLayout.CENTER);
        status = new JLabel("Starting...", SwingConstants.CENTER);
        status.setForeground(DIM);
        status.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        bar = new JProgressBar(0, 100);
        bar.setPreferredSize(new Dimension(300, 12));
        bar.setBorderPainted(false);
        bar.setBackground(TRACK);
        bar.setForeground(CRIMSON);
        bar.setUI(new BasicProgressBarUI()); // A plain bar in the given colours.
        bar.setIndeterminate(true); // Until the first progress report.
        JPanel texts = new JPanel(new BorderLayout(0, 6));
        texts.setOpaque(false);
        texts.add(status, BorderLayout.NORTH);
        texts.add(bar, BorderLayout.SOUTH);
        content.add(artCell, BorderLayout.CENTER);
        content.add(texts, BorderLayout.SOUTH);
        frame.setContentPane(content);
        frame.setSize(360, 310);
        frame.setLocationRelativeTo(null); // Centred on the screen.
        frame.setVisible(true);
    }

    /**
     * Gives null both for a missing resource and for data that can't be read; ImageIO.read itself
     * returns null when no reader fits the format.
     */
    private static Image image(String resource) {
        try (InputStream in = GarsanixLauncher.class.getResourceAsStream(resource)) {
            return in == null ? null : ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** Sets the status text (-1 = indeterminate progress); mirrors it to the console. */
    private void say(String text, int percent) {
        // Can be called from any thread: the console line is printed at once, while widget changes
        // are queued to the event thread in call order. A negative percent leaves the bar's last
        // value in place.
        System.out.println("[launcher] " + text);
        SwingUtilities.invokeLater(() -> {
            if (status == null) return; // Before the window is up.
            status.setText(text);
            bar.setIndeterminate(percent < 0);
            if (percent >= 0) bar.setValue(percent);
        });
    }

    /** Shows an error dialog and exits with status 1. */
    private void fail(String message) {
        // The message is flattened to one console line. invokeAndWait cannot be called from the
        // event thread itself; fail is only called from run and launch, which run on the main
        // thread.
        System.out.println("[launcher] failed: " + message.replace('\n', ' '));
        try {
            // invokeAndWait: exit only after the dialog has been closed.
            SwingUtilities.invokeAndWait(() -> {
                if (frame != null) frame.setVisible(false);
                // A null parent centres the dialog on the screen, since the splash has just been
                // hidden.
                JOptionPane.showMessageDialog(null, message, "Garsanix", JOptionPane.ERROR_MESSAGE);
            });
        } catch (Exception ignored) {}
        // Status 1 marks a failure, whereas the other exits, after a start or restart is handed
        // off, use 0.
        System.exit(1);
    }
}
