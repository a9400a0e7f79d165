package client;

import java.util.ArrayList;
import java.util.List;

/**
 * Get room list
 */
public abstract class GetRoomList {
	
	private Server server;
	/**
	 * Applies to each receive separately, not to the whole list.
	 */
	private final int TIMEOUT = 1500;
	
	/**
	 * @param server server connection used for the request
	 */
	public GetRoomList(Server server) {
		this.server = server;
	}
	
	/**
	 * Request the rooms of a game type from the server
	 * @param gametype game type
	 * @return room list, or null if the server did not answer in time
	 * @throws Warning on send or receive error
	 */
	public ArrayList<String> get(String gametype) throws Warning{
		ArrayList<String> rooms = new ArrayList<String>();
		try {
			Packet p_send = new Packet();
			Packet p_recv = new Packet();
			// Request type 5. The reply is a count packet followed by that many room packets, all
			// read into one reused Packet.
			p_send.setAll((short) 5, gametype);
			SendData(p_send);
			RecvData(p_recv);
			int num = Integer.parseInt(p_recv.getData());
			for (int i=0;i<num;i++) {
				RecvData(p_recv);
				rooms.add(p_recv.getData());
			}
		}catch (Warning w) {
			switch (w.getType()) {
				// A timeout on any packet, even mid-list, returns null and drops rooms already
				// read.
				case SERVER_RECV_TIMEOUT:
					return null;
				default:
					System.err.println("#ERROR: RECV DATA ERROR");
					throw w;
			}
		}
		return rooms;
	}
	
	private void SendData(Packet packet) throws Warning{
		server.send(packet);
	}

	private void RecvData(Packet packet) throws Warning{
		server.recv(packet, TIMEOUT);
	}
	
	public abstract String[] getColumnNames();
	
	public abstract String[] changeShowType(String[] roomArray);
	
	public abstract Pair<Boolean, String> checkLegel(List<String> another_room_list);
}
