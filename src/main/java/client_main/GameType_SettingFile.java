/*
 * Keeps the chosen game type as a single gameType property in Setting/GameType_Setting.txt beside
 * the program; show prints it.
 */
package client_main;

import client.Message;
import client.ProgramPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The chosen game type, kept in the Setting folder beside the jar; null while nothing is saved.
 */
class GameType_SettingFile {
    public String gameType;

    private File file = new File(String.format("%s%sSetting", ProgramPath.getProgramPath(), File.separator), "GameType_Setting.txt");

    void readSettingFile() throws Exception {
        // With no file, gameType stays null, so the caller keeps its own default.
        if (!file.exists()) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        // A file without the key also gives null.
        gameType = p.getProperty("gameType");
    }

    void writeSettingFile() throws Exception {
        Properties p = new Properties();
        // gameType must be set first, because Properties rejects a null value with
        // NullPointerException.
        p.setProperty("gameType", gameType);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "Game Type Setting");
        }
    }

    void show() {
        Message.printCLI("Game Type: %s", gameType);
    }
}
