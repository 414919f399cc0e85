/*
 * Stand-in for the HR base platform's ImportBillData: one imported record, its live JSON data (the
 * row's fields under the main entity id), its index in the whole import, its pk, operation type
 * ("new", "update") and where it sits in the sheet.
 */
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;
    private final String mainEntityId;
    private final Integer billIndex;
    private final Object pkId;
    private final String opType;
    private final String sheetName;
    private final int startIndex;
    private final int endIndex;

    public ImportBillData(JSONObject data, String mainEntityId, Integer billIndex, Object pkId, String opType, String sheetName,
                          int startIndex, int endIndex) {
        this.data = data;
        this.mainEntityId = mainEntityId;
        this.billIndex = billIndex;
        this.pkId = pkId;
        this.opType = opType;
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public Integer getBillIndex() {
        return billIndex;
    }

    public Object getPkId() {
        return pkId;
    }

    public String getOpType() {
        return opType;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
