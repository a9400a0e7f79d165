/*
 * Runs one game from a library jar in a window. main picks the game type (the saved one, else the
 * first jar by name), loads and reads the game's setting class and the room settings, then calls
 * play. play connects through DistributePortSocket and waits on this object's monitor until the
 * socket reports through startGame or connectError, which set server or errorMessage. With a
 * server, play builds the Room and the Game by reflection and starts the game; main then waits for
 * the game and opens its record list.
 */
package client_main;

import client.Game;
import client.GameRecordList;
import client.Room;
import client.Room_SettingFile;
import client.Server;
import client.SettingFile;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

/**
 * The windowed example: runs the chosen game library's Game in a Room window against the
 * server in its settings (as the launcher connects), then opens the game's record list.
 * Closing the Room ends the game. Start: java -cp client.jar client_main.WindowedExample
 */
public class WindowedExample implements ConnectCallback {
    private Server server;
    private String errorMessage;

    public static void main(String[] args) throws Exception {
        Library lib = new Library();
        ClassLoader loader = WindowedExample.class.getClassLoader();
        String gameType = lib.loadLibrary(loader).get(0);
        GameType_SettingFile gameTypeSetting = new GameType_SettingFile();
        gameTypeSetting.readSettingFile();
        if (gameTypeSetting.gameType != null) {
            gameType = gameTypeSetting.gameType;
        }
        // Example: game type Nim gives nim and then NIM, so the classes loaded are
        // nim.NIM_SettingFile and later nim.NIM_Game and nim.NIM_RecordList.
        String pn = lib.changeGTtoPN(gameType).toUpperCase();
        SettingFile setting = (SettingFile) lib.loadClass(loader, gameType, pn + "_SettingFile", null, null);
        setting.readSettingFile();
        Room_SettingFile roomSetting = new Room_SettingFile();
        roomSetting.readSettingFile();

        Game game = new WindowedExample().play(lib, gameType, setting, roomSetting);
        if (game != null) {
            game.join();
            ((GameRecordList) lib.loadClass(loader, gameType, pn + "_RecordList", null, null)).setVisible(true);
        }
    }

    /**
     * Connects, then starts the game in a new Room; null when the connection failed.
     */
    Game play(Library lib, String gameType, SettingFile setting, Room_SettingFile roomSetting) throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        String version = (String) lib.invokeClassMethod(loader, gameType, "GameInfo", null, "getGameVersion", null, null);
        DistributePortSocket dps = new DistributePortSocket(Main.VERSION, gameType, version, setting.ip, this);
        synchronized (this) {
            dps.start();
            // dps is started while this thread holds the monitor, so its callback cannot notify
            // until wait has released it; otherwise the notify could come first and be lost, and
            // wait would block.
            wait();
        }
        // server stays null only when connectError, not startGame, woke the wait.
        if (server == null) {
            JOptionPane.showMessageDialog(null, errorMessage, "CONNECT ERROR", JOptionPane.WARNING_MESSAGE);
            return null;
        }

        Room room = new Room(gameType);
        Game game = (Game) lib.loadClass(loader, gameType, lib.changeGTtoPN(gameType).toUpperCase() + "_Game",
                new Object[]{ server, setting, room, roomSetting, false, false, null });
        // Closing the Room, by the user or by a dialog that dispatches WINDOW_CLOSING, ends the
        // game.
        room.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                game.close(null);
            }
        });
        room.setVisible(true);
        game.start();
        return game;
    }

    public void startGame(Server server) {
        this.server = server;
        synchronized (this) {
            notify();
        }
    }

    public void connectError(ERROR_CODE code, String errorMessage, String updateURL, String gameType) {
        this.errorMessage = errorMessage;
        synchronized (this) {
            notify();
        }
    }
}
