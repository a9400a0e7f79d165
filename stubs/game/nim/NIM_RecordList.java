package nim;

import client.GameRecordList;
import client.ProgramPath;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN game library (see NIM_Game): the played games, one line a game in
 * Setting/Game_Nim.info: time,opponent,Win|Lose.
 */
public class NIM_RecordList extends GameRecordList {

    public NIM_RecordList() {
        super(fileName());
        setTitle("Nim Records");
    }

    static String fileName() {
        return String.format("%s%sSetting%sGame_Nim.info", ProgramPath.getProgramPath(), File.separator, File.separator);
    }

    @Override
    protected List<String[]> readRecordFile() {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(new File(recordFileName).toPath())) {
                rows.add(line.split(","));
            }
        } catch (IOException e) {
            // no game played yet
        }
        return rows;
    }

    @Override
    protected void setChartSeries() {
        addPieSeries("Win");
        addPieSeries("Lose");
    }

    @Override
    protected void setChartValue() {
        int win = 0, lose = 0;
        for (String[] row : readRecordFile()) {
            if (row[2].equals("Win")) {
                win++;
            } else {
                lose++;
            }
        }
        updatePieValue("Win", win);
        updatePieValue("Lose", lose);
    }

    @Override
    protected String[] getColumnNames() {
        return new String[] { "Time", "Opponent", "Result" };
    }
}
