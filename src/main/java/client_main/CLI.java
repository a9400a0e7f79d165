/*
 * Drives the console launcher. The constructor loads the game library list, the chosen game type,
 * that game's settings and the room settings, then registers a shutdown hook that closes any
 * running game or local server and saves both setting files. run builds the menu tree. Its Start
 * Game action asks the game library for a version, may start a local server, then hands the
 * connection to a DistributePortSocket thread and blocks until that thread reports back through
 * startGame or connectError. A version error for a game triggers a library update and a retry;
 * success loads and runs the game class on the room connection.
 */
package client_main;

import client.DynMenuView;
import client.Game;
import client.LocalServer;
import client.Message;
import client.Room_SettingFile;
import client.Server;
import client.SettingFile;

import io.bretty.console.view.AbstractView;
import io.bretty.console.view.ActionView;
import io.bretty.console.view.MenuView;
import io.bretty.console.view.ViewConfig;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class CLI implements ConnectCallback {
    private String VERSION;
    private Library lib;
    private DistributePortSocket dps;
    private ArrayList<String> games;
    private GameType_SettingFile gameTypeSetting;
    private SettingFile setting;
    private Room_SettingFile roomSetting;
    /**
     * These result fields are written by the DistributePortSocket thread inside the callbacks and
     * read by the menu thread after its wait returns.
     */
    private ERROR_CODE error_code;
    private String errorMessage;
    private String errorGameType;
    private String updateURL;
    private boolean success;
    private Server server;
    private Game game;
    private LocalServer localserver;

    CLI(String VERSION) throws Exception {
        this.VERSION = VERSION;
        // The load order matters: loadGameType falls back to the first loaded game, and
        // loadGameSetting chooses its class from that game type.
        loadLibrary();
        loadGameType();
        loadGameSetting();
        loadRoomSetting();
        // The hook runs when the JVM shuts down, including after the System.exit in run, so
        // setting changes made during the session are written out.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                if (game != null) {
                    game.close(null);
                }
                if (localserver != null) {
                    localserver.closeLocalServer();
                }
                try {
                    setting.writeSettingFile();
                    roomSetting.writeSettingFile();
                } catch (Exception e) {
                    Message.printError(ExceptionUtils.getStackTrace(e));
                }

                Message.printCLI("");
                Message.printCLI("");
                Message.printDecCLI("Shutting down...");
            }
        });
    }

    void run(Integer specific_roomID) {
        try {
            ViewConfig viewConfig = new ViewConfig.Builder().setActionSuccessfulMessage("=== Successful ===").build();
            MenuView rootMenu = new MenuView(String.format("*** Launcher V%s ***", VERSION), "Main Menu", viewConfig);
            rootMenu.addMenuItem(new ActionView("*** Settings ***", "Show Settings", viewConfig) {
                @Override
                public void executeCustomAction() {
                    gameTypeSetting.show();
                    setting.show();
                }
            });
            rootMenu.addMenuItem(new ActionView("*** Room Settings ***", "Show Room Settings", viewConfig) {
                @Override
                public void executeCustomAction() {
                    roomSetting.show();
                }
            });

            MenuView gameTypeMenu = new MenuView("*** Game Type ***", "Change Game Type", viewConfig);
            rootMenu.addMenuItem(gameTypeMenu);
            // Choosing an entry only saves the type to the game type file. The settings object
            // held in setting is loaded in the constructor and after an update, not here.
            for (String g : games) {
                gameTypeMenu.addMenuItem(new ActionView(String.format("*** %s ***", g), g, viewConfig) {
                    @Override
                    public void executeCustomAction() {
                        try {
                            gameTypeSetting.gameType = g;
                            gameTypeSetting.writeSettingFile();
                        } catch (Exception e) {
                            actionFailed();
                            return;
                        }

                        actionSuccessful();
                    }
                });
            }

            rootMenu.addMenuItem(new DynMenuView("*** Game Setting ***", "Change Game Setting", viewConfig) {
                @Override
                public void dynamic() {
                    // Items are rebuilt each time the menu opens. Clearing first avoids duplicates
                    // and picks up the current setting object, which an update may have replaced.
                    menuItems.clear();
                    for (AbstractView v : setting.getMenuItems(roomSetting)) {
                        addMenuItem(v);
                    }
                }
            });
            rootMenu.addMenuItem(new DynMenuView("*** Room Setting ***", "Change Room Setting", viewConfig) {
                @Override
                public void dynamic() {
                    menuItems.clear();
                    // The room menu is rebuilt the same way from the current room settings.
                    for (AbstractView v : roomSetting.getMenuItems()) {
                        addMenuItem(v);
                    }
                }
            });
            ActionView startGame_ActionView = new ActionView("*** Start Game ***", "Start Game", viewConfig) {
                @Override
                public void executeCustomAction() {
                    // Each pass makes one connection attempt; the loop repeats only after a
                    // successful library update that followed a VERSION_ERROR.
                    while (true) {
                        String game_version = null;
                        try {
                            // The version comes from the selected game library's
                            // GameInfo.getGameVersion, called by reflection, and is sent to the
                            // distribute server to be checked.
                            game_version = (String)lib.invokeClassMethod(CLI.this.getClass().getClassLoader(), gameTypeSetting.gameType, "GameInfo", null, "getGameVersion", null, null);
                        } catch (Exception e) {
                            Message.printCLI("ERROR: Game Library ERROR");
                            actionFailed();
                            goBack();
                            return;
                        }
                        // A local server is started at most once per CLI, and only when local mode
                        // is on and the start mode is OPEN. The one-second pause comes before the
                        // distribute connection is attempted.
                        if (setting.localServer && setting.startMode == SettingFile.STARTMODE.OPEN && localserver == null) {
                            Message.printCLI("Start Calling Local Server");
                            Message.printInfo("Start Calling Local Server");
                            try {
                                localserver = new LocalServer();
                                localserver.startLocalServer();
                                try { TimeUnit.MILLISECONDS.sleep(1000); }
                                catch (InterruptedException e1) { }
                            } catch (Exception e) {
                                Message.printCLI("ERROR: Start Local Server Error");
                                // localserver is reset to null so that a later attempt tries to
                                // start it again.
                                localserver = null;
                                actionFailed();
                                goBack();
                                return;
                            }
                            Message.printCLI("Finish Calling Local Server");
                            Message.printInfo("Finish Calling Local Server");
                        }
                        dps = new DistributePortSocket(VERSION, gameTypeSetting.gameType, game_version, (setting.localServer ? "127.0.0.1" : setting.ip), CLI.this);
                        // started while holding the lock so the callback's notify cannot come before wait
                        synchronized (dps) {
                            dps.start();
                            try { dps.wait(); }
                            catch (InterruptedException e) { }
                        }
                        // On success the loop ends and the game is loaded below. Any error other
                        // than VERSION_ERROR is reported and also ends the loop; success stays
                        // false, so no game is loaded.
                        if (success || error_code != ERROR_CODE.VERSION_ERROR) {
                            if (!success) {
                                Message.printCLI(String.format("ERROR: %s", errorMessage));
                                actionFailed();
                                goBack();
                            }
                            break;
                        }
                        // errorGameType is field 1 of the server's version reply. For "CG" the
                        // user is told to get a new client instead of updating the library; for
                        // example, a reply of "0,CG,2.0" ends here.
                        if (errorGameType.equals("CG")) {
                            Message.printCLI(String.format("ERROR: %s", errorMessage));
                            Message.printDecCLI("Please download the latest Client");
                            actionFailed();
                            goBack();
                            break;
                        }
                        try {
                            // The libraries are closed before Update runs against updateURL and
                            // reloaded afterwards, so the next pass asks the reloaded library for
                            // its version. setting is also replaced with the reloaded game's
                            // settings.
                            lib.closeAll();
                            Message.printCLI("Start Updating Game Library");

                            Update update = new Update(updateURL, null, null);
                            update.run();

                            Message.printCLI("Reload Game Library");
                            loadLibrary();
                            loadGameSetting();
                            Message.printCLI("Finish Updating Game Library");
                        } catch (Exception e) {
                            Message.printCLI("ERROR: Update Game Library ERROR");
                            Message.printDecCLI("Please download the latest Client");
                            Message.printError(ExceptionUtils.getStackTrace(e));
                            actionFailed();
                            goBack();
                            break;
                        }
                    }

                    if (success) {
                        game = null;
                        try {
                            // The class name is the game type's package name in upper case plus
                            // "_Game". The server passed in is the room connection delivered by
                            // startGame.
                            game = (Game)lib.loadClass(
                                CLI.this.getClass().getClassLoader(), gameTypeSetting.gameType,
                                String.format("%s_Game", lib.changeGTtoPN(gameTypeSetting.gameType).toUpperCase()),
                                new Object[]{ server, setting, null, roomSetting, true, Message.enable_play, specific_roomID }
                            );
                        } catch (Exception e) {
                            Message.printCLI("ERROR: Game Class Error");
                            Message.printError(ExceptionUtils.getStackTrace(e));
                            actionFailed();
                            goBack();
                            return;
                        }

                        game.run();
                        // In play mode the process exits right after the game, so the success
                        // message is shown only in menu mode.
                        if (!Message.enable_play) {
                            actionSuccessful();
                        }
                    }
                }
            };
            rootMenu.addMenuItem(startGame_ActionView);
            // With enable_play the menu is skipped: the start action runs once, then
            // System.exit(0) ends the process and triggers the shutdown hook.
            if (Message.enable_play) {
                startGame_ActionView.executeCustomAction();
                Thread.currentThread().interrupt();
                System.exit(0);
            }
            else {
                rootMenu.display();
            }
        } catch (Exception e) {
            Message.printError(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Runs on the DistributePortSocket thread. The fields are set before notify inside the same
     * monitor, so the menu thread sees them once its wait returns.
     */
    public void startGame(Server server) {
        this.success = true;
        this.server = server;
        synchronized (dps) {
            dps.notify();
        }
    }

    /**
     * Also runs on the DistributePortSocket thread. updateURL and gameType are passed as null for
     * every error except VERSION_ERROR.
     */
    public void connectError(ERROR_CODE code, String errorMessage, String updateURL, String gameType) {
        this.success = false;
        this.error_code = code;
        this.errorMessage = errorMessage;
        this.errorGameType = gameType;
        this.updateURL = updateURL;
        synchronized (dps) {
            dps.notify();
        }
    }

    private void loadLibrary() throws Exception {
        try {
            lib = new Library();
            // games holds the names lib reports; loadGameType needs it to be non-empty when no
            // game type is saved.
            games = lib.loadLibrary(getClass().getClassLoader());
        } catch (Exception e) {
            Message.printCLI("Loading Library --- ERROR");
            throw e;
        }
        Message.printCLI("Loading Library --- OK");
    }

    private void loadGameType() throws Exception {
        try {
            gameTypeSetting = new GameType_SettingFile();
            gameTypeSetting.readSettingFile();
            // A game type read as null falls back to the first entry of games.
            if (gameTypeSetting.gameType == null) {
                gameTypeSetting.gameType = games.get(0);
            }
        } catch (Exception e) {
            Message.printCLI("Loading GameType Setting File --- ERROR");
            throw e;
        }
        Message.printCLI("Loading GameType Setting File --- OK");
    }

    private void loadGameSetting() throws Exception {
        try {
            // The settings class name follows the same rule as the game class: the package name in
            // upper case plus "_SettingFile", loaded from the game library and then filled from
            // its file.
            setting = (SettingFile)lib.loadClass(getClass().getClassLoader(), gameTypeSetting.gameType, String.format("%s_SettingFile", lib.changeGTtoPN(gameTypeSetting.gameType).toUpperCase()), null, null);
            setting.readSettingFile();
        } catch (Exception e) {
            Message.printCLI("Loading Game Setting File --- ERROR");
            throw e;
        }
        Message.printCLI("Loading Game Setting File --- OK");
    }

    private void loadRoomSetting() throws Exception {
        try {
            roomSetting = new Room_SettingFile();
            roomSetting.readSettingFile();
        } catch (Exception e) {
            Message.printCLI("Loading Room Setting File --- ERROR");
            throw e;
        }
        Message.printCLI("Loading Room Setting File --- OK");
    }
}
