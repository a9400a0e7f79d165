/*
 * Runs a small WebSocket server on a fixed port whose only job is to tell each connecting client
 * the board server's real port, as a "port N" text message. It listens on all interfaces for
 * REMOTE boards and on loopback otherwise. Once listening, it asks the board server to open the
 * board page, except in CLI mode. The board server stops it when a board connects.
 */
package client;

import java.net.InetSocketAddress;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

class BoardDistributionServer extends WebSocketServer {
    private int boardPort;
    private BoardWebSocketServer webSocketServer;
    private boolean isCLI;

    BoardDistributionServer(Room_SettingFile.BoardOpenType type, int boardPort, SettingFile.STARTMODE startMode, BoardWebSocketServer webSocketServer, boolean isCLI) {
        super(new InetSocketAddress(type == Room_SettingFile.BoardOpenType.REMOTE ? "0.0.0.0" : "127.0.0.1", startMode == SettingFile.STARTMODE.OPEN ? 2222 : 2223));
        this.boardPort = boardPort;
        this.webSocketServer = webSocketServer;
        this.isCLI = isCLI;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Message.printInfo(">> Distribution Server Close (%d) - %s", code, reason);
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        Message.printError("ERROR: Distribution WebSocket ERROR");
        Message.printError(ExceptionUtils.getStackTrace(e));
    }

    @Override
    public void onMessage(WebSocket conn, String data) {
        Message.printInfo(">> Distribution Server recv: %s", data);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        InetSocketAddress address = conn.getRemoteSocketAddress();
        Message.printInfo(">> Distribution Server Connect Successfully (IP: %s, Port: %d)", address.getAddress().getHostAddress(), address.getPort());
        // boardPort is the board server's OS-chosen port, so a client receives e.g. "port 51234".
        conn.send(String.format("port %d", this.boardPort));
    }

    @Override
    public void onStart() {
        Message.printInfo(">> Distribution Server Start (IP: %s, Port: %d)", getAddress().getAddress().getHostAddress(), getPort());
        // The page is opened only after this server is listening.
        if(!isCLI) webSocketServer.startHTML();
    }

}
