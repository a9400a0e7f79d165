package cglserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * STAND-IN for the game server: not the real server, a plain one that does the room work the
 * client asks of it, on loopback only. Start: java -jar CGLServer.jar <port> (LocalServer passes
 * 4502), in the folder that holds server.conf (required versions and contests, format at its top).
 * One port serves the version check and the rooms.
 *
 * Frame: 4-byte little-endian length (action + text), 2-byte little-endian action, UTF-16LE text.
 * Fixed by the client:
 *   7  clientVersion,gameName,gameVersion  -> 7 "1" then 1 "ip,port"; or 7 "0,name,required[,url]"
 *   2  account,password     -> 2 "1"; "0" for a wrong password (a first login registers the account)
 *   3  gameType,games       -> 3 roomID
 *   8  roomID,heap          -> 8 "1" or "0,reason"
 *   5  gameType             -> 5 count, then 5 "roomID,host,heap,games" a room open to a guest
 *   6  account,roomID,kind  -> 6 "1" or "0"
 *   14 contest,account,kind -> 14 "1" or "0"; then 19 "0" (contest over) or, once two players wait,
 *                              15 "roomID,opponent,heap,games"
 *   15 roomID,account,kind,1 (ready) -> 16 "1" when both are ready; 16 "0" if the opponent left
 * Chosen here (the game library stand-in follows it):
 *   9  gameType,kind        -> 9 count, then 9 "contest name" a contest still running
 *   4  account              to the host: a guest has entered; the first game starts
 *   20 heap,first,second    a game starts; the first moves first (the players take turns at that)
 *   21 heap                 your turn
 *   22 n                    take n (1 to 3, at most the heap); a wrong take is asked again
 *   23 heap,account,n       a take, to both
 *   24 winner,roundOver     the game is over: who took the last wins. roundOver 1 ends a contest
 *                           round, followed by 19 "1" (another round: enter with 14 again) or 19 "0"
 *   25 1                    ready for the next game, which starts when both are ready
 * A player who leaves a game ends it for the other (the connection is closed).
 */
public class CGLServer {
    private static final Map<String, String[]> versions = new HashMap<>();
    private static final Map<String, Contest> contests = new LinkedHashMap<>();
    private static final Map<String, String> accounts = new HashMap<>();
    private static final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private static int nextRoomID = 1;
    private static int port;

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 4502;
        Path conf = Paths.get("server.conf");
        if (Files.exists(conf)) {
            for (String line : Files.readAllLines(conf)) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("version")) {
                    versions.put(f[1], f);
                } else if (f[0].equals("contest")) {
                    contests.put(f[1], new Contest(f));
                }
            }
        }
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        System.out.println("CGLServer stand-in listening on port " + port);
        while (true) {
            new Thread(new Player(listener.accept())).start();
        }
    }

    static class Player implements Runnable {
        private Socket socket;
        private String account;
        private Room room;
        private boolean ready;

        Player(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = Integer.reverseBytes(in.readInt());
                    short action = Short.reverseBytes(in.readShort());
                    byte[] text = new byte[length - 2];
                    in.readFully(text);
                    String data = new String(text, StandardCharsets.UTF_16LE);
                    System.out.printf("%s >> %d %s%n", account, action, data);
                    synchronized (CGLServer.class) {
                        handle(action, data.split(",", -1));
                    }
                }
            } catch (IOException | RuntimeException e) {
                synchronized (CGLServer.class) {
                    left();
                }
                close();
            }
        }

        private void handle(short action, String[] f) {
            switch (action) {
            case 7: {
                String[] client = versions.get("CG"), game = versions.get(f[1]);
                if (client != null && !client[2].equals(f[0])) {
                    send(7, "0,CG," + client[2]);
                } else if (game != null && !game[2].equals(f[2])) {
                    send(7, String.format("0,%s,%s%s", f[1], game[2], game.length > 3 ? "," + game[3] : ""));
                } else {
                    send(7, "1");
                    send(1, socket.getLocalAddress().getHostAddress() + "," + port);
                }
                break;
            }
            case 2:
                accounts.putIfAbsent(f[0], f[1]);
                if (accounts.get(f[0]).equals(f[1])) {
                    account = f[0];
                }
                send(2, f[0].equals(account) ? "1" : "0");
                break;
            case 3:
                room = new Room(f[0], Integer.parseInt(f[1]), null);
                room.players.add(this);
                send(3, String.valueOf(room.id));
                break;
            case 8: {
                Room r = rooms.get(Integer.parseInt(f[0]));
                int heap = Integer.parseInt(f[1]);
                if (r != room || heap <= 0) {
                    send(8, "0,The heap must be a positive number of the host's room");
                } else {
                    r.heap = heap;
                    send(8, "1");
                }
                break;
            }
            case 5: {
                List<String> list = new ArrayList<>();
                for (Room r : rooms.values()) {
                    if (r.contest == null && r.gameType.equals(f[0]) && r.heap > 0 && r.players.size() == 1) {
                        list.add(String.format("%d,%s,%d,%d", r.id, r.players.get(0).account, r.heap, r.games));
                    }
                }
                sendList(5, list);
                break;
            }
            case 6: {
                Room r = rooms.get(Integer.parseInt(f[1]));
                if (r == null || r.contest != null || r.heap <= 0 || r.players.size() != 1) {
                    send(6, "0");
                } else {
                    r.players.add(this);
                    room = r;
                    send(6, "1");
                    r.players.get(0).send(4, account);
                    r.start();
                }
                break;
            }
            case 9: {
                List<String> list = new ArrayList<>();
                for (Contest c : contests.values()) {
                    if (c.gameType.equals(f[0]) && c.round < c.rounds) {
                        list.add(c.name);
                    }
                }
                sendList(9, list);
                break;
            }
            case 14: {
                Contest c = contests.get(f[0]);
                send(14, c == null ? "0" : "1");
                if (c != null && c.round >= c.rounds) {
                    send(19, "0");
                } else if (c != null) {
                    c.waiting.add(this);
                    if (c.waiting.size() >= 2) {
                        c.pair();
                    }
                }
                break;
            }
            case 15:
                if (room == null) {
                    send(16, "0");
                    break;
                }
                ready = true;
                if (room.players.get(0).ready && room.players.get(1).ready) {
                    for (Player p : room.players) {
                        p.send(16, "1");
                    }
                    room.start();
                }
                break;
            case 22:
                if (room != null) {
                    room.take(this, f[0]);
                }
                break;
            case 25:
                ready = true;
                if (room != null && room.players.size() == 2 && room.players.get(0).ready && room.players.get(1).ready) {
                    room.start();
                }
                break;
            default:
                break;
            }
        }

        private void left() {
            for (Contest c : contests.values()) {
                c.waiting.remove(this);
            }
            Room r = room;
            if (r == null) {
                return;
            }
            rooms.remove(r.id);
            r.players.remove(this);
            boolean beforeContestStart = r.contest != null && r.played == 0 && r.turn == null;
            for (Player p : r.players) {
                p.room = null;
                if (!beforeContestStart) {
                    p.close();
                } else if (p.ready) {
                    p.ready = false;
                    p.send(16, "0");
                }
            }
        }

        void send(int action, String data) {
            byte[] text = data.getBytes(StandardCharsets.UTF_16LE);
            ByteBuffer frame = ByteBuffer.allocate(6 + text.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(2 + text.length).putShort((short) action).put(text);
            try {
                socket.getOutputStream().write(frame.array());
            } catch (IOException e) {
                close();
            }
        }

        private void sendList(int action, List<String> list) {
            send(action, String.valueOf(list.size()));
            for (String item : list) {
                send(action, item);
            }
        }

        private void close() {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static class Room {
        final int id = nextRoomID++;
        final String gameType;
        final int games;
        final Contest contest;
        final List<Player> players = new ArrayList<>();
        int heap, left, played;
        Player turn;

        Room(String gameType, int games, Contest contest) {
            this.gameType = gameType;
            this.games = games;
            this.contest = contest;
            rooms.put(id, this);
        }

        Player other(Player p) {
            return players.get(players.get(0) == p ? 1 : 0);
        }

        void start() {
            for (Player p : players) {
                p.ready = false;
            }
            left = heap;
            turn = players.get(played % 2);
            for (Player p : players) {
                p.send(20, String.format("%d,%s,%s", left, turn.account, other(turn).account));
            }
            turn.send(21, String.valueOf(left));
        }

        void take(Player p, String n) {
            if (p != turn) {
                return;
            }
            int take;
            try {
                take = Integer.parseInt(n);
            } catch (NumberFormatException e) {
                take = 0;
            }
            if (take < 1 || take > 3 || take > left) {
                p.send(21, String.valueOf(left));
                return;
            }
            left -= take;
            for (Player q : players) {
                q.send(23, String.format("%d,%s,%d", left, p.account, take));
            }
            if (left > 0) {
                turn = other(p);
                turn.send(21, String.valueOf(left));
                return;
            }
            played++;
            turn = null;
            boolean roundOver = contest != null && played >= games;
            for (Player q : players) {
                q.send(24, String.format("%s,%d", p.account, roundOver ? 1 : 0));
            }
            if (roundOver) {
                contest.round++;
                rooms.remove(id);
                for (Player q : players) {
                    q.room = null;
                    q.send(19, contest.round < contest.rounds ? "1" : "0");
                }
            }
        }
    }

    static class Contest {
        final String name, gameType;
        final int rounds, games, heap;
        int round;
        final List<Player> waiting = new ArrayList<>();

        Contest(String[] f) {
            name = f[1];
            gameType = f[2];
            rounds = Integer.parseInt(f[3]);
            games = Integer.parseInt(f[4]);
            heap = Integer.parseInt(f[5]);
        }

        void pair() {
            Room r = new Room(gameType, games, this);
            r.heap = heap;
            for (int i = 0; i < 2; i++) {
                Player p = waiting.remove(0);
                p.room = r;
                p.ready = false;
                r.players.add(p);
            }
            for (Player p : r.players) {
                p.send(15, String.format("%d,%s,%d,%d", r.id, r.other(p).account, heap, r.games));
            }
        }
    }
}
