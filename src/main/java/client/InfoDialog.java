package client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Information dialog
 */
public class InfoDialog extends JDialog {

	private JLabel label;

	/**
	 * Create the dialog.
	 * @param w owner frame
	 * @param canCancel false means no cancel button to user
	 */
	public InfoDialog(Frame w,boolean canCancel) {
		setSize(430, 120);
		// Undecorated and ignoring close, the dialog can only be closed by Cancel or by the
		// caller.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setModal(true);
		// Application modal: setVisible(true) blocks the caller until the dialog is disposed.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setUndecorated(true);
		// Uses the size set above. An iconified owner has no usable position, so the dialog is
		// centered on screen instead.
		setLocationRelativeTo(w.getState() == Frame.ICONIFIED ? null : w);

		label = new JLabel();
		label.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		label.setHorizontalAlignment(SwingConstants.CENTER);
		getContentPane().setLayout(new BorderLayout(0, 0));
		getContentPane().add(label, BorderLayout.CENTER);

		//cancel button closes this dialog and the owner window
		if(canCancel) {
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			JButton button = new JButton("Cancel");
			button.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
			button.setAlignmentX(Component.CENTER_ALIGNMENT);

			// Dispatching WINDOW_CLOSING runs the owner's own close handling, as if its close box
			// were pressed.
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					//close original dialog
					dispose();
					setVisible(false);
					//ask the owner window to close
					w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
				}
			});
			button.setFocusPainted(false);

			panel.add(button);
			panel.add(Box.createRigidArea(new Dimension(0, 10)));
			getContentPane().add(panel,BorderLayout.SOUTH);
		}
	}

	/**
	 * Set information displayed to user
	 * @param text information message
	 */
	public void setInfo(String text) {
		label.setText(text);
	}
}
