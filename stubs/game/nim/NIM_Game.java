package nim;

import client.BoardWebSocketServer;
import client.Contest;
import client.Game;
import client.GetRoomList;
import client.Message;
import client.Packet;
import client.Pair;
import client.ProgramPath;
import client.Room;
import client.Room_SettingFile;
import client.Server;
import client.SettingFile;
import client.Warning;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * STAND-IN game library: a plain Nim game (take 1 to 3 sticks from a heap, who takes the last
 * wins), so that the launcher and the kit have a game to run. Its own move choice stands in for
 * a search engine. It follows the protocol written at the top of the server stand-in
 * (stubs/server/cglserver/CGLServer.java): 4 guest entered, 20 game start, 21 your turn,
 * 22 take, 23 a take, 24 game over, 25 ready for the next game.
 */
public class NIM_Game extends Game {
    private int heap;
    private int left;
    private boolean tookLast;
    private String opponent = "";
    private int wins, losses;

    public NIM_Game(Server server, SettingFile Setting, Room room, Room_SettingFile roomSetting,
            boolean isCLI, boolean isPlay, Integer roomID) {
        super(server, Setting, room, roomSetting, isCLI, isPlay, roomID);
        heap = ((NIM_SettingFile) Setting).heap;
    }

    @Override
    protected void analysisAction(Packet p) throws Warning {
        String[] f = p.getData().split(",");
        switch (p.getAction()) {
        case 4:
            opponent = f[0];
            show(String.format("%s entered the room", opponent));
            break;
        case 20:
            isFinishAGame = false;
            tookLast = false;
            left = Integer.parseInt(f[0]);
            opponent = f[1].equals(Setting.account) ? f[2] : f[1];
            show(String.format("Game %d: heap %d, %s moves first", Rounds + 1, left, f[1]));
            break;
        case 21: {
            int heapNow = Integer.parseInt(f[0]);
            int take = (heapNow % 4 == 0) ? 1 : heapNow % 4;
            tookLast = (take == heapNow);
            Packet move = new Packet();
            move.setAll((short) 22, String.valueOf(take));
            SendData(move);
            break;
        }
        case 23:
            left = Integer.parseInt(f[0]);
            show(String.format("%s takes %s, %d left", f[1], f[2], left));
            break;
        case 24:
            gameOver(f[1].equals("1"));
            break;
        default:
            Message.printError("#UNKNOWN ACTION %s", p.toString());
            break;
        }
    }

    private void gameOver(boolean roundOver) throws Warning {
        isFinishAGame = true;
        Rounds++;
        if (tookLast) {
            wins++;
        } else {
            losses++;
        }
        try (Writer w = new FileWriter(NIM_RecordList.fileName(), true)) {
            w.write(String.format("%s,%s,%s%n", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), opponent, tookLast ? "Win" : "Lose"));
        } catch (IOException e) {
            throw new Warning(Warning.Type.WRITE_FILE_ERROR, "WRITE GAME RECORD ERROR");
        }
        show(String.format("Game %d: you %s", Rounds, tookLast ? "win" : "lose"));

        if (Setting.roomType == SettingFile.ROOMTYPE.CONTEST ? roundOver : Rounds >= Setting.repeatTime) {
            isFinishRounds = true;
            return;
        }
        showCountDownDialog();
        waitTimer();
        Packet next = new Packet();
        next.setAll((short) 25, "1");
        SendData(next);
    }

    private void show(String text) {
        if (isCLI) {
            Message.printCLI(text);
        } else {
            room.changeTitle(text);
        }
        if (board != null) {
            board.send(String.format("%d,%s", left, text));
        }
    }

    @Override
    protected void startSearch() {
        Message.printInfo("Search started: %s", getSearchInfo());
    }

    @Override
    protected void stopSearch() {
        Message.printInfo("Search stopped");
    }

    @Override
    protected void startBoard(boolean isOpen, boolean auto) throws Warning {
        if (board != null) {
            if (isOpen) {
                BoardWebSocketServer.openWebpage(htmlFileName());
            }
            return;
        }
        board = new BoardWebSocketServer(roomSetting.boardOpenType, Setting.startMode, room, this, Setting.gametype, isCLI, isPlay) {
            @Override
            protected String getHtmlFileName() {
                return htmlFileName();
            }

            @Override
            protected void boardCloseErrorListener() {
                show("The board has closed");
            }
        };
        board.start_and_wait_Connect();
    }

    private static String htmlFileName() {
        return String.format("%s%sLibrary%sNim.html", ProgramPath.getProgramPath(), File.separator, File.separator);
    }

    @Override
    protected String genOpenRoomInfo() {
        return String.format("%s,%d", Setting.gametype, Setting.repeatTime);
    }

    @Override
    protected int getPlayerKind() {
        return 1; // a player
    }

    @Override
    protected String getInitBoard() {
        return String.valueOf(heap);
    }

    /**
     * roomInfo: roomID,other player,heap,games. Game passes isHost true for a general room, whose
     * games count is the host's, and false for a contest round.
     */
    @Override
    protected void setEnterRoomInfo(List<String> roomInfo, boolean isHost) {
        opponent = roomInfo.get(1);
        heap = Integer.parseInt(roomInfo.get(2));
        if (isHost) {
            Setting.repeatTime = Integer.parseInt(roomInfo.get(3));
        } else {
            Rounds = 0;
        }
    }

    @Override
    protected void closeGame() {
        Message.printInfo("Nim closed. %s", getFinishInfo());
    }

    @Override
    protected String[] getActionName() {
        String[] names = new String[26];
        names[20] = "GameStart";
        names[21] = "YourTurn";
        names[22] = "Take";
        names[23] = "TakeDone";
        names[24] = "GameOver";
        names[25] = "NextGame";
        return names;
    }

    /**
     * Rooms open to a guest: the one with the given ID (entered even when not listed, so the server
     * decides), or the one the user chooses; null when the user cancels.
     */
    @Override
    protected List<String> chooseRoomList(boolean isDialog, boolean isPlay, Integer roomID) throws Warning {
        GetRoomList roomList = new GetRoomList(server) {
            @Override
            public String[] getColumnNames() {
                return new String[] { "Room ID", "Host", "Heap", "Games" };
            }

            @Override
            public String[] changeShowType(String[] roomArray) {
                return roomArray; // the server's fields are shown as they are
            }

            @Override
            public Pair<Boolean, String> checkLegel(List<String> another_room_list) {
                try {
                    if (Integer.parseInt(another_room_list.get(2)) > 0 && Integer.parseInt(another_room_list.get(3)) > 0) {
                        return new Pair<>(true, "");
                    }
                } catch (RuntimeException e) {
                }
                return new Pair<>(false, "This room has no heap or no games to play");
            }
        };
        while (true) {
            ArrayList<String> rooms = roomList.get(Setting.gametype);
            List<String> row = null;
            if (roomID != null) {
                row = Arrays.asList(String.valueOf(roomID), "", String.valueOf(heap), String.valueOf(Setting.repeatTime));
                for (String r : (rooms == null ? new ArrayList<String>() : rooms)) {
                    if (r.startsWith(roomID + ",")) {
                        row = Arrays.asList(r.split(","));
                    }
                }
            } else if (rooms == null || rooms.isEmpty()) {
                show("No available Room. Retry...");
                try {
                    TimeUnit.MILLISECONDS.sleep(2500);
                } catch (InterruptedException e) {
                }
                continue;
            } else {
                String[][] shown = new String[rooms.size()][];
                for (int i = 0; i < rooms.size(); i++) {
                    shown[i] = roomList.changeShowType(rooms.get(i).split(","));
                }
                int index = isDialog ? chooseInDialog(roomList.getColumnNames(), shown) : chooseInConsole(roomList.getColumnNames(), shown);
                if (index < 0) {
                    return null;
                }
                row = Arrays.asList(rooms.get(index).split(","));
            }
            Pair<Boolean, String> legal = roomList.checkLegel(row);
            if (legal.getLeft()) {
                return row;
            }
            show(legal.getRight());
            if (roomID != null) {
                return null;
            }
        }
    }

    private int chooseInConsole(String[] columns, String[][] rows) {
        Message.printCLI("| Index | %s |", String.join(" | ", columns));
        for (int i = 0; i < rows.length; i++) {
            Message.printCLI("| %5d | %s |", i + 1, String.join(" | ", rows[i]));
        }
        Scanner scanner = new Scanner(System.in);
        while (true) {
            Message.printxCLI("Room Index (%d - %d): ", 1, rows.length);
            try {
                int index = Integer.parseInt(scanner.nextLine().trim());
                if (index >= 1 && index <= rows.length) {
                    return index - 1;
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    private int chooseInDialog(String[] columns, String[][] rows) {
        JTable table = new JTable(rows, columns);
        int result = JOptionPane.showConfirmDialog(room, new JScrollPane(table), "Room List", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        return result == JOptionPane.OK_OPTION ? table.getSelectedRow() : -1;
    }

    @Override
    protected Contest getContestDialog(Room room, Room_SettingFile roomSetting) {
        return new Contest(room, roomSetting) {
            @Override
            protected void enableComponent(boolean enable) {
                // Nim's contest dialog has no setting of its own beside the kit's
            }
        };
    }

    @Override
    protected String getFinishInfo() {
        return String.format("Win: %d, Lose: %d", wins, losses);
    }

    @Override
    protected String getSearchInfo() {
        return "Nim takes the heap modulo 4 (1 when that is 0)";
    }
}
