/*
 * Checks Server's framing against a raw loopback socket, along with receive time-outs,
 * GetRoomList's count-then-rows reply, and how Packet.toString names actions.
 */
package client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ServerTest {

    @After
    public void noGame() {
        // Game_ActionName is static, so it is reset after each test to keep game names out of the
        // next one.
        Packet.Game_ActionName = null;
    }

    private static byte[] frame(int action, String text) {
        // A frame is little-endian: an int length that covers the action and the text, then the
        // short action, then UTF-16LE text. For 42 that is a length of 6 and 10 bytes in all.
        byte[] data = text.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        return java.nio.ByteBuffer.allocate(6 + data.length).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putInt(2 + data.length).putShort((short) action).put(data).array();
    }

    @Test
    public void packetsAreFramedAndAReplyThatTimesOutGivesNoRoomList() throws Throwable {
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Server server = new Server(InetAddress.getLoopbackAddress().getHostAddress(), peer.getLocalPort());
            try (Socket socket = peer.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();

                Packet p = new Packet();
                // The non-ASCII character checks that text goes out as two-byte UTF-16LE units:
                // three characters make six bytes and a 12-byte frame.
                p.setAll((short) 2, "名,1");
                server.send(p);
                byte[] sent = new byte[frame(2, "名,1").length];
                in.readFully(sent);
                assertArrayEquals(frame(2, "名,1"), sent);

                out.write(frame(3, "42"));
                server.recv(p, 1000);
                assertEquals(3, p.getAction());
                assertEquals("42", p.getData());
                try {
                    server.recv(p, 100);
                    fail("no time-out");
                } catch (Warning w) {
                    assertEquals(Warning.Type.SERVER_RECV_TIMEOUT, w.getType());
                }

                // Only get is used, so the abstract methods just return null.
                GetRoomList rooms = new GetRoomList(server) {
                    public String[] getColumnNames() { return null; }
                    public String[] changeShowType(String[] roomArray) { return null; }
                    public Pair<Boolean, String> checkLegel(List<String> another_room_list) { return null; }
                };
                out.write(frame(5, "2"));
                out.write(frame(5, "1,alice,5,2"));
                out.write(frame(5, "2,bob,7,1"));
                // The count 2 is followed by two rows, which get returns in order.
                assertEquals(Arrays.asList("1,alice,5,2", "2,bob,7,1"), rooms.get("Nim"));
                out.write(frame(5, "2"));
                out.write(frame(5, "1,alice,5,2"));
                // Only one of the two announced rows arrives, so the timed receive for the second
                // runs out and get gives null.
                assertNull(rooms.get("Nim"));
            }
            server.close();
        }
    }

    @Test
    public void packetIsNamedByTheGameFirstThenByTheRoomActions() {
        Packet p = new Packet();
        p.setAll((short) 2, "alice,1");
        assertEquals("Login(2): alice,1", p.toString());
        Packet.Game_ActionName = new String[] { null, null, "Move" };
        // A game name for the same code wins over the room name.
        assertEquals("Move(2): alice,1", p.toString());
        p.setAll((short) 19, "0");
        // 19 lies past the three game names, so the room table names it.
        assertEquals("ContestState(19): 0", p.toString());
        p.setAll((short) 99, "x");
        // A code in neither table is named Action.
        assertEquals("Action(99): x", p.toString());
    }
}
