/*
 * The shared base of the position tree lists: an admin-org tree beside a position list. Clicking
 * a node lists the positions of the orgs the template supplies for it, the list's permission
 * field is adminorg, and clicking a row focuses the tree on the row position's admin org (boid).
 */
package kd.hrmp.hbpm.formplugin.web.position;

import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;

/**
 * 岗位组织树列表
 */
public class PositionOrgTreeList extends AdminOrgTreeListTemplate {

    public PositionOrgTreeList() {
        super(new OrgTreeModel(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(),
            OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity(), Boolean.FALSE, Boolean.TRUE, Boolean.TRUE));
    }

    // 按所选组织过滤列表
    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        return new QFilter("adminorg.id", "in", getAllOrgBoIdList());
    }

    // 列表权限控制字段
    @Override
    protected String getListPermProKey() {
        return "adminorg";
    }

    @Override
    protected Long getCurNodeIdByRowClick(ListRowClickEvent evt) {
        return new HRBaseServiceHelper("hbpm_positionhrf7")
                .queryOriginalOne("adminorg.id", evt.getCurrentListSelectedRow().getPrimaryKeyValue()).getLong("adminorg.id");
    }
}
