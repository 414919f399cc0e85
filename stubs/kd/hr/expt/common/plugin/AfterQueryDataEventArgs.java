/*
 * Stand-in for the HR base platform's AfterQueryDataEventArgs: the queried objects to be exported.
 */
package kd.hr.expt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryDataEventArgs {

    private final List<DynamicObject> dataList;

    public AfterQueryDataEventArgs(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }
}
