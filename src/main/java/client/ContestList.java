/*
 * Lists the server's contests in a dialog over the Room. GetContestList fetches them on each call
 * to getChooseRowInfo, and Enter stores the selected line before disposing the dialog.
 */
package client;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog to choose a contest of the server.
 */
public class ContestList extends JDialog {
    private GetContestList getContestList;
    private JList<String> contest_List = new JList<String>();
    private List<String> chooseRowInfo = null;

    public ContestList(Room room, Server server, SettingFile setting, int playerKind) {
        super(room, "Contest List");
        getContestList = new GetContestList(server, setting, playerKind);
        // Closing or Cancel disposes the dialog without touching chooseRowInfo, which keeps its
        // earlier value, null at first.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setSize(400, 300);
        setLocationRelativeTo(room);

        contest_List.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        getContentPane().add(new JScrollPane(contest_List), BorderLayout.CENTER);

        JPanel panel = new JPanel();
        JButton enter_Button = new JButton("Enter");
        enter_Button.addActionListener(e -> {
            // Enter with nothing selected does nothing and leaves the dialog open.
            if (contest_List.getSelectedValue() != null) {
                // The whole selected line becomes the only element of the list.
                chooseRowInfo = Arrays.asList(contest_List.getSelectedValue());
                dispose();
            }
        });
        JButton cancel_Button = new JButton("Cancel");
        cancel_Button.addActionListener(e -> dispose());
        panel.add(enter_Button);
        panel.add(cancel_Button);
        getContentPane().add(panel, BorderLayout.SOUTH);
    }

    /**
     * Shows the contests and waits for the choice.
     * @return the chosen row (first field: contest name), or null when cancelled or closed
     */
    public List<String> getChooseRowInfo() throws Warning {
        // A Warning from the server request is thrown before the dialog is shown.
        contest_List.setListData(getContestList.get().toArray(new String[0]));
        setVisible(true);
        return chooseRowInfo;
    }
}
