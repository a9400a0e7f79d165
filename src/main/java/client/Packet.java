package client;

/**
 * One frame of the server connection: an action code and its text.
 */
public class Packet {
    /**
     * Names of the game's own actions by code, set by the running Game.
     */
    public static String[] Game_ActionName;

    private short action;
    private String data = "";

    public void setAll(short action, String data) {
        this.action = action;
        this.data = data;
    }

    public short getAction() {
        return action;
    }

    public String getData() {
        return data;
    }

    public void setAction(short action) {
        this.action = action;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        String name;
        if (Game_ActionName != null && action >= 0 && action < Game_ActionName.length && Game_ActionName[action] != null) {
            name = Game_ActionName[action];
        } else if (action >= 0 && action < Action.Room_ActionName.length) {
            name = Action.Room_ActionName[action];
        } else {
            name = "Action";
        }
        return String.format("%s(%d): %s", name, action, data);
    }
}
