/*
 * Holds three room settings with their defaults and moves them to and from a properties file under
 * Setting beside the program. show prints the current values, and getMenuItems builds one console
 * entry per setting that prompts, parses, assigns and reprints. Changes made from the menu stay in
 * memory until writeSettingFile is called.
 */
package client;

import io.bretty.console.view.AbstractView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * The room settings, kept in the Setting folder beside the jar.
 */
public class Room_SettingFile {
    public enum BoardOpenType {
        CLOSE,
        BROWSER,
        REMOTE,
    }

    public enum ContestAutoReady {
        YES,
        NO,
    }

    public BoardOpenType boardOpenType = BoardOpenType.CLOSE;
    public ContestAutoReady contestAutoReady = ContestAutoReady.NO;
    public int repeatGameDelay = 5; // seconds between two games

    /**
     * Resolves to the program folder's Setting/Room_Setting.txt, fixed when the object is made.
     */
    private File file = new File(String.format("%s%sSetting", ProgramPath.getProgramPath(), File.separator), "Room_Setting.txt");

    public void readSettingFile() throws Exception {
        // With no file, every default is kept.
        if (!file.exists()) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        // A missing key keeps the current value; a bad enum name or number throws, and any field
        // read before it stays changed.
        boardOpenType = BoardOpenType.valueOf(p.getProperty("boardOpenType", boardOpenType.name()));
        contestAutoReady = ContestAutoReady.valueOf(p.getProperty("contestAutoReady", contestAutoReady.name()));
        repeatGameDelay = Integer.parseInt(p.getProperty("repeatGameDelay", String.valueOf(repeatGameDelay)));
    }

    public void writeSettingFile() throws Exception {
        Properties p = new Properties();
        p.setProperty("boardOpenType", boardOpenType.name());
        p.setProperty("contestAutoReady", contestAutoReady.name());
        p.setProperty("repeatGameDelay", String.valueOf(repeatGameDelay));
        // Creates the Setting folder on the first save.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "Room Setting");
        }
    }

    public void show() {
        Message.printCLI("Board Open Type: %s", boardOpenType);
        Message.printCLI("Contest Auto Ready: %s", contestAutoReady);
        Message.printCLI("Repeat Game Delay: %d second(s)", repeatGameDelay);
    }

    public List<AbstractView> getMenuItems() {
        List<AbstractView> items = new ArrayList<>();
        // Input is upper-cased, so browser selects BROWSER.
        items.add(item("Board Open Type", boardOpenType, "CLOSE / BROWSER / REMOTE", v -> boardOpenType = BoardOpenType.valueOf(v.toUpperCase())));
        items.add(item("Contest Auto Ready", contestAutoReady, "YES / NO", v -> contestAutoReady = ContestAutoReady.valueOf(v.toUpperCase())));
        items.add(item("Repeat Game Delay", repeatGameDelay, "seconds", v -> repeatGameDelay = Integer.parseInt(v)));
        return items;
    }

    private AbstractView item(String name, Object value, String choices, Consumer<String> change) {
        // The value shown in the entry's name is formatted once, when the entry is built.
        return new DynActionView(String.format("*** %s ***", name), String.format("%s (%s)", name, value)) {
            @Override
            public void action() {
                try {
                    // Surrounding spaces are trimmed first, so " yes " is read as YES.
                    change.accept(prompt(String.format("%s (%s): ", name, choices)).trim());
                    show();
                } catch (RuntimeException e) {
                    Message.printCLI("ERROR: Not a valid %s, nothing changed", name);
                }
            }
        };
    }
}
