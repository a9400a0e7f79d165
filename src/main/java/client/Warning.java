/*
 * Carries a failure category and a message up from network, file and game code. It extends
 * Throwable rather than Exception, so catch (Exception) blocks do not catch it; callers need catch
 * (Warning) or a throws clause.
 */
package client;

public class Warning extends Throwable {
    public enum Type {
        SEARCH_NO_FOUND,
        SEARCH_CONNECT_ERROR,
        SEARCH_FORMAT_ERROR,
        SERVER_CONNECT_ERROR,
        SEARCH_SEND_ERROR,
        SEARCH_RECV_ERROR,
        WRITE_FILE_ERROR,
        READ_FILE_ERROR,
        SEARCH_NO_RESPONSE,
        SERVER_SEND_ERROR,
        SERVER_RECV_ERROR,
        SERVER_ACTION_ERROR,
        SERVER_RECV_TIMEOUT,
        SERVER_DATA_FORMAT_ERROR,
        WEBSERVER_CONNECT_ERROR,
        WEBSERVER_NO_FOUND,
        WEBSERVER_SEND_ERROR,
        WEBSERVER_PORT_USED,
        WEBSERVER_RECV_ERROR,
        WEBSERVER_RECV_TIMEOUT,
        BROWSER_OPEN_ERROR,
        LOGIN_ERROR,
        ENTER_ROOM_ERROR,
        BOARD_FORMAT_ERROR,
    }

    private Type type;
    private String message;

    public Warning(Type t, String m) {
        type = t;
        message = m;
    }

    public Warning() { }

    public void setType(Type t) { type = t; }

    public void setMess(String m) { message = m; }

    public Type getType() { return type; }

    public String getMess() { return message; }

    /**
     * After the no-arg constructor, setType must be called before this method, because type.name()
     * needs a non-null type.
     */
    public String toString() {
        return String.format("Type: %s, Message: %s", type.name(), message);
    }
}
