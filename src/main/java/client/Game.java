/*
 * Runs one client session of a board game against a server on its own thread. It logs in, then
 * creates or enters a general room, or picks a contest and goes through the contest ready
 * handshake. It then loops, receiving packets and passing each to the subclass's analysisAction
 * until the rounds are finished. In contest mode it repeats the handshake for each further round
 * the server announces. Subclasses supply the game-specific parts: the search engine, the board
 * server, the room and board strings and the packet action names. The countdown fields are shared
 * between showCountDownDialog and waitTimer, and notify_flag is shared between contest_flow and
 * the two helper threads it starts.
 */
package client;

import io.bretty.console.view.AbstractView;
import io.bretty.console.view.MenuView;
import io.bretty.console.view.ViewConfig;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * <pre>
 * 
 * 游戏界面
 * 
 * 棋类游戏客户端抽象类
 * 
 * </pre>
 */
public abstract class Game extends Thread {
	/**
	 * Every packet goes through SendData and RecvData to this socket wrapper, and both ending
	 * paths of run, as well as close, shut it.
	 */
	protected Server server; // Communication Socket
	protected SettingFile Setting;
	protected Room_SettingFile roomSetting;
	protected Room room;

	protected boolean isCLI; // true: command line version,
								// false: graphics version
	protected boolean isPlay = false; // true: as a player, false: as an
										// observer
	private Integer specific_roomID; // Specific room ID to join
	/**
	 * This class only reads the flag, in the Warning handler; when it is true, the failure message
	 * is not shown.
	 */
	protected boolean isFinishAGame; // Whether finish playing a game
	/**
	 * Checked at the top of each pass of the action loop; once it is true the loop ends, and in
	 * contest mode it is cleared again after the next round's handshake.
	 */
	protected boolean isFinishRounds = false; // Whether finish all rounds
	/**
	 * Set first by close, so that the ending paths of run show neither the finish message nor the
	 * warning.
	 */
	protected boolean isClosing = false;

	/**
	 * Taken from the create-room reply in OPEN mode or from the first field of the chosen room in
	 * ENTER mode.
	 */
	private int RoomID;

	/**
	 * Stays null when the board is configured CLOSE, so every stopWebServer call is guarded by a
	 * null check.
	 */
	protected BoardWebSocketServer board = null; // WebSocket Board
	/**
	 * Only read here, as the "(Rounds/repeatTime)" part of the countdown text.
	 */
	protected int Rounds = 0; // Number of rounds played
	protected ProcessRecord processRecord;

	/**
	 * Length of the countdown in seconds, compared against whole elapsed seconds by the timer
	 * tasks.
	 */
	private int countDown; // Time Delay after finishing a game
	/**
	 * A new timer is made for each countdown, and the same object is the monitor that waitTimer
	 * waits on and the tasks notify on.
	 */
	private Timer CountDownTimer = null;
	private boolean CountDownRunning;

	/**
	 * Created by contest_flow in GUI mode only, and closed or disposed by the error path and by
	 * close.
	 */
	private Contest contest = null;
	private final int CONTEST_COUNT_DOWN = 5; // Countdown before a contest
												// game starts
	private boolean contest_play = true; // Whether continue playing contest
											// round
	private final int CONTEST_AUTOREADY_COUNT_DOWN = 10;
	/**
	 * Set by the CLI auto-ready threads under notify_lock. 0 means undecided, 1 means the user
	 * pressed a key or auto-ready is off (the contest menu opens), and 2 means the countdown ran out
	 * (auto ready).
	 */
	Integer notify_flag = 0;
	/**
	 * Guards notify_flag, so only the first CLI helper thread to decide sets it and wakes the
	 * waiting game thread.
	 */
	private final Object notify_lock = new Object();

	/**
	 * Only stores the arguments; no network activity happens until the thread runs.
	 */
	public Game(Server server, SettingFile Setting,
			Room room, Room_SettingFile roomSetting, boolean isCLI,
			boolean isPlay, Integer roomID) {
		this.Setting = Setting;
		this.room = room;
		this.roomSetting = roomSetting;
		// When no room settings are given, the delay falls back to the contest countdown of 5
		// seconds.
		this.countDown = (this.roomSetting != null) ? this.roomSetting.repeatGameDelay
				: CONTEST_COUNT_DOWN;
		this.server = server;
		this.isCLI = isCLI;
		this.isPlay = isPlay;
		this.specific_roomID = roomID;

		// The field is assigned through the class, so it is shared by all packets, and the Game
		// constructed last decides the action names.
		Packet.Game_ActionName = getActionName();
	}

	@Override
	public void run() {
		try {

			if (!isCLI)
				room.changeTitle("Start Search...");
			else
				Message.printCLI("Start Search...");

			// Start AI engine
			if (Setting.roomType == SettingFile.ROOMTYPE.GENERAL)
				startSearch();

			// Any open type other than CLOSE starts the board server before login, in non-opening
			// mode.
			if (roomSetting.boardOpenType == Room_SettingFile.BoardOpenType.CLOSE)
				board = null;
			else // START BOARD SERVER
			{
				if (!isCLI)
					room.changeTitle("Start Board...");
				startBoard(false, false);
			}

			// Bringing the window to the front and then turning always-on-top off again raises it
			// above other windows once without pinning it there.
			if (!isCLI) {
				room.toFront();
				room.setAlwaysOnTop(true);
			}
			if (!isCLI)
				room.setAlwaysOnTop(false);

			Packet p_send = new Packet();
			Packet p_recv = new Packet();

			if (!isCLI)
				room.changeTitle("Login...");
			else
				Message.printCLI("Login...");
			// LOGIN
			p_send.setAll((short) 2, String.format("%s,%s",
					Setting.account, Setting.password));
			// Login is action 2 with "account,password", and only the reply "1" counts as success;
			// the error log masks the password as ***.
			SendData(p_send);
			RecvData(p_recv);
			if (!p_recv.getData().equals("1")) {
				Message.printError("#ERROR LOGIN ACCOUNT");
				Message.printError("#<< %s,***", Setting.account);
				Message.printError("#>> %s", p_recv.toString());
				throw new Warning(Warning.Type.LOGIN_ERROR,
						String.format("LOGIN ACCOUNT FAILED%s%s",
								System.lineSeparator(),
								"Possible Reason: Account or Password Error."));
			}

			// Kept for the whole contest so that each later round can repeat the handshake under
			// the same contest name.
			String contestName = null;
			if (Setting.roomType == SettingFile.ROOMTYPE.GENERAL) {
				switch (Setting.startMode) {
				case OPEN:
					// CREATE ROOM
					{
						if (!isCLI)
							room.changeTitle("Create Room...");
						else
							Message.printCLI("Create Room...");
						// Action 3 creates the room, and the reply is the new room id; zero or a
						// negative value means failure, and a non-numeric reply raises
						// NumberFormatException rather than a Warning.
						p_send.setAll((short) 3,
								genOpenRoomInfo());
						SendData(p_send);
						RecvData(p_recv);
						if (Integer.parseInt(p_recv.getData()) <= 0) {
							Message.printError("#ERROR CREATE ROOM");
							Message.printError("#<< %s", p_send.toString());
							Message.printError("#>> %s", p_recv.toString());
							throw new Warning(Warning.Type.LOGIN_ERROR,
									"CREATE ROOM FAILED");
						}
						this.RoomID = Integer.parseInt(p_recv.getData());
						Message.printPlay(String.valueOf(RoomID));
					}

					// SET ROOM INITIAL BOARD
					{
						// Action 8 sends "roomID,board"; the first reply field must be "1",
						// otherwise the second field holds the reason shown to the user.
						p_send.setAll((short) 8,
								String.format("%d,%s", RoomID, getInitBoard()));
						SendData(p_send);
						RecvData(p_recv);
						if (!p_recv.getData().split(",")[0].equals("1")) {
							Message.printError("#ERROR SET INITIAL BOARD");
							Message.printError("#<< %s", p_send.toString());
							Message.printError("#>> %s", p_recv.toString());
							throw new Warning(
									Warning.Type.ENTER_ROOM_ERROR,
									String.format("SET ROOM INITIAL BOARD FAILED%s%s",
											System.getProperty("line.separator"),
											p_recv.getData().split(",")[1]));
						}
						if (!isCLI)
							room.changeTitle("Waiting for another player...");
						else
							Message.printCLI("Waiting for another player...");
					}
					break;
				case ENTER:
					// ENTER ROOM
					{
						if (!isCLI)
							room.changeTitle("Enter Room...");
						else
							Message.printCLI("Enter Room...");
						// A null result means the user gave up choosing; the GUI window is then
						// closed and run returns at once.
						List<String> roomInfo = chooseRoomList(!isCLI, isPlay,
								specific_roomID);

						if (roomInfo == null) {
							if (!isCLI)
								room.dispatchEvent(new WindowEvent(
										room, WindowEvent.WINDOW_CLOSING));
							return;
						}

						// The first field of the chosen row is the room id, and the whole row goes
						// to the subclass.
						RoomID = Integer.parseInt(roomInfo.get(0));

						setEnterRoomInfo(roomInfo, true);

						// Action 6 enters the room as "account,roomID,kind", and only the reply
						// "1" is accepted.
						p_send.setAll(
								(short) 6,
								String.format("%s,%d,%d", Setting.account,
										RoomID, getPlayerKind()));
						SendData(p_send);
						RecvData(p_recv);

						if (!p_recv.getData().equals("1")) {
							Message.printError("#ERROR ENTER ROOM");
							Message.printError("#<< %s", p_send.toString());
							Message.printError("#>> %s", p_recv.toString());
							throw new Warning(Warning.Type.ENTER_ROOM_ERROR,
									String.format("ENTER ROOM FAILED%s%s",
											System.lineSeparator(),
											"Possible Reasons: 1. The host has left the room 2. Someone has entered the room"));
						}
						if (!isCLI)
							room.changeTitle("Initial...");
						else
							Message.printCLI("Initial...");
					}
					break;
				default:
					break;
				}
			} else // CONTEST MODE
			{
				List<String> rowInfo = null;

				if (isCLI) {
					Scanner scanner = new Scanner(System.in);
					try {
						GetContestList getContestList = new GetContestList(
								server, Setting, getPlayerKind());
						ArrayList<String> list;
						// Polls the contest list every 2.5 seconds until at least one entry comes
						// back.
						while (true) {
							list = getContestList.get();
							if (list.size() <= 0)
							{
								Message.printCLI("No available Room. Retry...");
								try {
									TimeUnit.MILLISECONDS.sleep(2500);
								} catch (InterruptedException e1) {}
							}

							if (list.size() > 0)
								break;
						}
						// The column width starts at 14, the width of " Contest Name " in the
						// header, and grows to the longest name; for example, a 17-character name
						// widens every name cell to 17.
						int max_length = 14, i, j;
						for (j = 0; j < list.size(); j++)
							max_length = Math.max(list.get(j).length(),
									max_length);

						Message.printCLI("");
						Message.printCLI("| Index | Contest Name |");
						for (i = 0; i < list.size(); i++) {
							Message.printxCLI("|%s|",
									StringUtils.center(
											String.valueOf(i + 1), 7));
							Message.printxCLI(StringUtils.center(
									list.get(i),
									max_length));
							Message.printCLI("|");
						}

						String input = null;
						int index;

						// Repeats the prompt until the input is an integer within 1 to list size;
						// non-numeric input is ignored and asked for again.
						while (true) {
							try {
								Message.printxCLI("Room Index (%d - %d): ",
										1, list.size());
								input = scanner.nextLine();
								index = Integer.parseInt(input);
								if (index <= list.size() && index >= 1)
									break;
							} catch (NumberFormatException e) {
							}
						}

						// Wrapping the name in a one-element list gives it the same shape as the
						// GUI row, whose first field is the contest name.
						rowInfo = Arrays.asList(list.get(index - 1));
					} catch (Warning w) {
						Message.printCLI(w.getMessage());
						throw w;
					}
				} else {
					ContestList contestList = new ContestList(room, server,
							Setting, getPlayerKind());

					// Application-modal, so getChooseRowInfo returns only after the user has
					// chosen or cancelled.
					contestList.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

					rowInfo = contestList.getChooseRowInfo();
					if (rowInfo == null) {
						room.dispatchEvent(new WindowEvent(
								room, WindowEvent.WINDOW_CLOSING));
						return;
					}
				}

				contestName = rowInfo.get(0);
				contest_flow(contestName);
				// Applied after the handshake because the CLI path of contest_flow may switch
				// auto-ready to NO.
				if (!isCLI)
					room.setAutoReady(this.roomSetting.contestAutoReady == Room_SettingFile.ContestAutoReady.YES);
			}

			// GAME FLOW
			while (contest_play) {
				// General mode runs the outer loop once; contest mode keeps looping while the
				// server reports another round.
				if (Setting.roomType == SettingFile.ROOMTYPE.GENERAL)
					contest_play = false;

				// ACTION LOOP
				while (true) {
					// FINISH ROUNDS
					if (isFinishRounds) {
						stopSearch();
						if (Setting.roomType == SettingFile.ROOMTYPE.CONTEST) {
							if (!isCLI) {
								final InfoDialog infoDialog = new InfoDialog(
										room, true);
								// The info dialog is modal, so setVisible below blocks this
								// thread. The worker, started once the dialog has opened, receives
								// the next-round packet in the background and hides the dialog in
								// finally, which releases that block.
								SwingWorker<Void, Void> mySwingWorker = new SwingWorker<Void, Void>() {
									@Override
									protected Void doInBackground()
											throws Exception {
										infoDialog.setInfo("<html><p>Waiting for the next round...</p><p>(Please do not close the client)</p></html>");
										try {
											RecvData(p_recv);
											// The server sends "1" when another contest round
											// follows; any other data ends the contest.
											contest_play = p_recv.getData().equals("1");
										} catch (Warning w) {
											Message.printError(ExceptionUtils
													.getStackTrace(w));
											// A failed receive ends the contest instead of
											// propagating, because this runs on the worker thread.
											contest_play = false;
										} finally {
											infoDialog.setVisible(false);
											infoDialog.dispose();
											System.gc();
										}
										return null;
									}
								};
								infoDialog.addWindowListener(new WindowAdapter() {
									@Override
									public void windowOpened(WindowEvent e) {
										mySwingWorker.execute();
									}
								});
								infoDialog.setVisible(true);
							} else {
								Message.printCLI("Waiting for next round...");
								try {
									// The CLI has no dialog, so it blocks here directly, and a
									// failed receive is rethrown to the run handler.
									RecvData(p_recv);
								} catch (Warning w) {
									Message.printError(ExceptionUtils
											.getStackTrace(w));
									throw w;
								}
								contest_play = p_recv.getData().equals("1");
							}
							// A new round repeats the handshake and clears the finish flag so the
							// action loop starts again; otherwise contest_play is false and the
							// outer loop ends.
							if (contest_play) {
								contest_flow(contestName);
								this.isFinishRounds = false;
							}
						}
						// Leaving the action loop hands the decision to the outer while
						// (contest_play) test.
						break;
					}

					// The action loop ends only when isFinishRounds is set or when receiving or
					// analysisAction throws a Warning.
					RecvData(p_recv);

					analysisAction(p_recv);
				}
			}

			// Normal shutdown: search, board server, socket, then the subclass's closeGame, in the
			// same order as the Warning handler.
			stopSearch();
			if (board != null)
				board.stopWebServer();
			server.close();
			closeGame();

			Message.printInfo("isCLosing: %s", isClosing);
			Message.printInfo("isCLI: %s", isCLI);
			// No finish message is shown when close() started the shutdown.
			if (!isClosing) {
				String message = (Setting.roomType == SettingFile.ROOMTYPE.CONTEST) ? "Contest Finish"
						: String.format("FINISH %d GAMES%s%s",
								this.Setting.repeatTime,
								System.getProperty("line.separator"),
								getFinishInfo());
				if (!isCLI)
					JOptionPane.showMessageDialog(
							room.getState() == Frame.ICONIFIED ? null
									: room, message,
							"FINISH GAMES",
							JOptionPane.INFORMATION_MESSAGE);
				else
					Message.printCLI(message);
			}
		} catch (Warning w) {
			// Cleans up the same resources as the normal path; the warning is shown only if no
			// game was finished and the user did not close the client.
			stopSearch();
			if (board != null)
				board.stopWebServer();
			server.close();
			closeGame();
			if (!isFinishAGame && !isClosing) {

				if (contest != null)
					contest.close();

				if (!isCLI)
					JOptionPane.showMessageDialog(
							room.getState() == Frame.ICONIFIED ? null
									: room, w.getMess(),
							w.getType().name(), JOptionPane.WARNING_MESSAGE);
				else
					Message.printCLI(w.getMess());
			}
		}
	}

	protected void SendData(Packet packet) throws Warning {
		server.send(packet);
	}

	protected void RecvData(Packet packet) throws Warning {
		server.recv(packet);
	}

	/**
	 * Can run on another thread while run is blocked on the socket; closing the socket makes that
	 * blocked receive fail into the Warning handler, which isClosing keeps silent.
	 */
	public void close(InfoDialog infoDialog) {
		isClosing = true;
		closeGame();
		if (infoDialog != null)
			infoDialog.setInfo("Closing The Socket...");
		server.close();
		if (infoDialog != null)
			infoDialog.setInfo("Closing The Search...");
		stopSearch();
		if (infoDialog != null)
			infoDialog.setInfo("Closing The WebServer...");
		if (board != null)
			board.stopWebServer();
		if (contest != null) {
			contest.setVisible(false);
			contest.dispose();
		}
	}

	/**
	 * Unlike the call in run, this passes isOpen true, together with the caller's auto choice.
	 */
	public void openBoard(boolean auto) throws Warning {
		startBoard(true, auto);
	}

	/**
	 * Each task fires at once and then every second, showing countDown minus whole elapsed
	 * seconds; with countDown 3 at 2.4 s elapsed, elapsed is 2, so it shows 1. When elapsed
	 * reaches countDown, the task cancels the timer, clears CountDownRunning and notifies
	 * waitTimer under the timer's monitor.
	 */
	protected void showCountDownDialog() {
		final long startTime = System.currentTimeMillis();
		Message.printCLI("");
		Message.printCLI("");
		TimerTask task = null;
		if (!isCLI) {
			final InfoDialog infoDialog = new InfoDialog(room, true);
			task = new TimerTask() {
				@Override
				public void run() {
					int duringTime = (int) (System.currentTimeMillis() - startTime) / 1000;
					String text = String.format(
							"Start Next Game, After %d second(s). (%d/%d)",
							countDown - duringTime, Rounds,
							Setting.repeatTime);
					room.changeTitle(text);
					infoDialog.setInfo(text);
					if (duringTime >= countDown) {
						CountDownTimer.cancel();
						CountDownRunning = false;
						infoDialog.dispose();
						synchronized (CountDownTimer) {
							CountDownTimer.notifyAll();
						}
					}
				}
			};
			CountDownRunning = true;
			CountDownTimer = new Timer();
			CountDownTimer.scheduleAtFixedRate(task, 0, 1000);
			// The dialog is shown only when the room window is active; otherwise the countdown
			// still runs and updates only the title.
			if (room.isActive())
				infoDialog.setVisible(true);
			else
				infoDialog.setVisible(false);
		} else {
			task = new TimerTask() {
				@Override
				public void run() {
					int duringTime = (int) (System.currentTimeMillis() - startTime) / 1000;
					Message.printCLI("Start Next Game, After %d seconds. (%d/%d)",
							countDown - duringTime, Rounds, Setting.repeatTime);
					if (duringTime >= countDown) {
						Message.printCLI("");
						Message.printCLI("");
						CountDownTimer.cancel();
						CountDownRunning = false;
						synchronized (CountDownTimer) {
							CountDownTimer.notifyAll();
						}
					}
				}
			};
			CountDownRunning = true;
			CountDownTimer = new Timer();
			CountDownTimer.scheduleAtFixedRate(task, 0, 1000);
		}
	}

	protected void waitTimer() {
		// Waits only while a countdown is running. If the countdown finished first, this returns
		// at once instead of waiting for a notify that already happened; the check is repeated
		// under the lock that the countdown holds to notify.
		if (CountDownRunning) {
			synchronized (CountDownTimer) {
				try {
					while (CountDownRunning)
						CountDownTimer.wait();
				} catch (InterruptedException e) {
					Message.printError(ExceptionUtils.getStackTrace(e));
				}
			}
		}
	}

	/**
	 * Repeats the enter, room-info and ready exchange until the server reports both players
	 * present. When reconnect is true, status messages are skipped and the search is not
	 * restarted.
	 */
	private void contest_flow(String contestName) throws Warning {
		Packet p_send = new Packet();
		Packet p_recv = new Packet();

		if (!isCLI) {
			contest = getContestDialog(room, roomSetting);
			// Shown from a separate thread so that making the dialog visible does not hold up the
			// handshake below.
			new Thread(new Runnable() {
				@Override
				public void run() {
					contest.setLocationRelativeTo(room.getState() == Frame.ICONIFIED ? null : room);
					contest.setVisible(true);
				}
			}).start();
		}

		boolean reconnect = false;
		do {
			if (!reconnect) {
				if (!isCLI) {
					room.changeTitle("Enter Room...");
					contest.changeInfo("Enter Room...");
				} else
					Message.printCLI("Enter Room...");
			}

			// Action 14 asks to enter the contest as "contestName,account,kind" and expects "1".
			p_send.setAll(
					(short) 14,
					String.format("%s,%s,%d", contestName, Setting.account,
							getPlayerKind()));
			SendData(p_send);
			RecvData(p_recv);

			if (!p_recv.getData().equals("1")) {
				Message.printError("#ERROR ENTER CONTEST ROOM");
				Message.printError("#<< %s", p_send.toString());
				Message.printError("#>> %s", p_recv.toString());
				throw new Warning(Warning.Type.ENTER_ROOM_ERROR, "ENTER CONTEST ROOM ERROR");
			}

			if (!reconnect) {
				if (!isCLI) {
					room.changeTitle("Waiting for opponent to enter the room...");
					contest.changeInfo("Waiting for opponent to enter the room...");
				} else
					Message.printCLI("Waiting for opponent to enter the room...");
			}

			// The next packet is either action 19 or action 15; action 19 with "0" ends the
			// contest, while action 19 with other data continues into the room-info parsing below.
			RecvData(p_recv);
			if (p_recv.getAction() == 19) {
				// contest ends
				if (p_recv.getData().equals("0")) {
					if (!isCLI)
						contest.close();
					contest_play = false;
					return;
				}
			} else if (p_recv.getAction() != 15) {
				Message.printError("#ERROR GET ROOM INFO");
				Message.printError("#<< %s", p_send.toString());
				Message.printError("#>> %s", p_recv.toString());
				throw new Warning(Warning.Type.SERVER_ACTION_ERROR,
						"GET ROOM INFO ERROR");
			}

			// The first comma field is the room id, and all fields go to setEnterRoomInfo as a
			// non-host.
			int roomID = Integer.parseInt(p_recv.getData().split(",")[0]);

			setEnterRoomInfo(Arrays.asList(p_recv.getData().split(",")), false);
			if (!reconnect) {
				if (!isCLI) {
					room.changeTitle("Please check whether the path of search.exe is correct or not.");
					contest.changeInfo("Please check whether the path of search.exe is correct or not.");
				} else
					Message.printCLI("Please check whether the path of search.exe is correct or not.");
			}

			if (!isCLI) {
				// GUI auto-ready: unless the dialog is already ready, a one-second timer calls
				// setReady once 10 seconds have passed.
				if (roomSetting.contestAutoReady == Room_SettingFile.ContestAutoReady.YES && !contest.checkReady()) {
					final long startTime = System.currentTimeMillis();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							int duringTime = (int) (System.currentTimeMillis() - startTime) / 1000;
							room.changeTitle(String.format("Auto Ready after %d seconds.", CONTEST_AUTOREADY_COUNT_DOWN - duringTime));
							contest.changeInfo(String.format("Auto Ready after %d seconds.", CONTEST_AUTOREADY_COUNT_DOWN - duringTime));
							if (duringTime >= CONTEST_AUTOREADY_COUNT_DOWN) {
								room.changeTitle("Auto Ready.");
								contest.changeInfo("Auto Ready.");
								contest.setReady();
								CountDownTimer.cancel();
								CountDownRunning = false;
							}
						}
					};
					CountDownRunning = true;
					CountDownTimer = new Timer();
					CountDownTimer.scheduleAtFixedRate(task, 0, 1000);
				}
				
				// Blocks until the contest object is notified; the first wake stops the auto-ready
				// timer, and the loop keeps waiting while checkReady is still false.
				synchronized (contest) {
					if (!contest.checkReady()) {
						try {
							contest.wait();
							if (CountDownRunning) {
								CountDownTimer.cancel();
								CountDownRunning = false;
							}
							while (!contest.checkReady()) {
								if (!isCLI) {
									room.changeTitle("Please check whether the path of search.exe is correct or not.");
									contest.changeInfo("Please check whether the path of search.exe is correct or not.");
								} else
									Message.printCLI("Please check whether the path of search.exe is correct or not.");
								contest.wait();
							}
						} catch (InterruptedException e) {
							Message.printError(ExceptionUtils.getStackTrace(e));
							Message.printError("#ERROR WAIT FOR CONFIRM");
						}
					}
				}
			} else {
				// Reset for every pass, because the helper threads stop as soon as the flag is
				// non-zero.
				notify_flag = 0;
				if (roomSetting.contestAutoReady == Room_SettingFile.ContestAutoReady.YES) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							DataInputStream dis = new DataInputStream(System.in);
							try {
								// Polls standard input every 200 microseconds until a key arrives
								// or the other thread has decided, then drains the pending bytes
								// so they do not reach the menu.
								while (dis.available() == 0 && notify_flag == 0) {
									try {
										TimeUnit.MICROSECONDS.sleep(200);
									} catch (InterruptedException e) {
									}
								}
								while (dis.available() > 0) {
									dis.read();
								}
							} catch (IOException e) {
								Message.printError(ExceptionUtils.getStackTrace(e));
							}
							// Only the first thread to get here decides: setting 1 means the user
							// cancelled auto-ready.
							synchronized (notify_lock) {
								if (notify_flag != 0)
									return;
								notify_lock.notifyAll();
								notify_flag = 1;
							}
						}
					}).start();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Prints from 10 down to 0, so the wait is about 11 seconds, and stops
							// early once the key thread has decided.
							for (int i = CONTEST_AUTOREADY_COUNT_DOWN; i >= 0 && notify_flag == 0; --i) {
								Message.printCLI(String.format("Auto Ready after %d seconds. (Press ENTER to cancel.)", i));
								try {
									TimeUnit.SECONDS.sleep(1);
								} catch (InterruptedException e) {
								}
							}
							synchronized (notify_lock) {
								if (notify_flag != 0)
									return;
								notify_lock.notifyAll();
								Message.printCLI("Auto Ready.");
								notify_flag = 2;
							}
						}
					}).start();
					synchronized (notify_lock) {
						try {
							// Either thread may have decided before this thread gets here.
							while (notify_flag == 0)
								notify_lock.wait();
						} catch (InterruptedException e) {
							Message.printError(ExceptionUtils.getStackTrace(e));
						}
					}
				} else
					notify_flag = 1;
				// Cancelling, or having auto-ready off, opens the settings menu and turns
				// auto-ready off for later rounds; goBack is overridden to do nothing.
				if (notify_flag == 1) {
					roomSetting.contestAutoReady = Room_SettingFile.ContestAutoReady.NO;
					ViewConfig viewConfig = new ViewConfig.Builder()
							.setActionSuccessfulMessage("=== Successful ===").build();
					MenuView menu = new MenuView("*** Contest Setting ***",
							"Contest Menu", viewConfig) {

						@Override
						protected void goBack() {
						}
					};
					for (AbstractView v : Setting
							.getContestMenuItems(roomSetting))
						menu.addMenuItem(v);
					menu.display();
				}
			}
			
			// Action 15 reports this player ready as "roomID,account,kind,1".
			p_send.setAll((short) 15, String.format("%d,%s,%d,%d", roomID, Setting.account, getPlayerKind(), 1));
			SendData(p_send);

			// The engine is started only on the first pass, because a reconnect pass reuses the
			// running search.
			if (!reconnect)
				startSearch();
			
			if (!reconnect) {
				if (!isCLI) {
					room.changeTitle("Waiting for opponent...");
					contest.changeInfo("Waiting for opponent...");
				} else
					Message.printCLI("Waiting for opponent...");
			}
			
			RecvData(p_recv);
			
			// The reply must be action 16: "0" means the opponent disconnected and the handshake
			// repeats, "1" means both are ready, and any other data is a format error.
			if (p_recv.getAction() != 16) {
				Message.printError("#ERROR GET ROOM INFO");
				Message.printError("#<< %s", p_send.toString());
				Message.printError("#>> %s", p_recv.toString());
				throw new Warning(Warning.Type.SERVER_ACTION_ERROR, "GET ROOM INFO ERROR");
			}

			if (p_recv.getData().equals("0")) {
				reconnect = true;
				if (!isCLI) {
					room.changeTitle("Opponent disconnected. Waiting for opponent...");
					contest.changeInfo("Opponent disconnected. Waiting for opponent...");
				} else 
					Message.printCLI("Opponent disconnected. Waiting for opponent...");
			} else if (p_recv.getData().equals("1"))
				reconnect = false;
			else {
				Message.printError("#ERROR GET PLAYER READY DATA");
				Message.printError("#<< %s", p_send.toString());
				Message.printError("#>> %s", p_recv.toString());
				throw new Warning(Warning.Type.SERVER_DATA_FORMAT_ERROR, "GET PLAYER READY DATA ERROR");
			}
		} while (reconnect);

		// Counts down from 5 to 1, one second apart, before the game starts.
		for (int i = CONTEST_COUNT_DOWN; i > 0; --i) {
			try {
				if (!isCLI)
					contest.changeInfo(String.format("Start Game After %d second(s)", i));
				else
					Message.printCLI(String.format("Start Game After %d second(s)", i));
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Message.printError(ExceptionUtils.getStackTrace(e));
				Message.printError("#ERROR CONTEST COUNT DOWN");
			}
		}

		if (!isCLI)
			contest.changeInfo("Start Game...");
		else 
			Message.printCLI("Start Game...");
		
		if (!isCLI)
			contest.close();
	}

	/**
	 * Receives every packet of the action loop in run.
	 */
	protected abstract void analysisAction(Packet p) throws Warning;

	/**
	 * Called in run for general rooms, and in contest_flow on each non-reconnect pass.
	 */
	protected abstract void startSearch() throws Warning;

	/**
	 * run passes (false, false); openBoard passes true with the caller's auto choice.
	 */
	protected abstract void startBoard(boolean isOpen, boolean auto)
			throws Warning;

	/**
	 * Payload of the create-room request, action 3.
	 */
	protected abstract String genOpenRoomInfo();

	/**
	 * Sent with actions 6, 14 and 15 and with the contest list requests.
	 */
	protected abstract int getPlayerKind();

	/**
	 * Board text placed after the room id in action 8.
	 */
	protected abstract String getInitBoard() throws Warning;

	/**
	 * run passes true from the ENTER path, and contest_flow passes false with the comma fields of
	 * the room-info packet.
	 */
	protected abstract void setEnterRoomInfo(List<String> roomInfo,
			boolean isHost);

	protected abstract void closeGame();

	protected abstract void stopSearch();

	/**
	 * Stored in Packet.Game_ActionName by the constructor.
	 */
	protected abstract String[] getActionName();

	/**
	 * Returns null when no room is chosen; otherwise the first element is the room id.
	 */
	protected abstract List<String> chooseRoomList(boolean isDialog,
			boolean isPlay, Integer roomID) throws Warning;

	protected abstract Contest getContestDialog(Room room,
			Room_SettingFile roomSetting);

	/**
	 * Appended to the finish message of general rooms.
	 */
	protected abstract String getFinishInfo();

	protected abstract String getSearchInfo();
}
