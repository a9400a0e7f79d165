/*
 * Shows an application-modal contest dialog with an info line, a Ready button and an AutoStart
 * checkbox, and hands the Ready decision to another thread through the dialog's own monitor. The
 * first Ready press, by the user or through setReady, notifies a thread waiting on the dialog,
 * disables the subclass's components through enableComponent and sets the flag that checkReady
 * reports. Unticking AutoStart also wakes that waiter and stores the choice in the room settings.
 * Closing the window asks for confirmation and then passes the close on to the room, while close()
 * removes that handling before hiding the dialog.
 */
package client;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public abstract class Contest extends JDialog {

    private JLabel Info_Label;
    private boolean isPressed = false;
    private JButton Ready_Button;

    public Contest(Room room, Room_SettingFile roomSetting) {
        setTitle("Contest");
        setSize(550, 300);
        // The window is never closed directly; the listener below asks for confirmation first.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        toFront();
        setModal(true);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] {550, 0};
        gridBagLayout.rowHeights = new int[] {84, 33, 0, 60, 0, 0};
        gridBagLayout.columnWeights = new double[] {1.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[] {0.0, 1.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
        getContentPane().setLayout(gridBagLayout);
        
        Info_Label = new JLabel("INFO");
        Info_Label.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        Info_Label.setHorizontalAlignment(SwingConstants.CENTER);
        GridBagConstraints gbc_Info_Label = new GridBagConstraints();
        gbc_Info_Label.fill = GridBagConstraints.BOTH;
        gbc_Info_Label.insets = new Insets(0, 0, 5, 0);
        gbc_Info_Label.gridx = 0;
        gbc_Info_Label.gridy = 0;
        getContentPane().add(Info_Label, gbc_Info_Label);
        
        JPanel Ready_Panel = new JPanel();
        GridBagConstraints gbc_Ready_Panel = new GridBagConstraints();
        gbc_Ready_Panel.fill = GridBagConstraints.BOTH;
        gbc_Ready_Panel.gridx = 0;
        gbc_Ready_Panel.gridy = 4;
        getContentPane().add(Ready_Panel, gbc_Ready_Panel);
        // Three equal columns: an empty panel on the left keeps the Ready button in the middle,
        // with the AutoStart panel on the right.
        Ready_Panel.setLayout(new GridLayout(1, 3, 0, 0));
        Ready_Panel.add(new JPanel());

        Ready_Button = new JButton("Ready");
        Ready_Button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Holding the dialog's monitor is required for notify and makes the isPressed test
                // and update atomic, so only the first press acts and later clicks return at once.
                synchronized(Contest.this){
                    if(isPressed) return;
                    Ready_Button.setBackground(new Color(153, 153, 153));
                    Ready_Button.setForeground(Color.BLACK);
                    // Wakes one thread waiting on this dialog.
                    Contest.this.notify();
                    enableComponent(false);
                    Ready_Button.setEnabled(false);
                    isPressed = true;
                }
            }
        });
        Ready_Button.setBackground(new Color(30, 144, 255));
        Ready_Button.setContentAreaFilled(false);
        Ready_Button.setOpaque(true);
        Ready_Button.setForeground(Color.WHITE);
        Ready_Button.setFocusable(false);
        Ready_Button.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        Ready_Panel.add(Ready_Button);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                int pResult = JOptionPane.showConfirmDialog(Contest.this, "Do you want to quit the contest?", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (pResult == JOptionPane.YES_OPTION) {
                    setVisible(false);
                    dispose();
                    // Sending a closing event to the room lets the room's own close handling run
                    // after the dialog is gone.
                    room.dispatchEvent(new WindowEvent(room, WindowEvent.WINDOW_CLOSING));
                }
            }
        });
        JPanel AutoReady_Panel = new JPanel();
        Ready_Panel.add(AutoReady_Panel);
        AutoReady_Panel.setLayout(new BoxLayout(AutoReady_Panel,BoxLayout.X_AXIS));
        AutoReady_Panel.add(Box.createHorizontalGlue());
        JCheckBox AutoReady_CheckBox = new JCheckBox("AutoStart");
        AutoReady_CheckBox.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
        AutoReady_CheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The choice is written straight into the shared room settings object.
                if(AutoReady_CheckBox.isSelected())
                    roomSetting.contestAutoReady = Room_SettingFile.ContestAutoReady.YES;
                else{
                    roomSetting.contestAutoReady = Room_SettingFile.ContestAutoReady.NO;
                    // Only unticking wakes a thread waiting on this dialog; ticking the box just
                    // records the setting.
                    synchronized(Contest.this){ Contest.this.notify(); }
                }
            }
        });
        AutoReady_Panel.add(AutoReady_CheckBox);
        // setSelected does not fire the action listener, so restoring the stored setting neither
        // changes it nor wakes a waiter.
        if(roomSetting.contestAutoReady == Room_SettingFile.ContestAutoReady.YES)
            AutoReady_CheckBox.setSelected(true);
        else
            AutoReady_CheckBox.setSelected(false);
    }

    protected void changeInfo(String info){
        Info_Label.setText(info);
        Info_Label.repaint();
    }

    protected boolean checkReady(){
        // Read under the same monitor the Ready listener writes under, so a waiting thread sees
        // the press.
        synchronized(this){ return isPressed; }
    }

    protected void close(){
        // Removing the listeners means the quit confirmation and the forwarded room close
        // registered in the constructor cannot run for this dialog after a programmatic close.
        WindowListener[] listeners = this.getWindowListeners();
        for (int i = 0; i < listeners.length; i++) {
            this.removeWindowListener(listeners[i]);
        }
        setVisible(false);
        dispose();
    }

    public void setReady(){
        // doClick goes through the same listener as a user press, so calling it after the first
        // press has no further effect.
        Ready_Button.doClick();
    }

    protected abstract void enableComponent(boolean enable);
}
