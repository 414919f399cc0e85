/* Stand-in for the HR base platform's OrgTreeDynEnum: the entities an org tree is built from. */
package kd.hr.hbp.common.constants.org;

public enum OrgTreeDynEnum {

    ADMIN_STRUCT("haos_adminstruct"), ADMIN_MAIN_ENTITY("haos_adminorg");

    private final String dynEntity;

    OrgTreeDynEnum(String dynEntity) {
        this.dynEntity = dynEntity;
    }

    public String getDynEntity() {
        return dynEntity;
    }
}
