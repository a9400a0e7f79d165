/*
 * Runs the built jars as child processes for end-to-end tests. folder lays out a temporary
 * launcher folder from target, and server starts the server jar and waits for it to listen. A
 * daemon thread copies each process's standard output into out. expect searches it forward from
 * the seen cursor, send writes lines to standard input, and waitFor or close end the process.
 */
package client_main;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * A process run as its user runs it: the launcher (java -jar client.jar in a folder of its own,
 * laid out as the build lays out target/) or the server stand-in (java -jar CGLServer.jar 4502).
 */
class Launcher implements AutoCloseable {
    static final File TARGET = new File("target").getAbsoluteFile();
    private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

    private final Process process;
    /**
     * A StringBuffer, since the reader thread appends while the test thread searches.
     */
    private final StringBuffer out = new StringBuffer();
    /**
     * Index just past the text the last expect found; a later expect never matches anything before
     * it.
     */
    private int seen = 0;

    Launcher(File dir, String... args) throws IOException {
        this("client.jar", dir, args);
    }

    private Launcher(String jar, File dir, String... args) throws IOException {
        // Three slots for java, -jar and the jar, ahead of the arguments.
        String[] command = new String[args.length + 3];
        command[0] = JAVA;
        command[1] = "-jar";
        command[2] = jar;
        System.arraycopy(args, 0, command, 3, args.length);
        // The relative client.jar resolves against dir, and standard error goes to dir/err.log.
        process = new ProcessBuilder(command).directory(dir)
                .redirectError(new File(dir, "err.log")).start();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try (InputStream in = process.getInputStream()) {
                // Reading stops at end of stream, when the process exits or is destroyed.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
            }
        });
        // A daemon thread, so an unfinished read cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** A launcher folder with these game settings and room settings (properties lines). */
    static File folder(File parent, String gameSetting, String roomSetting) throws IOException {
        File dir = Files.createTempDirectory(parent.toPath(), "launcher").toFile();
        // client.jar sits directly in dir, so the program folder it computes is dir, and its
        // Library and Setting folders are the ones written here.
        copy(new File(TARGET, "client.jar"), new File(dir, "client.jar"));
        copy(new File(TARGET, "Library/Nim.jar"), new File(dir, "Library/Nim.jar"));
        copy(new File(TARGET, "LocalServer/CGLServer.jar"), new File(dir, "LocalServer/CGLServer.jar"));
        write(new File(dir, "LocalServer/server.conf"), "");
        write(new File(dir, "Setting/Nim_Setting.txt"), gameSetting);
        write(new File(dir, "Setting/Room_Setting.txt"), roomSetting);
        return dir;
    }

    /** The server stand-in on port 4502 with this server.conf, once it takes connections. */
    static Launcher server(File parent, String conf) throws Exception {
        File dir = Files.createTempDirectory(parent.toPath(), "server").toFile();
        write(new File(dir, "server.conf"), conf);
        // The jar path is absolute, so dir serves only as the working folder that holds
        // server.conf; 4502 is passed as the only argument.
        Launcher server = new Launcher(new File(TARGET, "LocalServer/CGLServer.jar").getPath(), dir, "4502");
        server.expect("listening");
        return server;
    }

    /**
     * True when anything accepts a connection on loopback port 4502.
     */
    static boolean serverUp() {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 4502)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for the text to be printed after what the last expect found. */
    Launcher expect(String text) throws InterruptedException {
        // Checks every 50 ms for up to 90 seconds.
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            int at = out.indexOf(text, seen);
            if (at >= 0) {
                seen = at + text.length();
                return this;
            }
            Thread.sleep(50);
        }
        // fail throws, so the return below is not reached.
        fail(String.format("\"%s\" not printed after:%n%s", text, out.substring(seen)));
        return this;
    }

    Launcher send(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        // Standard input stays open so more lines can follow.
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        return this;
    }

    String output() {
        return out.toString();
    }

    int waitFor() throws InterruptedException {
        if (!process.waitFor(90, TimeUnit.SECONDS)) {
            fail("still running, after:\n" + out);
        }
        return process.exitValue();
    }

    @Override
    public void close() throws InterruptedException {
        // Calling waitFor after destroy means the process has ended by the time close returns.
        process.destroy();
        process.waitFor();
    }
}
