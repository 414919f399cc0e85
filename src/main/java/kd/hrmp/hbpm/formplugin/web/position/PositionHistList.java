/*
 * Backs the position history version list. The list is limited to versions valid on the search
 * date from the page cache, or today when none is set. Columns come from the hbpm_positionhis
 * definition. Before each page is packaged, rows get their first effective date plus the admin org
 * and job valid on that date. The first binding triggers one refresh, and hyperlinks open the
 * position view page at the search date.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.application.service.IPositionHrServiceApplication;
import kd.hrmp.hbpm.business.domain.position.service.impl.PosAndStdPosCommonService;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.PositionHisQueryPageUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * 岗位历史版本列表插件
 */
public final class PositionHistList extends HRDataBaseList {

    /**
     * 关闭自定义合计.
     *
     * @param args 合计事件
     */
    @Override
    public void setEnableCustomSum(final EnableCustomSumEvent args) {
        // The flag is set before super runs so the base class sees it already switched off.
        args.setEnableCustomSum(false);
        super.setEnableCustomSum(args);
    }

    /**
     * 加工表单传参
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 设置参数用来判断页面类型为普通的版本查询页
        e.getFormShowParameter().setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());
        e.getFormShowParameter().setCustomParam("isSkipFilterContainerInit", "true");
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The search date travels as a formatted string and is turned back into a Date by
        // PositionUtils.formatDate for the history filter.
        QFilter hisFilter = PositionUtils.getHisFilter(PositionUtils.formatDate(getSearchDate()));
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        qFilters.add(hisFilter);
    }

    @Override
    public void beforeBindData(final EventObject e) {
        // The cache key acts as a once-per-page flag: it is empty on the first bind, so the page
        // id is stored and one refresh is triggered. Later binds skip this step, and without the
        // flag every bind would refresh again.
        final String cache = this.getPageCache().get("positionHisQueryCache");
        if (HRStringUtils.isEmpty(cache)) {
            this.getPageCache().put("positionHisQueryCache", this.getView().getPageId());
            getView().invokeOperation("refresh"); // 首次加载时触发刷新
        }
    }

    /**
     * 绑定列表的列
     * 
     * @param args
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<ListColumn> listColumns =
            PosAndStdPosCommonService.getListColumnByEntityId("hbpm_positionhis");
        // Clearing first means the hbpm_positionhis columns fully replace the default ones instead
        // of being appended.
        args.getListColumns().clear();
        args.getListColumns().addAll(listColumns);
    }

    /**
      * 补充首次生效日期及任职组织、职位
      *
      * @param event 打包数据事件BeforePackageDataEvent类型的
      */
    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
    	
        DynamicObjectCollection pageData = event.getPageData();

        // 查询岗位首次生效日期，并且替换 firstbsed字段
        List<Long> boIds =
			pageData.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toList());
        DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionFirstBsed(boIds);
        Map<Long, Date> boToFirstBsedMap = Maps.newHashMapWithExpectedSize(positions.length);
        for (DynamicObject position : positions) {
            // Results are keyed by the queried object's id and looked up by each row's boid.
            boToFirstBsedMap.put(position.getLong("id"), position.getDate("firstbsed"));
        }
        pageData.forEach(dy -> {
            // Rows without a firstbsed property are left alone. A boid missing from the map gets
            // null.
            if (dy.containsProperty("firstbsed")) {
                dy.set("firstbsed", boToFirstBsedMap.get(dy.getLong("boid")));
            }
        });
        // 补充任职组织、职位
        String date = getSearchDate();
        // Fills the adminorg and job fields with the values valid on the search date.
        PositionHisQueryPageUtil.batchPositionHisList("adminorg,job", pageData, PositionUtils.formatDate(date));
    }


    private String getSearchDate() {
        String searchDateStr = getPageCache().get("searchdate");
        if (searchDateStr == null) {
            // Without a cached date, today's date is formatted so every caller gets a string.
            return HRDateTimeUtils.format(HRDateTimeUtils.getNowDate());
        }

        Date date = JSON.parseObject(searchDateStr, Date.class);
        return HRDateTimeUtils.format(date);
    }

	/**
	 * 点击超链接时打开岗位查看页面
	 * 
	 * @param evt 超链接事件
	 */
	public void billListHyperLinkClick(final HyperLinkClickArgs evt) {
	    // Cancelling stops the default hyperlink handling, so only the position view page opens.
	    evt.setCancel(true);
        final BillList list = (BillList) evt.getHyperLinkClickEvent().getSource();
        Date queryDate = PositionUtils.formatDate(getSearchDate());
        // Opens the view for the focused row's primary key at the search date, passing
        // showrelateinfo as "1".
        Map<String, Object> customParams = ImmutableMap.of("showrelateinfo", "1");
        IPositionHrServiceApplication.getInstance().openPositionViewPage(this.getView(), Long.parseLong(list.getFocusRowPkId().toString()), queryDate, customParams);

	}

}
