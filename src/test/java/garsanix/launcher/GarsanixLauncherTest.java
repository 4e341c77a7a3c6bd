/*
 * Tests the launcher end to end by running it in a child JVM, with its home folder and update URL
 * passed as system properties. The client jar and the launcher properties are built or loaded once
 * for the class, while each test gets a fresh temp folder and HTTP server. A test first publishes
 * jars and hash files into the site folder, then calls launcher(), which fills out, and only then
 * reads clientLog(). Results are judged by exit status, captured output, files left in home and
 * the requests list that the server thread fills.
 */
package garsanix.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.spi.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the launcher as its own JVM, through main, against an update server on 127.0.0.1 that
 * serves the files of a temp folder, with the stand-in client from stubs/client.
 */
class GarsanixLauncherTest {

    /**
     * Class-wide temp folder that holds the compiled client classes and client.jar, built once in
     * packClient and reused by every test.
     */
    @TempDir static Path shared;
    static Path clientJar;
    /**
     * Read from the build output, so the project must be compiled first; jvm_args and client_args
     * are later looked for in the client's log.
     */
    static final Properties config = new Properties();

    @TempDir Path dir;
    Path site, home;
    HttpServer server;
    String url, out;
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it;
     * it keeps every request path in order, across all launcher runs of one test.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @BeforeAll
    static void packClient() throws Exception {
        Path classes = shared.resolve("client");
        // The source path is relative, so the tests must run from the project root.
        tool("javac", "-d", classes.toString(), "stubs/client/GarsanixClient.java");
        clientJar = shared.resolve("client.jar");
        tool("jar", "--create", "--file", clientJar.toString(), "--main-class", "GarsanixClient", "-C", classes.toString(), ".");
        try (InputStream in = Files.newInputStream(Path.of("target/classes/garsanix_launcher.properties"))) {
            config.load(in);
        }
    }

    @BeforeEach
    void serve() throws Exception {
        site = Files.createDirectories(dir.resolve("site"));
        home = dir.resolve("home");
        // Port 0 lets the system pick a free port, and backlog 0 asks for the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Dropping the leading slash maps "/client.jar" to site/client.jar.
            Path file = site.resolve(path.substring(1));
            // Anything that isn't a regular file, such as "/" or a missing name, gives a 404.
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A length of -1 sends a 404 with no body, and a 200 carries the exact file length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void firstInstallDownloadsVerifiesAndStartsTheClient() throws Exception {
        publish("client", clientJar, sha256(clientJar));
        assertEquals(0, launcher(), out);
        assertArrayEquals(Files.readAllBytes(clientJar), Files.readAllBytes(home.resolve("client.jar")));
        // No partial download may be left behind once the jar is in place.
        assertFalse(Files.exists(home.resolve("client.jar.part")));
        String log = clientLog(); // Written in the client's working directory: the home folder.
        // The configured JVM and client arguments must reach the client, and the update URL is
        // passed on under a veyron property.
        assertTrue(log.contains(config.getProperty("jvm_args")) && log.contains("-Dveyron.update.url=" + url)
                && log.contains("args: " + config.getProperty("client_args")), log);
    }

    @Test
    void upToDateClientIsStartedWithoutADownload() throws Exception {
        Files.createDirectories(home);
        Files.copy(clientJar, home.resolve("client.jar"));
        publish("client", clientJar, sha256(clientJar));
        assertEquals(0, launcher(), out);
        assertTrue(out.contains("Your client is up to date"), out);
        // The hash may still be fetched, but the jar itself must not be.
        assertFalse(requests.contains("/client.jar"));
        assertFalse(clientLog().isEmpty());
    }

    @Test
    void damagedDownloadIsTriedTwiceThenDropped() throws Exception {
        publish("client", clientJar, "0".repeat(64));
        assertEquals(1, launcher(), out);
        // Two requests for the jar mean one retry after the first hash mismatch.
        assertEquals(2, Collections.frequency(requests, "/client.jar"));
        // No client.log shows that the client was never started.
        for (String left : List.of("client.jar", "client.jar.part", "client.log")) {
            assertFalse(Files.exists(home.resolve(left)), left);
        }
    }

    @Test
    void withoutAnUpdateOnlyALocalClientIsStarted() throws Exception {
        // A hash file that holds no hash, and no local client: nothing to start.
        Files.writeString(site.resolve("client.sha256"), "not a hash\n");
        assertEquals(1, launcher(), out);
        assertTrue(out.contains("The Garsanix client couldn't be downloaded"), out);
        assertFalse(Files.exists(home.resolve("client.log")));
        // Nothing listening, and a local client: that one is started.
        server.stop(0);
        // This copy needs the home folder, which must have been created by the first run.
        Files.copy(clientJar, home.resolve("client.jar"));
        assertEquals(0, launcher(), out);
        assertTrue(out.contains("Update server unreachable, starting your client"), out);
        assertFalse(clientLog().isEmpty());
    }

    @Test
    void launcherReplacesItsJarAndStartsAgain() throws Exception {
        // The no-compress option makes newer.jar's bytes differ from launcher.jar despite the same
        // classes, so the byte comparison below proves a replacement.
        Path jar = pack("launcher.jar"), newer = pack("newer.jar", "--no-compress");
        publish("launcher", newer, sha256(newer));
        publish("client", clientJar, sha256(clientJar));
        // Starting with -jar gives the launcher its own jar path, which the client log must then
        // show.
        assertEquals(0, launcher("-jar", jar.toString()), out);
        String log = clientLog(); // Started by the launcher that was started again.
        assertTrue(log.contains("-Dveyron.launcher.jar=" + jar), log);
        assertArrayEquals(Files.readAllBytes(newer), Files.readAllBytes(jar));
    }

    @Test
    void launcherDropsANewJarThatFailsItsHash() throws Exception {
        Path jar = pack("launcher.jar"), newer = pack("newer.jar", "--no-compress");
        byte[] before = Files.readAllBytes(jar);
        publish("launcher", newer, "0".repeat(64));
        publish("client", clientJar, sha256(clientJar));
        assertEquals(0, launcher("-jar", jar.toString()), out);
        assertTrue(requests.contains("/launcher.jar"));
        assertArrayEquals(before, Files.readAllBytes(jar));
        // The new jar is downloaded beside the running jar under a .new name and must not be left
        // there.
        assertFalse(Files.exists(dir.resolve("launcher.jar.new")));
        assertFalse(clientLog().isEmpty());
    }

    // ---------------------------------------------------------------- Helpers

    /** Runs the launcher as its own JVM (from target/classes, or as the given start) and returns its exit status. */
    int launcher(String... start) throws Exception {
        // Uses the test JVM's own java binary, and runs headless so that no window can open.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Dgarsanix.home=" + home, "-Dgarsanix.update.url=" + url));
        // With no arguments, the launcher runs from target/classes by class name.
        cmd.addAll(start.length > 0 ? List.of(start) : List.of("-cp", "target/classes", GarsanixLauncher.class.getName()));
        Path output = dir.resolve("out.txt");
        // Stderr is merged into out.txt, which each run overwrites.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the launcher didn't end");
        out = Files.readString(output);
        return process.exitValue();
    }

    /** The stand-in client's home/client.log, waited for a while: empty when no client was started. */
    String clientLog() throws Exception {
        Path log = home.resolve("client.log");
        // Polls up to 300 times, 100 ms apart, for about 30 s; only text ending in a newline
        // counts, so a half-written line isn't taken.
        for (int i = 0; i < 300; i++, Thread.sleep(100)) {
            String text = Files.exists(log) ? Files.readString(log) : "";
            if (text.endsWith("\n")) return text;
        }
        return "";
    }

    /** Publishes NAME.jar and NAME.sha256, written the way sha256sum writes it. */
    void publish(String name, Path jar, String hash) throws Exception {
        Files.copy(jar, site.resolve(name + ".jar"));
        // Two spaces between the hash and the name, as sha256sum prints them.
        Files.writeString(site.resolve(name + ".sha256"), hash + "  " + name + ".jar\n");
    }

    /** Packs target/classes into a runnable launcher jar in the temp folder. */
    Path pack(String name, String... options) {
        Path jar = dir.resolve(name);
        List<String> args = new ArrayList<>(List.of("--create", "--file", jar.toString()));
        args.addAll(List.of(options));
        args.addAll(List.of("--main-class", GarsanixLauncher.class.getName(), "-C", "target/classes", "."));
        tool("jar", args.toArray(new String[0]));
        return jar;
    }

    static void tool(String name, String... args) {
        // Throws if the tool isn't available in this runtime, and a nonzero tool status fails with
        // the tool's name.
        assertEquals(0, ToolProvider.findFirst(name).orElseThrow().run(System.out, System.err, args), name);
    }

    static String sha256(Path file) throws Exception {
        // Lower-case hex, 64 characters, matching what publish writes.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }
}
