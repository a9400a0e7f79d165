/*
 * Drives BoardWebSocketServer with real WebSocket clients on loopback. board builds a server with
 * the html name and the close-error hook overridden. The first test covers waiting for pages,
 * receiving in order with time-outs, and sending to all pages; the second covers a taken
 * distribution port.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;

public class BoardWebSocketServerTest {

    private static BoardWebSocketServer board(Room_SettingFile.BoardOpenType type) throws Warning {
        return new BoardWebSocketServer(type, SettingFile.STARTMODE.OPEN, null, null, "Nim", true, false) {
            protected String getHtmlFileName() { return "Nim.html"; }
            protected void boardCloseErrorListener() { }
        };
    }

    /**
     * A page that queues each text it receives; construction fails the test if it is not connected
     * within 10 seconds.
     */
    static class Page extends WebSocketClient {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        Page(int port) throws Exception {
            super(new URI("ws://127.0.0.1:" + port));
            assertTrue(connectBlocking(10, TimeUnit.SECONDS));
        }

        /**
         * Gives null after 10 seconds, so a missing message fails the assertEquals instead of
         * hanging.
         */
        String next() throws InterruptedException {
            return messages.poll(10, TimeUnit.SECONDS);
        }

        public void onOpen(ServerHandshake handshake) { }
        public void onMessage(String message) { messages.add(message); }
        public void onClose(int code, String reason, boolean remote) { }
        public void onError(Exception e) { }
    }

    @Test(timeout = 30000)
    public void boardsAreWaitedForQueuedAndAllSentTo() throws Throwable {
        BoardWebSocketServer board = board(Room_SettingFile.BoardOpenType.REMOTE);
        Thread waiting = new Thread(board::start_and_wait_Connect);
        waiting.start();
        // getPort stays 0 until the server is listening, so the pages can only connect after this
        // loop.
        while (board.getPort() == 0) {
            Thread.sleep(20);
        }
        Page first = new Page(board.getPort()), second = new Page(board.getPort());
        assertEquals("Nim", first.next());
        assertEquals("Nim", second.next());
        // One page reporting initial_board_finish is enough for start_and_wait_Connect to return,
        // which ends the waiting thread.
        first.send("initial_board_finish");
        waiting.join();

        first.send("one");
        first.send("two");
        assertEquals("one", board.recv());
        assertEquals("two", board.recv(1000));
        try {
            // Nothing is queued, so recv(200) throws WEBSERVER_RECV_TIMEOUT.
            board.recv(200);
            fail("no time-out");
        } catch (Warning w) {
            assertEquals(Warning.Type.WEBSERVER_RECV_TIMEOUT, w.getType());
        }

        // Every connected page gets the same text.
        board.send("5,heap");
        assertEquals("5,heap", first.next());
        assertEquals("5,heap", second.next());
        board.stopWebServer();
        assertEquals("exit", first.next());
    }

    @Test(timeout = 10000)
    public void browserBoardDoesNotStartWhenItsDistributionPortIsTaken() throws Throwable {
        // Holds port 2222 on loopback for the whole board start.
        try (ServerSocket taken = new ServerSocket(2222, 1, InetAddress.getLoopbackAddress())) {
            BoardWebSocketServer board = board(Room_SettingFile.BoardOpenType.BROWSER);
            board.start_and_wait_Connect();
            // Starting fails quietly: no exception is thrown and the port stays 0.
            assertEquals(0, board.getPort());
        }
    }
}
