/* Stand-in for the host platform's BizDataEventArgs: a plug-in may set the new page's data entity. */
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {

    private Object dataEntity;

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }
}
