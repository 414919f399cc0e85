/*
 * Stand-in for the HR base platform's ImportLog: keeps the row-level messages written to it.
 */
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImportLog {

    /** One row-level message: the sheet and first row it was written for. */
    public static class RowLog {

        private final String sheetName;
        private final int startIndex;

        RowLog(String sheetName, int startIndex) {
            this.sheetName = sheetName;
            this.startIndex = startIndex;
        }

        public String getSheetName() {
            return sheetName;
        }

        public int getStartIndex() {
            return startIndex;
        }
    }

    private final List<RowLog> rowLogs = new ArrayList<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rowLogs.add(new RowLog(sheetName, startIndex));
    }

    public List<RowLog> getRowLogs() {
        return rowLogs;
    }
}
