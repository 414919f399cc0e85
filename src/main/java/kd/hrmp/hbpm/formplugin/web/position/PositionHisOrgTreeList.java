/*
 * Drives the admin-org tree beside the position history query. Clicking a node filters positions
 * by the org ids the template supplies. The search date is read from the page cache. Clicking a
 * list row maps the row's position back to an admin org id, which is returned to the template as
 * the current node.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;

/**
 * 岗位历史版本查询页面的组织树列表插件
 */
public final class PositionHisOrgTreeList extends AdminOrgTreeListTemplate {

    public PositionHisOrgTreeList() {
        super(new OrgTreeModel(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(),
            OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity(), Boolean.FALSE, Boolean.TRUE, Boolean.TRUE));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 标识允许展示未来日期
        getPageCache().put("is_show_future_date", "true");
    }

    // 按所选组织过滤列表
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        // Matches positions whose admin org is in the id list from the template's
        // getAllOrgBoIdList.
        return new QFilter("adminorg.id", "in", getAllOrgBoIdList());
    }

    // 列表权限控制字段
    protected String getListPermProKey() {
        return "adminorg";
    }

    protected boolean isShowDisableAndSearchDate() {
        return Boolean.TRUE;
    }

    public Date getDateParam() {
        // The cached searchdate is a JSON LocalDate; when it is absent, the current date is used
        // instead.
        String searchDateStr = getPageCache().get("searchdate");
        if (searchDateStr == null) {
            return HRDateTimeUtils.getNowDate();
        }

        LocalDate searchDate = JSON.parseObject(searchDateStr, LocalDate.class);
        // The date is truncated to the start of its day so it can be compared with the whole-day
        // bsed and bsled bounds.
        return HRDateTimeUtils.truncateDate(HRDateTimeUtils.localDate2Date(searchDate));
    }

    public boolean isInCludeChild() {
        return getModel().getDataEntity(true).getBoolean("chkincludechild");
    }

    protected Long getCurNodeIdByRowClick(ListRowClickEvent evt) {
        // The clicked row's primary key is parsed through its string form, so a non-numeric key
        // throws NumberFormatException.
        Long pkId =
            Long.valueOf(evt.getCurrentListSelectedRow().getPrimaryKeyValue().toString());
        HRBaseServiceHelper positionServiceHelper =
                new HRBaseServiceHelper("hbpm_positionhrf7");
        // Reads the position's admin org business id; the org lookups below are keyed by it.
        DynamicObject dyn = positionServiceHelper.queryOriginalOne("adminorg.id", pkId);
        long adminorgBoId = dyn.getLong("adminorg.id");
        HRBaseServiceHelper adminorgServiceHelper = new HRBaseServiceHelper("haos_adminorg");

        // For the current date, the org row fetched by id gives its sourcevid. For any other date,
        // a non-current version of that business id is looked up instead.
        if (isCurNowDate()) {
            DynamicObject adminOrgCurrent = adminorgServiceHelper.queryOriginalOne("id, sourcevid",
                adminorgBoId);
            if (adminOrgCurrent != null) {
                return adminOrgCurrent.getLong("sourcevid");
            }
        } else {
            QFilter bofilter = new QFilter("boid", "=", adminorgBoId);
            QFilter iscurrentversion = new QFilter("iscurrentversion", "=", "0");
            // The version must be to-be-effective or effecting, and its bsed to bsled range must
            // contain the search date, with both bounds inclusive. For example, a version covering
            // one whole month matches any search date inside that month.
            QFilter datastatus = new QFilter("datastatus", "in",
                Arrays.asList(HisModelDataStatusEnum.TO_BE_EFFECT.getStatus(),
                HisModelDataStatusEnum.EFFECTING.getStatus())); // 待生效或生效中的版本
            QFilter bsedFilter = new QFilter("bsed", "<=", HRDateTimeUtils.truncateDate(getDateParam()));
            QFilter bsledFilter = new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(getDateParam()));
            DynamicObject adminOrgHis = adminorgServiceHelper.queryOriginalOne("id",
                new QFilter[]{bofilter, iscurrentversion, datastatus, bsedFilter, bsledFilter});
            if (adminOrgHis != null) {
                return adminOrgHis.getLong("id");
            }
        }
        // Null is returned when no org row or version matches.
        return null;
    }
}
