package client;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The game's window. Its title shows the game's state. The kit's dialogs close the game by
 * dispatching WINDOW_CLOSING to it, so the code that creates the Room ends the game there.
 */
public class Room extends JFrame {
    private String gameType;
    private JLabel autoReady_Label;

    public Room(String gameType) {
        this.gameType = gameType;
        setSize(600, 150);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        autoReady_Label = new JLabel();
        autoReady_Label.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        autoReady_Label.setHorizontalAlignment(SwingConstants.CENTER);
        getContentPane().add(autoReady_Label, BorderLayout.CENTER);
        changeTitle("Ready");
        setAutoReady(false);
    }

    public void changeTitle(String state) {
        setTitle(String.format("%s - %s", gameType, state));
    }

    public void setAutoReady(boolean autoReady) {
        autoReady_Label.setText(String.format("Contest Auto Ready: %s", autoReady ? "ON" : "OFF"));
    }
}
