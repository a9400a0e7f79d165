/*
 * Room action names indexed by code, for example 2 is Login and 19 is ContestState;
 * Packet.toString uses them when the game gives no name.
 */
package client;

/**
 * Names of the room server's actions by code.
 */
public class Action {
    public static final String[] Room_ActionName = {
        "Unknown", "RoomServer", "Login", "CreateRoom", "GuestEnter", "RoomList", "EnterRoom",
        "CheckVersion", "SetInitialBoard", "ContestList", "Unknown", "Unknown", "Unknown", "Unknown",
        "EnterContest", "ContestReady", "ContestStart", "Unknown", "Unknown", "ContestState",
    };
}
