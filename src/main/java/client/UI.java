/*
 * Contract for a Swing front end: its panel, settings, tab order, window size and a readiness
 * check against room settings.
 */
package client;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPanel;

public interface UI {
    JPanel getUIPanel();
    String checkAllDone(Room_SettingFile roomSetting);
    SettingFile getSetting();
    Component[] getTabOrder(JButton b);
    Dimension getWindowSize();
}
