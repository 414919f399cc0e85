/*
 * Stand-in for the HR base platform's OrgTreeModel: what an org tree is built from (the structure
 * entity, rows adminorg/parentorg, and the org entity) and whether it shows org versions (history
 * tree). The three flags' meaning is not known; they are not kept.
 */
package kd.hr.hbp.common.util.org.model;

public class OrgTreeModel {

    private final String structEntity;
    private final String mainEntity;
    private boolean hisTree;

    public OrgTreeModel(String structEntity, String mainEntity, Boolean flag1, Boolean flag2, Boolean flag3) {
        this.structEntity = structEntity;
        this.mainEntity = mainEntity;
    }

    public String getStructEntity() {
        return structEntity;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    public boolean isHisTree() {
        return hisTree;
    }

    public void setHisTree(boolean hisTree) {
        this.hisTree = hisTree;
    }
}
