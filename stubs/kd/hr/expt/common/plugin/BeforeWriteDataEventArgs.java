/*
 * Stand-in for the HR base platform's BeforeWriteDataEventArgs: the live rows about to be written,
 * as template rows (cell index -> cell map with "key" and "val") and as list rows (one value per
 * field caption, in caption order).
 */
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.KeyValue;

public class BeforeWriteDataEventArgs {

    private final List<Map<Integer, Map<String, Object>>> tplDataRows;
    private final List<KeyValue> fieldCaptions;
    private final List<List<Object>> listDataRows;

    public BeforeWriteDataEventArgs(List<Map<Integer, Map<String, Object>>> tplDataRows, List<KeyValue> fieldCaptions,
                                    List<List<Object>> listDataRows) {
        this.tplDataRows = tplDataRows;
        this.fieldCaptions = fieldCaptions;
        this.listDataRows = listDataRows;
    }

    public List<Map<Integer, Map<String, Object>>> getTplDataRows() {
        return tplDataRows;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public List<List<Object>> getListDataRows() {
        return listDataRows;
    }
}
