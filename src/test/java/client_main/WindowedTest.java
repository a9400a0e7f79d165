/*
 * Runs the Swing client against a scripted server started fresh for each test, with a console
 * launcher in -play mode joining room 1 as the guest. Tests find windows and components by polling
 * the showing windows for up to 60 seconds and walking their component trees, and they click
 * buttons on the event thread. start loads the game library before any test asks it for classes.
 * stop closes the server and disposes every window, so a later test cannot find an earlier test's
 * dialogs.
 */
package client_main;

import static client_main.Launcher.TARGET;
import static client_main.Launcher.folder;
import static client_main.Launcher.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import client.Contest;
import client.ContestList;
import client.Game;
import client.GameRecordList;
import client.InfoDialog;
import client.Room;
import client.Room_SettingFile;
import client.SettingFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.knowm.xchart.PieChart;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.style.PieStyler;

/**
 * The windowed example against the server stand-in; a console launcher in play mode is the guest.
 */
public class WindowedTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Launcher server;
    private Library lib = new Library();
    /**
     * The test's class loader, used both to load the library and to look up the game's setting
     * class.
     */
    private ClassLoader loader = getClass().getClassLoader();

    @Before
    public void start() throws Exception {
        // The script defines a contest named Cup for Nim, used by the contest test; the other
        // tests play general rooms on the same server.
        server = Launcher.server(tmp.getRoot(), "contest Cup Nim 1 1 3\n");
        lib.loadLibrary(loader);
    }

    @After
    public void stop() throws Exception {
        server.close();
        // Every window is disposed, including those left by a failed test, so the next test's find
        // cannot pick them up.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    private Launcher guest() throws Exception {
        // Relies on the windowed host's room being room 1 on the fresh server. bob joins it with a
        // 1-second delay between games.
        return new Launcher(folder(tmp.getRoot(), "Account=bob\nStartMode=ENTER\n", "repeatGameDelay=1\n"), "-play", "1");
    }

    private Game play(String account, SettingFile.ROOMTYPE roomType) throws Exception {
        // The game's setting class is loaded by name through the library. Account and room type
        // are then set directly, and the room delay is set to 3 seconds.
        SettingFile setting = (SettingFile) lib.loadClass(loader, "Nim", "NIM_SettingFile", null, null);
        setting.account = account;
        setting.roomType = roomType;
        Room_SettingFile roomSetting = new Room_SettingFile();
        roomSetting.repeatGameDelay = 3;
        // Returns the running Game, which the tests join and check with isAlive once it should
        // have ended.
        return new WindowedExample().play(lib, "Nim", setting, roomSetting);
    }

    @Test
    public void roomTitleFollowsTheGameWithCountdownAndFinishThenTheRecordsReloadAndSwitch() throws Exception {
        // The setting files are written into TARGET before main starts: account win, two games on
        // a heap of 5, and 2 seconds between games.
        write(new File(TARGET, "Setting/Nim_Setting.txt"), "Account=win\nGamesToPlay=2\nHeap=5\n");
        write(new File(TARGET, "Setting/Room_Setting.txt"), "repeatGameDelay=2\n");
        // main blocks while the example runs, so it gets its own thread. A checked exception is
        // rethrown unchecked and ends only that thread.
        Thread example = new Thread(() -> {
            try {
                WindowedExample.main(new String[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        example.start();
        // Titles are recorded only from here on, so the room is first awaited in its waiting
        // state. The list is copy-on-write because the listener adds to it from the event thread
        // while the test reads it.
        Room room = find(Room.class, r -> r.getTitle().equals("Nim - Waiting for another player..."));
        List<String> titles = new CopyOnWriteArrayList<>();
        room.addPropertyChangeListener("title", e -> titles.add((String) e.getNewValue()));

        try (Launcher guest = guest()) {
            // A countdown dialog shows between the two games. After both games, the finish dialog
            // is dismissed with OK.
            InfoDialog countdown = find(InfoDialog.class, d -> true);
            assertTrue(find(countdown, JLabel.class, l -> l.getText().startsWith("Start Next Game, After")) != null);
            Dialog finish = find(Dialog.class, d -> "FINISH GAMES".equals(d.getTitle()));
            assertTrue(find(finish, JLabel.class, l -> l.getText().equals("FINISH 2 GAMES")) != null);
            click(find(finish, AbstractButton.class, b -> b.getText().equals("OK")));
        }
        // The recorded titles must cover the guest entering, the countdown and the second game's
        // result.
        assertTrue(titles.toString(), titles.contains("Nim - bob entered the room"));
        assertTrue(titles.toString(), titles.stream().anyMatch(t -> t.startsWith("Nim - Start Next Game, After")));
        assertTrue(titles.toString(), titles.stream().anyMatch(t -> t.startsWith("Nim - Game 2: you")));

        // The records dialog appears once the games end, and its table must hold one row per line
        // of the record file.
        Dialog records = find(Dialog.class, d -> "Nim Records".equals(d.getTitle()));
        example.join(10000);
        File file = new File(TARGET, "Setting/Game_Nim.info");
        int played = Files.readAllLines(file.toPath()).size();
        JTable table = find(records, JTable.class, t -> true);
        assertEquals(played, table.getRowCount());
        // One more record is appended by hand, and Reload must reread the file, raising both the
        // row count and the Total label by one.
        Files.write(file.toPath(), "2026-01-01 00:00:00,bob,Win\n".getBytes(), StandardOpenOption.APPEND);
        click(find(records, AbstractButton.class, b -> b.getText().equals("Reload")));
        assertEquals(played + 1, table.getRowCount());
        assertTrue(find(records, JLabel.class, l -> l.getText().equals("Total: " + (played + 1))) != null);

        // Switch toggles the pie labels from percentages to values and back.
        PieChart chart = (PieChart) find(records, XChartPanel.class, p -> true).getChart();
        assertEquals(PieStyler.AnnotationType.Percentage, chart.getStyler().getAnnotationType());
        click(find(records, AbstractButton.class, b -> b.getText().equals("Switch")));
        assertEquals(PieStyler.AnnotationType.Value, chart.getStyler().getAnnotationType());
        click(find(records, AbstractButton.class, b -> b.getText().equals("Switch")));
        assertEquals(PieStyler.AnnotationType.Percentage, chart.getStyler().getAnnotationType());

        // a record file named without its folder, and not there yet
        new GameRecordList("Game_None.info") {
            protected List<String[]> readRecordFile() { return new ArrayList<>(); }
            protected void setChartSeries() { }
            protected void setChartValue() { }
            protected String[] getColumnNames() { return new String[] { "Time" }; }
        }.dispose();
    }

    @Test
    public void cancelInTheCountdownClosesTheRoomAndEndsTheGame() throws Exception {
        // Cancel in the countdown after game 1 must end the game thread within 10 seconds and
        // dispose both the room and the dialog.
        Game game = play("win", SettingFile.ROOMTYPE.GENERAL);
        Room room = find(Room.class, r -> r.getTitle().equals("Nim - Waiting for another player..."));
        try (Launcher guest = guest()) {
            InfoDialog countdown = find(InfoDialog.class, d -> true);
            click(find(countdown, AbstractButton.class, b -> b.getText().equals("Cancel")));
            game.join(10000);
            assertFalse(game.isAlive());
            assertFalse(room.isDisplayable());
            assertFalse(countdown.isDisplayable());
        }
    }

    @Test
    public void contestIsChosenInTheListAndReadiedInTheContestDialog() throws Exception {
        // Two windowed players, win and dow, both in contest rooms.
        Game first = play("win", SettingFile.ROOMTYPE.CONTEST), second = play("dow", SettingFile.ROOMTYPE.CONTEST);
        // For each player a contest list is found, and Cup is selected on the event thread and
        // entered.
        for (int i = 0; i < 2; i++) {
            ContestList list = find(ContestList.class, d -> true);
            SwingUtilities.invokeAndWait(() -> find(list, JList.class, l -> true).setSelectedIndex(0));
            assertEquals("Cup", find(list, JList.class, l -> true).getSelectedValue());
            click(find(list, AbstractButton.class, b -> b.getText().equals("Enter")));
        }
        for (int i = 0; i < 2; i++) {
            // Requiring an enabled Ready button steers the second pass to the dialog not yet
            // readied, provided Ready is disabled once clicked.
            Contest contest = find(Contest.class, c -> find(c, AbstractButton.class, b -> b.getText().equals("Ready") && b.isEnabled()) != null);
            click(find(contest, AbstractButton.class, b -> b.getText().equals("Ready")));
        }
        for (int i = 0; i < 2; i++) {
            // Both players' finish dialogs must say Contest Finish, and each is dismissed with OK.
            Dialog finish = find(Dialog.class, d -> "FINISH GAMES".equals(d.getTitle()) && d.isShowing()
                    && find(d, JLabel.class, l -> l.getText().equals("Contest Finish")) != null);
            click(find(finish, AbstractButton.class, b -> b.getText().equals("OK")));
        }
        // Each game thread gets up to 10 seconds to end, and both must have ended.
        first.join(10000);
        second.join(10000);
        assertFalse(first.isAlive() || second.isAlive());
    }

    private static void click(AbstractButton button) throws Exception {
        // invokeAndWait runs doClick on the event thread and returns after the click's listeners
        // have run.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /** Waits for a showing window's component of this type that passes the test. */
    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Class<T> type, Predicate<T> test) throws InterruptedException {
        // Polls 600 times, 100 ms apart (about 60 seconds), searching only showing windows in
        // Window.getWindows order, and returns the first match. If nothing matches in time, it
        // fails with an error naming the type.
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                T found = w.isShowing() ? find(w, type, test) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The component of this type in c that passes the test, or null. */
    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
        // The search is depth-first: the component itself is tested before its children. The test
        // is only applied after isInstance has checked the type, so the casts hold.
        if (type.isInstance(c) && test.test((T) c)) {
            return (T) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
