/*
 * Provides an abstract WebSocket server that a game board page connects to, with a blocking queue
 * for the board's replies. It binds to port 0 so the OS picks the port, then either opens the page
 * itself (REMOTE) or starts a distribution server on a fixed port that advertises the chosen port
 * and opens the page once ready. The expected order is start_and_wait_Connect, which blocks until
 * the board reports "initial_board_finish", then send/recv exchanges, then stopWebServer.
 * Subclasses supply the page file and the reaction to an unexpected close.
 */
package client;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public abstract class BoardWebSocketServer extends WebSocketServer {
    
    /**
     * Filled by onMessage on the socket thread and drained by recv, and guarded by its own monitor
     * rather than by this object, so waiting for data never blocks the connect signal on this.
     */
    private Queue<String> recvData = new LinkedList<>();
    private Room_SettingFile.BoardOpenType type;
    private Room room;
    private Game game;
    private SettingFile.STARTMODE startMode;
    private String gameType;
    /**
     * port_used is set only for BROWSER boards whose fixed distribution port already accepts
     * connections; closing is set by stopWebServer so onClose can tell a requested shutdown from a
     * lost board.
     */
    private boolean isCLI, isPlay, closing, port_used;
    private BoardDistributionServer dis;

    public BoardWebSocketServer(Room_SettingFile.BoardOpenType type, SettingFile.STARTMODE startMode, Room room, Game game, String gameType, boolean isCLI, boolean isPlay) throws Warning{
        // Port 0 lets the OS choose a free port; getPort() reports the chosen one once the server
        // has started.
        super(new InetSocketAddress(type == Room_SettingFile.BoardOpenType.REMOTE ? "0.0.0.0" : "127.0.0.1", 0));
        if(type == Room_SettingFile.BoardOpenType.BROWSER){
            // available returns false when something already accepts connections on 2222 (OPEN) or
            // 2223, e.g. another running instance's distribution server.
            if(!available(startMode == SettingFile.STARTMODE.OPEN ? 2222 : 2223)){
                this.port_used = true;
                if(!isCLI)
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        Message.printError("ERROR: Port is used.");
                        JOptionPane.showMessageDialog(room,
                            String.format("Port %d is already being used.", (startMode == SettingFile.STARTMODE.OPEN ? 2222 : 2223)),
                            "Port ERROR",
                            JOptionPane.INFORMATION_MESSAGE);
                    }
                });
                else
                    Message.printCLI("ERROR: Port is used.");
            }
            else    this.port_used = false;
        }
        this.type = type;
        this.room = room;
        this.game = game;
        this.startMode = startMode;
        this.gameType = gameType;
        this.isCLI = isCLI;
        this.isPlay = isPlay;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Message.printInfo(">> WebSocket Server Close (%d) - %s", code, reason);
        // When the board disconnects on its own, a play-mode game is closed; otherwise the
        // subclass hook decides what to do.
        if(!closing){
            if(this.isPlay)
                game.close(null);
            else
                boardCloseErrorListener();
        }
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        Message.printError("ERROR: WebSocket Server ERROR");
        Message.printError(ExceptionUtils.getStackTrace(e));
    }

    @Override
    public void onMessage(WebSocket conn, String data) {
        Message.printInfo(">> WebSocket Server recv: %s", data);
        // This message is a signal, not data: it is never queued and only releases
        // start_and_wait_Connect, which waits on this object's monitor.
        if(data.equals("initial_board_finish")){
            synchronized(this){ try{this.notifyAll();}catch(Exception e){} }
            return;
        }
        // The message is queued under the reader's lock before a waiting reader is woken, so the
        // reader finds it.
        synchronized(recvData){ recvData.add(data); recvData.notify(); }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        InetSocketAddress address = conn.getRemoteSocketAddress();
        Message.printInfo(">> WebSocket Server Connect Successfully (IP: %s, Port: %d)", address.getAddress().getHostAddress(), address.getPort());
        // Each new board first receives the game type. Stopping the distribution server here means
        // later clients can no longer learn the board port from it.
        conn.send(this.gameType);
        try{
            if(dis != null) dis.stop();
        } catch(Exception e){
            Message.printError("ERROR: Stop Distribution ERROR");
            Message.printError(ExceptionUtils.getStackTrace(e));
        }
    }

    @Override
    public void onStart() {
        Message.printInfo(">> WebSocket Server Start (IP: %s, Port: %d)", getAddress().getAddress().getHostAddress(), getPort());
        // REMOTE boards get no distribution server; startHTML shows the port so the board can be
        // connected by hand. Other types start the distribution server, whose onStart calls back
        // into startHTML.
        if(this.type == Room_SettingFile.BoardOpenType.REMOTE){
            startHTML(); 
        } else {
            this.dis = new BoardDistributionServer(type, getPort(), startMode, this, isCLI);
            // Address reuse lets the fixed port be bound again soon after an earlier distribution
            // server on it was closed.
            this.dis.setReuseAddr(true);
            this.dis.start();
        }
    }

    /**
     * timeout is in milliseconds; 0 waits until a message arrives, while a positive value throws a
     * timeout Warning if the queue is still empty when the wait ends. An interrupted wait is
     * logged and reported as a receive-error Warning.
     */
    public String recv(int timeout) throws Warning{ 
        synchronized(this.recvData){
            // A message already queued is returned at once without waiting.
            if(this.recvData.isEmpty()){
                try {
                    this.recvData.wait(timeout);
                    if(timeout > 0){
                        if(this.recvData.isEmpty())
                            throw new Warning(Warning.Type.WEBSERVER_RECV_TIMEOUT, "WEBSOCKET RECV TIMEOUT");
                    }
                } catch (InterruptedException e) { 
                    Message.printError(ExceptionUtils.getStackTrace(e));
                    throw new Warning(Warning.Type.WEBSERVER_RECV_ERROR, "WEBSOCKET RECV ERROR");
                }
            }
        }
        // Messages are returned in arrival order, since the queue head is removed.
        synchronized(this.recvData){ return this.recvData.remove(); }
    }
    
    public String recv() throws Warning{ return recv(0); }

    public void send(String data){
        Message.printInfo("<< WebSocket Server send: %s", data);
        // broadcast sends to every connected board, not to one connection.
        broadcast(data); 
    }
    
    public void start_and_wait_Connect(){
        // When the fixed port was taken, the server is never started and the caller continues
        // without a board.
        if(this.port_used) return;
        start();
        Message.printInfo(">> Wait for Board connecting");
        Message.printCLI("Wait for Board connecting...");
        // Released either by "initial_board_finish" from the board or by startHTML when the
        // browser could not be opened.
        synchronized(this){ try{this.wait();}catch(Exception e){} }
        Message.printInfo(">> Board connected");
    }

    public void stopWebServer(){
        Message.printInfo(">> Close WebSocket Server");
        // closing must be set before stop(), because stopping fires onClose, which would otherwise
        // close the game or call the error hook.
        closing = true;
        // Boards are told "exit" while the connection is still open.
        send("exit");
        try {
            stop(); 
        } catch (IOException | InterruptedException e) {
            Message.printError(ExceptionUtils.getStackTrace(e));
        }
        if(dis != null){
            try {
                dis.stop();
            } catch (IOException | InterruptedException e) {
                Message.printError(ExceptionUtils.getStackTrace(e));
            }
        }
    }

    /**
     * Tries the desktop browse action on the file's URI first; if that is unsupported or fails, it
     * falls back to rundll32 on Windows, open on macOS or xdg-open on Linux/Unix. It returns false
     * only when launching a fallback command throws; an unrecognised OS is logged and still
     * returns true with nothing launched.
     */
    public static boolean openWebpage(String index){
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                desktop.browse(new File(index).toURI());
                return true;
            } catch (Exception e) {
                Message.printError(ExceptionUtils.getStackTrace(e));
            }
        }
        // fall back to OS-specific commands
        ProcessBuilder p_builder = null;
        Process p = null;
        String os = System.getProperty("os.name").toLowerCase();
        String url = new File(index).getAbsolutePath();
        if (os.contains("win")) {
            try {
                p_builder = new ProcessBuilder("rundll32","url.dll,FileProtocolHandler",url);
                Message.printInfo("Command: %s", String.join(" ", p_builder.command()));
                // Merging stderr into stdout lets the single reader thread below log both streams.
                p_builder.redirectErrorStream(true);
                p = p_builder.start();
            } catch (IOException e) {
                Message.printError(ExceptionUtils.getStackTrace(e));
                return false;
            }
        } else if (os.contains("mac")) {
            try {
                p_builder = new ProcessBuilder("open", url);
                Message.printInfo("Command: %s", String.join(" ", p_builder.command()));
                p_builder.redirectErrorStream(true);
                p = p_builder.start();
            } catch (IOException e) {
                Message.printError(ExceptionUtils.getStackTrace(e));
                return false;
            }
        } else if (os.contains("nix") || os.contains("nux")) {
            try {
                p_builder = new ProcessBuilder("xdg-open", url);
                Message.printInfo("Command: %s", String.join(" ", p_builder.command()));
                p_builder.redirectErrorStream(true);
                p = p_builder.start();
            } catch (IOException e) {
                Message.printError(ExceptionUtils.getStackTrace(e));
                return false;
            }
        } else {
            Message.printInfo("OS: %s", os);
        }
        // The command's output is read and logged on its own thread, so this method returns
        // without waiting for the command to end.
        if(p != null){
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            new Thread(() -> {
                String s = null;
                try {
                    while ((s = stdInput.readLine()) != null)
                        Message.printInfo("Command Output: %s", s);
                } catch (IOException e1) { Message.printError(ExceptionUtils.getStackTrace(e1));}
            }).start();
        }
        return true;
    }

    /**
     * BROWSER boards get the subclass's page opened; if that fails the server is stopped and the
     * connect waiter released. REMOTE boards get the port shown in the room title or, in CLI mode,
     * printed, and additionally emitted through printPlay in play mode. Other types do nothing
     * here.
     */
    public void startHTML(){
        if(this.type == Room_SettingFile.BoardOpenType.BROWSER){
            Message.printInfo(">> start opening browser");
            if(!openWebpage(getHtmlFileName())){
                try {
                    stop();
                } catch (IOException | InterruptedException e) {
                    Message.printError(ExceptionUtils.getStackTrace(e));
                }    
                // No board will send the handshake now, so start_and_wait_Connect is woken here.
                synchronized(this){ this.notifyAll(); }
            }
            Message.printInfo(">> finish opening browser");
        } else if(this.type == Room_SettingFile.BoardOpenType.REMOTE){
            if(!this.isCLI)
                room.changeTitle( String.format("Waiting for board connection at (Port %d)", getPort()));
            else{
                Message.printCLI(String.format("Waiting for board connection at (Port %d)", getPort()));
                if(this.isPlay)
                    Message.printPlay("%d", getPort());
            }
        }
    }

    /**
     * Probes by connecting to localhost: a successful connection means the port is in use and
     * yields false, any IOException yields true.
     */
    private static boolean available(int port) {
        try (Socket ignored = new Socket("localhost", port)) {
            return false;
        } catch (IOException ignored) {
            return true;
        }
    }

    /**
     * Subclasses name the board page file and handle a board that disconnects without a requested
     * shutdown outside play mode.
     */
    protected abstract String getHtmlFileName();
    protected abstract void boardCloseErrorListener();
}
