package nim;

import client.DynActionView;
import client.Message;
import client.Room_SettingFile;
import client.SettingFile;

import io.bretty.console.view.AbstractView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * STAND-IN game library (see NIM_Game): the Nim game's settings, kept in the Setting folder.
 */
public class NIM_SettingFile extends SettingFile {
    public int heap;

    private static final Map<String, String> CHOICES = new LinkedHashMap<>();
    static {
        CHOICES.put("StartMode", " (OPEN / ENTER)");
        CHOICES.put("RoomType", " (GENERAL / CONTEST)");
        CHOICES.put("LocalServer", " (YES / NO)");
    }

    public NIM_SettingFile() {
        gametype = "Nim";
        fileName = String.format("%s%sNim_Setting.txt", fileDir, File.separator);
        getInitSetting();
    }

    @Override
    public void getInitSetting() {
        account = "player";
        password = "1234";
        ip = "127.0.0.1";
        startMode = STARTMODE.OPEN;
        roomType = ROOMTYPE.GENERAL;
        localServer = false;
        repeatTime = 3;
        heap = 21;
        searchPath = "";
    }

    @Override
    public void setInitSetting() throws Exception {
        getInitSetting();
        writeSettingFile();
    }

    @Override
    public void readSettingFile() throws Exception {
        if (!new File(fileName).exists()) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            p.load(in);
        }
        for (String key : p.stringPropertyNames()) {
            set(key, p.getProperty(key));
        }
    }

    @Override
    public void writeSettingFile() throws Exception {
        Properties p = new Properties();
        p.putAll(values());
        try (OutputStream out = new FileOutputStream(fileName)) {
            p.store(out, "Nim Setting");
        }
    }

    @Override
    public void show() {
        for (String key : values().keySet()) {
            Message.printCLI("%s: %s", key, shown(key));
        }
    }

    @Override
    public List<AbstractView> getMenuItems(Room_SettingFile roomSetting) {
        List<AbstractView> items = new ArrayList<>();
        for (String key : values().keySet()) {
            items.add(item(key));
        }
        return items;
    }

    @Override
    public List<AbstractView> getContestMenuItems(Room_SettingFile roomSetting) {
        List<AbstractView> items = new ArrayList<>();
        items.add(item("SearchPath"));
        items.addAll(roomSetting.getMenuItems().subList(1, 2)); // contest auto ready
        return items;
    }

    private Map<String, String> values() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("Account", account);
        values.put("Password", password);
        values.put("ServerIP", ip);
        values.put("StartMode", startMode.name());
        values.put("RoomType", roomType.name());
        values.put("LocalServer", localServer ? "YES" : "NO");
        values.put("GamesToPlay", String.valueOf(repeatTime));
        values.put("Heap", String.valueOf(heap));
        values.put("SearchPath", searchPath);
        return values;
    }

    private void set(String key, String value) {
        switch (key) {
        case "Account": account = value; break;
        case "Password": password = value; break;
        case "ServerIP": ip = value; break;
        case "StartMode": startMode = STARTMODE.valueOf(value.toUpperCase()); break;
        case "RoomType": roomType = ROOMTYPE.valueOf(value.toUpperCase()); break;
        case "LocalServer":
            if (!value.equalsIgnoreCase("YES") && !value.equalsIgnoreCase("NO")) {
                throw new IllegalArgumentException(value);
            }
            localServer = value.equalsIgnoreCase("YES");
            break;
        case "GamesToPlay": repeatTime = Integer.parseInt(value); break;
        case "Heap": heap = Integer.parseInt(value); break;
        case "SearchPath": searchPath = value; break;
        default: break;
        }
    }

    private String shown(String key) {
        return key.equals("Password") ? "***" : values().get(key);
    }

    private AbstractView item(String key) {
        return new DynActionView(String.format("*** %s ***", key), String.format("%s (%s)", key, shown(key))) {
            @Override
            public void action() {
                try {
                    set(key, prompt(String.format("New %s%s: ", key, CHOICES.getOrDefault(key, ""))).trim());
                    Message.printCLI("%s: %s", key, shown(key));
                } catch (RuntimeException e) {
                    Message.printCLI("ERROR: Not a valid %s, nothing changed", key);
                }
            }
        };
    }
}
