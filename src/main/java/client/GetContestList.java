package client;

import java.util.ArrayList;

/**
 * Get the contests of a game type: a count, then one packet a contest name.
 */
public class GetContestList {
    private Server server;
    private SettingFile setting;
    private int playerKind;

    public GetContestList(Server server, SettingFile setting, int playerKind) {
        this.server = server;
        this.setting = setting;
        this.playerKind = playerKind;
    }

    /**
     * @return contest names
     * @throws Warning on send or receive error
     */
    public ArrayList<String> get() throws Warning {
        ArrayList<String> contests = new ArrayList<String>();
        Packet p = new Packet();
        p.setAll((short) 9, String.format("%s,%d", setting.gametype, playerKind));
        server.send(p);
        server.recv(p);
        int num = Integer.parseInt(p.getData());
        for (int i = 0; i < num; i++) {
            server.recv(p);
            contests.add(p.getData());
        }
        return contests;
    }
}
