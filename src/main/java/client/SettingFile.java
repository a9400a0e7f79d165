/*
 * Abstract base for per-game settings. Its instance initializer makes sure a Setting directory
 * exists under the program path before any subclass constructor body runs. Subclasses read, write,
 * show and build console menu items for the public fields declared here.
 */
package client;

import io.bretty.console.view.AbstractView;

import java.io.File;
import java.util.List;

public abstract class SettingFile {
    protected String fileDir;
    {
        fileDir = String.format("%s%sSetting", ProgramPath.getProgramPath(), File.separator);
        File dir = new File(fileDir);
        if (!dir.exists()) {
            // mkdir creates only the final Setting level, so the program path itself must already
            // exist.
            dir.mkdir();
        }
    }
    public String gametype;
    public String fileName;

    public String account;
    public String password;
    public STARTMODE startMode;
    public String ip;
    public boolean localServer;
    public ROOMTYPE roomType;
    public String searchPath;
    public int repeatTime;

    public enum ROOMTYPE {
        GENERAL,
        CONTEST,
    }

    public enum STARTMODE {
        OPEN,
        ENTER,
    }

    public abstract void writeSettingFile() throws Exception;

    public abstract void readSettingFile() throws Exception;

    public abstract void getInitSetting() throws Exception;

    public abstract void setInitSetting() throws Exception;

    public abstract List<AbstractView> getMenuItems(Room_SettingFile roomSetting);

    public abstract List<AbstractView> getContestMenuItems(Room_SettingFile roomSetting);

    public abstract void show();
}
