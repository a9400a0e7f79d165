/*
 * Drives the console launcher end to end. Each test builds a client folder under the temporary
 * root with folder(), starts Launcher instances on it and walks the menus, waiting for a printed
 * line with expect before typing a reply with send. Every chain must therefore list the prompts in
 * the order the launcher prints them. Tests that need a server either start one with
 * Launcher.server from a one-line script or let the host start its own. Board plays the board web
 * page: it queues every WebSocket message, so a test can block until one with a given prefix
 * arrives.
 */
package client_main;

import static client_main.Launcher.folder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {
    /**
     * TemporaryFolder gives each test a fresh root and deletes it afterwards, so folders, saved
     * settings and copied jars never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Appended to the room-setting text so games repeat after 1 second instead of the 5-second
     * default that the settings test reads back.
     */
    private static final String FAST = "repeatGameDelay=1\n";

    @Test
    public void startLoadsTheGamesOrSaysWhichLoadFailed() throws Exception {
        // Empty setting texts give the defaults. All four load steps must report OK before the
        // menu header, and 0 quits with exit code 0.
        try (Launcher l = new Launcher(folder(tmp.getRoot(), "", ""))) {
            l.expect("Loading Library --- OK").expect("Loading GameType Setting File --- OK")
                    .expect("Loading Game Setting File --- OK").expect("Loading Room Setting File --- OK")
                    .expect("*** Launcher V1.0 ***").send("0");
            assertEquals(0, l.waitFor());
        }
        // A second folder without the game jar. Loading the game type settings then fails, and the
        // launcher must exit with a nonzero code before it ever prints its menu header.
        File noGame = folder(tmp.getRoot(), "", "");
        new File(noGame, "Library/Nim.jar").delete();
        try (Launcher l = new Launcher(noGame)) {
            l.expect("Loading GameType Setting File --- ERROR");
            assertNotEquals(0, l.waitFor());
            assertFalse(l.output().contains("*** Launcher"));
        }
    }

    @Test
    public void settingsAreShownChangedAndKeptForTheNextStart() throws Exception {
        // One folder serves both starts, so the second launcher reads back what the first saved.
        File dir = folder(tmp.getRoot(), "", "");
        try (Launcher l = new Launcher(dir)) {
            l.expect("Please select").send("1").expect("Game Type: Nim").expect("Account: player").expect("StartMode: OPEN");
            l.send("2").expect("Board Open Type: CLOSE").expect("Contest Auto Ready: NO").expect("Repeat Game Delay: 5 second(s)");
            // Item 3 picks the game type, while items 4 and 5 edit the game and room settings; an
            // empty line answers the pause that follows each edit.
            l.send("3").expect("1) Nim").send("1").expect("=== Successful ===").send("0");
            // The StartMode "sideways" is rejected and OPEN stays in place, which the second start
            // confirms.
            l.send("4").expect("1) Account (player)").send("1").expect("New Account").send("carol").expect("Press Enter").send("")
                    .expect("1) Account (carol)").send("4").expect("New StartMode (OPEN / ENTER)").send("sideways")
                    .expect("ERROR: Not a valid StartMode, nothing changed").send("").send("0");
            // The lower-case "remote" is accepted and later shown as REMOTE. For the delay, "abc"
            // is rejected and the old value 5 kept, then 2 is accepted.
            l.send("5").expect("1) Board Open Type (CLOSE)").send("1").send("remote").send("")
                    .expect("2) Contest Auto Ready (NO)").send("2").send("YES").send("")
                    .expect("3) Repeat Game Delay (5)").send("3").send("abc").expect("ERROR: Not a valid Repeat Game Delay, nothing changed").send("")
                    .expect("3) Repeat Game Delay (5)").send("3").send("2").send("")
                    .expect("3) Repeat Game Delay (2)").send("0").send("0");
            assertEquals(0, l.waitFor());
        }
        // The restart must show carol, REMOTE, YES and 2 seconds, so both setting files were
        // written by the first run.
        try (Launcher l = new Launcher(dir)) {
            l.expect("Please select").send("1").expect("Game Type: Nim").expect("Account: carol").expect("StartMode: OPEN");
            l.send("2").expect("Board Open Type: REMOTE").expect("Contest Auto Ready: YES").expect("Repeat Game Delay: 2 second(s)");
            l.send("0");
            assertEquals(0, l.waitFor());
        }
    }

    @Test
    public void hostOnTheLocalServerAndGuestPlayTheSetGamesWhileTheBoardShowsThem() throws Exception {
        // The host asks for LocalServer=YES, two games on a heap of 5 and a browser board. The
        // test later checks that the server is up while the host runs and down once it quits.
        try (Launcher host = new Launcher(folder(tmp.getRoot(), "Account=alice\nLocalServer=YES\nGamesToPlay=2\nHeap=5\n", FAST + "boardOpenType=BROWSER\n"))) {
            host.expect("Please select").send("6").expect("Start Calling Local Server").expect("Wait for Board connecting");
            // The first connection only has to send a "port <n>" message. substring(5) drops "port
            // ", so for "port 40123" the second Board connects to port 40123.
            Board board = new Board(new URI("ws://127.0.0.1:2222"));
            board = new Board(new URI("ws://127.0.0.1:" + board.await("port ").substring(5)));
            // The board's first game message starts with Nim. Only after the page answers
            // initial_board_finish does the host go on to wait for a guest.
            board.await("Nim");
            board.send("initial_board_finish");
            host.expect("Waiting for another player...");

            try (Launcher guest = new Launcher(folder(tmp.getRoot(), "Account=bob\nStartMode=ENTER\n", FAST))) {
                // The guest's room table must show room 1 hosted by alice, with heap 5 and 2
                // games, before index 1 is typed.
                guest.expect("Please select").send("6").expect("|     1 | 1 | alice | 5 | 2 |").expect("Room Index (1 - 1)").send("1");
                guest.expect("Game 1: heap 5").expect("Start Next Game, After").expect("Game 2:")
                        .expect("FINISH 2 GAMES");
                // The host's finish line tallies one win and one loss over the two games.
                host.expect("bob entered the room").expect("FINISH 2 GAMES").expect("Win: 1, Lose: 1");
                // Board messages are the heap left, a comma and the shown text, so this is the
                // first game starting with 5 sticks.
                board.await("5,Game 1: heap 5");
            }

            // Entering the room fails here, and the launcher must return to its menu rather than
            // exit.
            try (Launcher taken = new Launcher(folder(tmp.getRoot(), "Account=carol\nStartMode=ENTER\n", FAST), "1")) {
                taken.expect("Please select").send("6").expect("ENTER ROOM FAILED").expect("Please select").send("0");
            }
            // A wrong password for alice fails the login, and again the launcher stays at its
            // menu.
            try (Launcher wrong = new Launcher(folder(tmp.getRoot(), "Account=alice\nPassword=wrong\nStartMode=ENTER\n", FAST))) {
                wrong.expect("Please select").send("6").expect("LOGIN ACCOUNT FAILED").expect("Please select").send("0");
            }
            // The server the host started stays up until the host quits and is gone after the host
            // exits.
            assertTrue(Launcher.serverUp());
            host.send("0");
            assertEquals(0, host.waitFor());
        }
        assertFalse(Launcher.serverUp());
    }

    @Test
    public void playModePrintsOnlyTheBoardPortAndRoomIdAndGuestPlaysTheGivenRoom() throws Exception {
        // A separate server is started here, and the host runs in -play mode. That mode prints
        // nothing but the board port and then the room ID, each on its own line, as the final
        // output check confirms.
        try (Launcher server = Launcher.server(tmp.getRoot(), "");
                Launcher host = new Launcher(folder(tmp.getRoot(), "Account=alice\nGamesToPlay=1\nHeap=3\n", FAST + "boardOpenType=REMOTE\n"), "-play")) {
            String port = line(host, 1);
            Board board = new Board(new URI("ws://127.0.0.1:" + port));
            board.await("Nim");
            board.send("initial_board_finish");
            // The room ID line is only waited for after the board has answered
            // initial_board_finish.
            String roomID = line(host, 2);

            // The guest joins by room ID in -play mode, plays the single game and exits having
            // printed nothing.
            try (Launcher guest = new Launcher(folder(tmp.getRoot(), "Account=bob\nStartMode=ENTER\n", FAST), "-play", roomID)) {
                assertEquals(0, guest.waitFor());
                assertEquals(0, host.waitFor());
                assertEquals("", guest.output());
                assertEquals(port + "\n" + roomID + "\n", host.output());
                // The board saw the first game start with the host's heap of 3.
                board.await("3,Game 1: heap 3");
            }
        }
    }

    /**
     * Waits up to 60 seconds, polling every 50 ms, until the output begins with count lines of
     * digits, then returns the last of them. A repeated capture group keeps only its final
     * repetition, so for output "40123\n7\n" and count 2 the result is "7". On timeout the
     * assertion fails, with the output so far as its message.
     */
    private static String line(Launcher l, int count) throws InterruptedException {
        Matcher m = Pattern.compile("(?:(\\d+)\n){" + count + "}").matcher("");
        long end = System.currentTimeMillis() + 60_000;
        while (!m.reset(l.output()).lookingAt() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(l.output(), m.lookingAt());
        return m.group(1);
    }

    @Test
    public void contestPlaysEachRoundAfterAutoReadyOrTheContestMenu() throws Exception {
        // The server script sets up one contest named Cup for Nim. Both players use contest rooms
        // with auto ready on.
        try (Launcher server = Launcher.server(tmp.getRoot(), "contest Cup Nim 2 1 3\n");
                Launcher host = new Launcher(folder(tmp.getRoot(), "Account=alice\nRoomType=CONTEST\n", "contestAutoReady=YES\n"));
                Launcher guest = new Launcher(folder(tmp.getRoot(), "Account=bob\nRoomType=CONTEST\n", "contestAutoReady=YES\n"))) {
            // Enter, already typed when the guest's auto-ready starts, opens the contest menu
            guest.expect("Please select").send("6").expect("Room Index (1 - 1)").send("1").expect("Waiting for opponent to enter the room...").send("");
            // The host's contest table must list Cup as entry 1 before the host enters.
            host.expect("Please select").send("6").expect("|   1   |     Cup      |").expect("Room Index (1 - 1)").send("1");
            // 0 leaves the contest menu that the guest's early Enter opened. The host instead
            // auto-readies when its 10-second countdown ends.
            guest.expect("*** Contest Setting ***").send("0");
            host.expect("Auto Ready after 10 seconds").expect("Auto Ready.");
            // Round 1 runs for both players, and each prints its game as Game 1.
            for (Launcher l : new Launcher[] { host, guest }) {
                l.expect("Start Game After 5 second(s)").expect("Game 1:").expect("Waiting for next round...");
            }
            // The guest meets the contest menu again before round 2 and leaves it with 0.
            guest.expect("*** Contest Setting ***").send("0");
            for (Launcher l : new Launcher[] { host, guest }) {
                // Round 2 ends the contest, and both launchers return to the main menu.
                l.expect("Start Game...").expect("Game 1:").expect("Contest Finish").expect("Please select");
            }
        }
    }

    @Test
    public void outdatedGameLibraryIsUpdatedAndAnOutdatedClientIsTold() throws Exception {
        // A newer library is made by copying the installed Nim.jar to web/ and rewriting its
        // manifest to Implementation-Version 2 through a zip file system. The (ClassLoader) null
        // cast picks the newFileSystem(Path, ClassLoader) overload, since a bare null would also
        // match the Map overload on newer JDKs.
        File dir = folder(tmp.getRoot(), "", "");
        File newer = new File(tmp.getRoot(), "web/Nim.jar");
        Launcher.copy(new File(dir, "Library/Nim.jar"), newer);
        try (FileSystem jar = FileSystems.newFileSystem(newer.toPath(), (ClassLoader) null)) {
            Files.write(jar.getPath(JarFile.MANIFEST_NAME), "Manifest-Version: 1.0\nImplementation-Version: 2\n\n".getBytes());
        }

        // The server script names version 2 of Nim with the new jar's URI, so entering a room must
        // first update and reload the library.
        try (Launcher server = Launcher.server(tmp.getRoot(), "version Nim 2 " + newer.toURI());
                Launcher l = new Launcher(dir)) {
            l.expect("Please select").send("6").expect("Start Updating Game Library").expect("Reload Game Library")
                    .expect("Finish Updating Game Library").expect("Waiting for another player...");
        }
        // The installed jar now carries the newer manifest version.
        try (JarFile jar = new JarFile(new File(dir, "Library/Nim.jar"))) {
            assertEquals("2", jar.getManifest().getMainAttributes().getValue("Implementation-Version"));
        }

        // Version 3 points at a jar that does not exist, so the update fails. The user is told to
        // get the latest client and ends at the menu.
        try (Launcher server = Launcher.server(tmp.getRoot(), "version Nim 3 " + new File(tmp.getRoot(), "none.jar").toURI());
                Launcher l = new Launcher(dir)) {
            l.expect("Please select").send("6").expect("ERROR: Update Game Library ERROR")
                    .expect("Please download the latest Client").expect("Please select");
        }
        // A client version demand fails before any library update is started.
        try (Launcher server = Launcher.server(tmp.getRoot(), "version CG 9.9\n");
                Launcher l = new Launcher(dir)) {
            l.expect("Please select").send("6").expect("CG VERSION ERROR").expect("Required Verion: 9.9")
                    .expect("Please download the latest Client").expect("Please select");
            assertFalse(l.output().contains("Start Updating"));
        }
    }

    /** A board page: the messages it gets from the board or distribution server. */
    static class Board extends WebSocketClient {
        /**
         * onMessage fills this on the WebSocket thread, and await drains it on the test thread.
         * Messages that arrive before await is called are kept, not lost.
         */
        private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        /** Connects, trying again while the server is not up yet. */
        Board(URI uri) throws InterruptedException {
            super(uri);
            // Retries up to 100 reconnects, 100 ms apart (about 10 seconds), before failing the
            // test.
            boolean connected = connectBlocking();
            for (int i = 0; !connected; i++) {
                assertTrue("no board server at " + uri, i < 100);
                Thread.sleep(100);
                connected = reconnectBlocking();
            }
        }

        /** The first message, from now on, that starts with the prefix. */
        String await(String prefix) throws InterruptedException {
            // Messages without the prefix are taken off the queue and dropped. Each poll waits up
            // to 60 seconds, so the call only fails after 60 seconds with no message at all,
            // however long non-matching messages keep arriving.
            for (String message; (message = messages.poll(60, TimeUnit.SECONDS)) != null; ) {
                if (message.startsWith(prefix)) {
                    return message;
                }
            }
            throw new AssertionError("no board message " + prefix);
        }

        /**
         * Only messages matter here, so a closed or failed connection shows up as an await
         * timeout.
         */
        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            messages.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
        }
    }
}
