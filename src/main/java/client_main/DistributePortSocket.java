/*
 * Background thread that asks the distribute server which room server to use. It connects to the
 * given ip on a fixed port and sends a version check. If the check is accepted, it reads the room
 * address, closes that connection, opens a Server to the room and hands it to the callback's
 * startGame. Rejections, unexpected actions, a wrongly shaped address and connection failures end
 * with connectError instead.
 */
package client_main;

import client.Action;
import client.Message;
import client.Packet;
import client.Server;
import client.Warning;

import org.apache.commons.lang3.exception.ExceptionUtils;

class DistributePortSocket extends Thread {
    private ConnectCallback callback;
    private String ip;
    private String clientVersion;
    private String gameVersion;
    private String gameName;
    /**
     * Fixed port of the distribute server; only the ip differs between local and remote mode.
     */
    private static final int distributePort = 4502;

    DistributePortSocket(String clientVersion, String gameName, String gameVersion, String ip, ConnectCallback callback) {
        this.ip = ip;
        this.callback = callback;
        this.clientVersion = clientVersion;
        this.gameVersion = gameVersion;
        this.gameName = gameName;
    }
    public void run() {
        Server server = null;
        try {
            server = new Server(ip, distributePort);
            Packet p = new Packet();
            // The version check payload is the client version, game name and game version
            // separated by commas, sent with action 7.
            String version_data = String.format("%s,%s,%s", clientVersion, gameName, gameVersion);
            p.setAll((short) 7, version_data);
            server.send(p);

            server.recv(p);
            // The reply must carry action 7 again; a first field of "1" means the versions are
            // accepted.
            if (p.getAction() != 7) {
                Message.printError("#ERROR: CONNECT SERVER ACTION ERROR");
                Message.printError("#Expected Action: CheckVersion");
                Message.printError("#Action: %s", Action.Room_ActionName[p.getAction()]);
                server.close();
                callback.connectError(ConnectCallback.ERROR_CODE.ACTION_ERROR, "RECEIVE ACTION ERROR", null, null);
                return;
            }
            else if (!p.getData().split(",")[0].equals("1")) {
                Message.printError("#ERROR: VERSION ERROR");
                Message.printError("#VERSION: %s / %s", clientVersion, gameVersion);
                server.close();
                // A rejected reply carries the game type in field 1, the required version in field
                // 2 and, optionally, an update URL in field 3. For "0,X,2.0" the URL is null
                // because there are only three fields.
                callback.connectError(
                    ConnectCallback.ERROR_CODE.VERSION_ERROR,
                    String.format(
                        "%s VERSION ERROR%sRequired Verion: %s%sYour Version: %s%s",
                        p.getData().split(",")[1],
                        System.getProperty("line.separator"),
                        p.getData().split(",")[2],
                        System.getProperty("line.separator"),
                        clientVersion,
                        System.getProperty("line.separator")
                    ),
                    (p.getData().split(",").length < 4 ? null : p.getData().split(",")[3]),
                    p.getData().split(",")[1]
                );
                return;
            }
            // After acceptance the server sends a second frame with action 1, whose data must
            // split into exactly two fields, "host,port".
            server.recv(p);
            if (p.getAction() != 1) {
                Message.printError("#ERROR: CONNECT SERVER ACTION ERROR");
                Message.printError("#Expected Action: %s", 1);
                Message.printError("#Action: %s", Action.Room_ActionName[p.getAction()]);
                server.close();
                callback.connectError(ConnectCallback.ERROR_CODE.ACTION_ERROR, "RECEIVE ACTION ERROR", null, null);
                return;
            }
            else if (p.getData().split(",").length != 2) {
                Message.printError("#ERROR: RECEIVE DISTRIBUTE PORT FORMAT ERROR");
                Message.printError("#Data: %s", p.getData());
                server.close();
                callback.connectError(ConnectCallback.ERROR_CODE.DISTRIBUTED_PORT_FORMAT_ERROR, "RECEIVE DISTRIBUTE PORT FORMAT ERROR", null, null);
                return;
            }
            // The distribute connection is closed before the room connection opens. For example,
            // data "host,6001" connects to host on port 6001.
            server.close();

            String room_ip = p.getData().split(",")[0];
            int  room_port = Integer.parseInt(p.getData().split(",")[1]);
            Message.printInfo("GET Room IP & PORT Successfully");
            Message.printInfo("Room IP: %s Port: %d", room_ip, room_port);

            server = null;
            server = new Server(room_ip, room_port);
            callback.startGame(server);
        }
        catch (Warning e) {
            Message.printError("#ERROR: CONNECT SERVER");
            Message.printError("#IP: %s, Port: %d", ip, distributePort);
            Message.printError(ExceptionUtils.getStackTrace(e));
            // server may be the distribute connection, the room connection, or null if a connect
            // failed; in every case the reported code is CONNECT_ERROR.
            if (server != null) {
                server.close();
            }
            callback.connectError(ConnectCallback.ERROR_CODE.CONNECT_ERROR, "CONNECT SERVER ERROR", null, null);
        }
    }
}
