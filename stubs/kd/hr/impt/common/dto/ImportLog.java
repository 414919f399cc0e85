/*
 * Stand-in for the HR base platform's ImportLog: keeps the row-level messages written to it.
 */
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImportLog {

    public record RowLog(String sheetName, int startIndex, int endIndex, String message) {
    }

    private final List<RowLog> rowLogs = new ArrayList<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rowLogs.add(new RowLog(sheetName, startIndex, endIndex, message));
    }

    public List<RowLog> getRowLogs() {
        return rowLogs;
    }
}
