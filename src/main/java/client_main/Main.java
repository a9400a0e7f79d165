/*
 * Any argument other than -play must be a number and becomes the room ID, with the last one
 * winning; the CLI gets null when none is given.
 */
package client_main;

import client.Message;

/**
 * The launcher's start: [-play] [room ID]
 */
public class Main {
    static final String VERSION = "1.0";

    public static void main(String[] args) throws Exception {
        Integer roomID = null;
        for (String arg : args) {
            if (arg.equals("-play")) {
                Message.enable_play = true;
            } else {
                roomID = Integer.valueOf(arg);
            }
        }
        new CLI(VERSION).run(roomID);
    }
}
