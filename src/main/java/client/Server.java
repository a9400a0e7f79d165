/*
 * Wraps one TCP socket to a game server and exchanges length-prefixed frames over it. The
 * constructor connects within a fixed timeout. The send overloads write a frame built from a
 * Packet or from a bare string. The recv overloads read one frame back into a Packet, return only
 * its text, or wait under a temporary read timeout. Each method logs I/O failures and rethrows
 * them as a Warning of a matching type, and close releases the socket without throwing.
 */
package client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class Server {
    private Socket socket;
    /**
     * Milliseconds allowed for the TCP connect to finish; reads keep the socket default of no
     * limit unless recv(Packet, int) sets one.
     */
    private final int CONNECT_TIMEOUT = 3500;

    public Server(String ip, int port) throws Warning {
        try {
            socket = new Socket();
            // Keep-alive is set before connecting. Any failure, including an unresolvable host or
            // an out-of-range port, is logged and rethrown as SERVER_CONNECT_ERROR.
            socket.setKeepAlive(true);
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
        }
        catch (Exception e) {
            Message.printError("#ERROR: CONNECT TO SERVER");
            Message.printError("#IP: %s, PORT: %d", ip, port);
            Message.printError(ExceptionUtils.getStackTrace(e));
            throw new Warning(Warning.Type.SERVER_CONNECT_ERROR, "CONNECT TO SERVER ERROR");
        }
    }

    // Binary Endian: little endian
    // Text Encoding: UTF-16LE
    // Frame: 4-byte length (action + text), 2-byte action, text

    public void send(Packet packet) throws Warning {
        Message.printInfo("<< %s", packet.toString());
        try {
            // The short action is written low byte first, so action 7 goes out as 07 00.
            byte[] byteAction = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(packet.getAction()).array();
            byte[] byteData = packet.getData().getBytes(StandardCharsets.UTF_16LE);
            // The length field counts the 2 action bytes plus the text bytes. For example, data
            // "ab" is 4 UTF-16LE bytes, so the prefix is 6, sent as 06 00 00 00.
            byte[] byteLength = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(2 + byteData.length).array();
            // A new DataOutputStream wraps the socket stream on each call, and the prefix, action
            // and text are written in that order before flush pushes them out.
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.write(byteLength);
            out.write(byteAction);
            out.write(byteData);
            out.flush();
        }
        catch (IOException e) {
            Message.printError("#ERROR: SEND DATA");
            Message.printError("#%s", packet.toString());
            Message.printError(ExceptionUtils.getStackTrace(e));
            throw new Warning(Warning.Type.SERVER_SEND_ERROR, "SEND TO SERVER ERROR");
        }
    }

    public void send(String data) throws Warning {
        Message.printInfo("<< %s", data);
        try {
            // Builds the same frame as send(Packet), with the action fixed at 7, the value
            // DistributePortSocket uses for its version check.
            byte[] byteAction = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 7).array();
            byte[] byteData = data.getBytes(StandardCharsets.UTF_16LE);
            byte[] byteLength = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(2 + byteData.length).array();
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.write(byteLength);
            out.write(byteAction);
            out.write(byteData);
            out.flush();
        }
        catch (IOException e) {
            Message.printError("#ERROR: SEND DATA");
            Message.printError("#%s", data);
            Message.printError(ExceptionUtils.getStackTrace(e));
            throw new Warning(Warning.Type.SERVER_SEND_ERROR, "SEND TO SERVER ERROR");
        }
    }

    public void recv(Packet packet) throws Warning {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // readInt is big-endian, so reverseBytes turns the little-endian prefix into its
            // value. Bytes 0A 00 00 00 give 10, which is 2 action bytes and 8 text bytes, or four
            // UTF-16 units.
            int length = Integer.reverseBytes(in.readInt());
            short action = Short.reverseBytes(in.readShort());
            // Subtracting the action bytes leaves the text length. A frame whose prefix is 2 has
            // empty text; the zero-length read then returns 0, so the loop ends after one pass.
            length -= 2;

            int data_len = 0;
            byte[] byte_array = new byte[length];
            do {
                // read may return fewer bytes than asked for, so the offset advances by what
                // arrived and the next call asks for the remainder. A return of -1 means the peer
                // closed in the middle of a frame.
                int read_num = in.read(byte_array, data_len, length);
                if (read_num < 0) {
                    throw new EOFException();
                }
                data_len += read_num;
                length -= read_num;
            } while (length > 0);
            String data = new String(byte_array, StandardCharsets.UTF_16LE);

            packet.setAction(action);
            packet.setData(data);
            Message.printInfo(">> %s", packet.toString());
        }
        catch (IOException e) {
            Message.printError("#ERROR: GAME RECV DATA");
            Message.printError("#%s", packet.toString());
            Message.printError(ExceptionUtils.getStackTrace(e));
            throw new Warning(Warning.Type.SERVER_RECV_ERROR, "RECV FROM SERVER ERROR");
        }
    }

    public String recv() throws Warning {
        String data = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = Integer.reverseBytes(in.readInt());
            // The action is read and discarded so that the stream is positioned at the text bytes.
            in.readShort();
            length -= 2;

            int data_len = 0;
            byte[] byte_array = new byte[length];
            do {
                int read_num = in.read(byte_array, data_len, length);
                if (read_num < 0) {
                    throw new EOFException();
                }
                data_len += read_num;
                length -= read_num;
            } while (length > 0);
            data = new String(byte_array, StandardCharsets.UTF_16LE);
            Message.printInfo(">> %s", data);
            return data;
        }
        catch (IOException e) {
            Message.printError("#ERROR: GAME RECV DATA");
            Message.printError("#%s", data);
            Message.printError(ExceptionUtils.getStackTrace(e));
            throw new Warning(Warning.Type.SERVER_RECV_ERROR, "RECV FROM SERVER ERROR");
        }
    }

    public void recv(Packet packet, int timeout) throws Warning {
        int ori_timeout = 0;
        try {
            // The previous timeout is saved so that finally can restore it whether the read
            // succeeds, times out or fails.
            ori_timeout = socket.getSoTimeout();
            // The timeout applies to each blocking read, not to the whole frame; per the Socket
            // API, 0 means wait indefinitely.
            socket.setSoTimeout(timeout);

            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = Integer.reverseBytes(in.readInt());
            short action = Short.reverseBytes(in.readShort());
            length -= 2;

            int data_len = 0;
            byte[] byte_array = new byte[length];
            do {
                int read_num = in.read(byte_array, data_len, length);
                if (read_num < 0) {
                    throw new EOFException();
                }
                data_len += read_num;
                length -= read_num;
            } while (length > 0);
            String data = new String(byte_array, StandardCharsets.UTF_16LE);

            packet.setAction(action);
            packet.setData(data);
            Message.printInfo(">> %s", packet.toString());
        }
        catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so its catch must come before
            // the general one. That order is what reports SERVER_RECV_TIMEOUT rather than
            // SERVER_RECV_ERROR.
            Message.printError("#ERROR: RECV TIMEOUT");
            throw new Warning(Warning.Type.SERVER_RECV_TIMEOUT, "RECV FROM SERVER TIMEOUT");
        }
        catch (IOException e) {
            Message.printError("#ERROR: RECV DATA");
            Message.printError("#%s", packet.toString());
            Message.printError(ExceptionUtils.getStackTrace(e));
            throw new Warning(Warning.Type.SERVER_RECV_ERROR, "RECV FROM SERVER ERROR");
        }
        finally {
            try {
                // A failure to restore the timeout is only logged, so it cannot replace a Warning
                // that is already propagating.
                socket.setSoTimeout(ori_timeout);
            }
            catch (SocketException e) {
                Message.printError(ExceptionUtils.getStackTrace(e));
            }
        }
    }

    public void close() {
        try {
            // The remote address is logged before closing. An IOException is logged, not thrown,
            // so error paths can call close without another handler.
            Message.printInfo("SOCKET (%s) CLOSE", socket.getRemoteSocketAddress());
            socket.close();
        }
        catch (IOException e) {
            Message.printError(ExceptionUtils.getStackTrace(e));
        }
    }
}
