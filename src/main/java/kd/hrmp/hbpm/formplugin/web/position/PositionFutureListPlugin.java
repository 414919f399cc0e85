/*
 * Drives the pending-versions position list. The data provider built in
 * beforeCreateListDataProvider and the helper called from packageData receive the same
 * failDataMap, so both work on one map for the life of this plugin instance. setFilter limits rows
 * to the versions named in its existing comment and turns effectstatus and failreason filters into
 * joins on haos_positionlogentry. After a retry or revoke the list is refreshed, and closing this
 * form also closes its parent form.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionFutureListDataHelper;

/**
 * 待生效清单列表插件
 */
public final class PositionFutureListPlugin extends HRDataBaseList {

    /**
     * One map per plugin instance, shared between the list data provider and
     * PositionFutureListDataHelper.packageData; both must get this same instance.
     */
    private Map<Long, DynamicObject> failDataMap = new NullableConcurrentHashMap<>(16, true);

    /**
     * Property paths into haos_positionlogentry; setFilter joins a version's id to
     * entryafterversion and then filters on the entry's data status or error message.
     */
    private static final String ENTRY_AFTERVERSION = "haos_positionlogentry.entryafterversion";

    private static final String ENTRY_DATASTATUS = "haos_positionlogentry.entrydatastatus";

    private static final String ERRORMSG = "haos_positionlogentry.errormsg";
    /**
     * 数据提供者
     *
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The provider gets the same map instance that packageData later hands to the helper.
        PositionFutureListDataProvider dataProvider = new PositionFutureListDataProvider(failDataMap);
        args.setListDataProvider(dataProvider);
    }

    /**
     * 数据补充
     *
     * @param event
     */
    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        PositionFutureListDataHelper.packageData(event, failDataMap);
    }

    /**
     * 移除修改人、修改时间列
     *
     * @param args
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        Iterator<IListColumn> iterator = listColumns.iterator();
        while (iterator.hasNext()) {
            IListColumn col = iterator.next();
            String listFieldKey = col.getListFieldKey();
            // This is a substring match, so any key containing these words is removed, for example
            // "modifier.name". Removing through the iterator avoids a
            // ConcurrentModificationException.
            if (listFieldKey.contains("modifier") || listFieldKey.contains("modifytime")) {
                iterator.remove();
            }
        }
    }

    /**
     * 刷新列表数据
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only retry and revoke trigger a refresh here; every other operation is left to the base
        // class.
        if (HRStringUtils.equals(operateKey, "retry") || HRStringUtils.equals(operateKey, "revoke")) {
            ListView listView = (ListView) this.getView();
            // With no operation result there is no success list to inspect, so the view is
            // refreshed directly.
            if (args.getOperationResult() == null) {
                listView.refresh();
                return;
            }
            List<Object> successList = args.getOperationResult().getSuccessPkIds();
            // If at least one row succeeded, the refresh runs as the "refresh" operation;
            // otherwise the view is refreshed directly.
            if (successList != null && successList.size() > 0) {
                listView.invokeOperation("refresh");
            } else {
                listView.refresh();
            }
        }
    }

    /**
     * 待生效清单页打开
     *
     * @param args
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // 设置参数用来标识页面类型为版本列表页
        args.getFormShowParameter().setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());
        args.getFormShowParameter().setCustomParam("isSkipFilterContainerInit", "true");
    }


    /**
     * 查询过滤器调整
     *
     * @param setFilterEvent
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // 查询未生效并且未删除的版本
        QFilter qFilter = new QFilter("datastatus", "=", "0");
        qFilter.and(new QFilter("iscurrentversion", "=", "0"));
        qFilter.and(new QFilter("isdeleted", "=", "0"));
        setFilterEvent.getQFilters().add(qFilter);
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        // Holds the joins built from the matching filters in the loop; they are added after the loop.
        List<QFilter> joins = new ArrayList<>(2);
        while (iterator.hasNext()) {
            QFilter qFilterTmp = iterator.next();
            String property = qFilterTmp.getProperty();
            if ("effectstatus".equals(property)) {// 特殊过滤器，转换为日志分录关联过滤
                Object value = qFilterTmp.getValue();
                if (value instanceof String) {
                    // A single string value becomes an equality test on the entry's data status
                    // and a list becomes an "in" test. The original filter is removed so it is not
                    // applied as a plain property filter on the list entity.
                    joins.add(QFilter.join("id", ENTRY_AFTERVERSION, new QFilter(ENTRY_DATASTATUS, "=", value)));
                    iterator.remove();
                } else if (value instanceof List) {
                    joins.add(QFilter.join("id", ENTRY_AFTERVERSION, new QFilter(ENTRY_DATASTATUS, "in", value)));
                    iterator.remove();
                }
            } else if ("failreason".equals(property)) {// 特殊过滤器，转换为日志分录关联过滤
                Object value = qFilterTmp.getValue();
                if (value instanceof String) {
                    // A string failure reason becomes a "like" match on errormsg, while a list
                    // becomes an exact "in" match.
                    joins.add(QFilter.join("id", ENTRY_AFTERVERSION, new QFilter(ERRORMSG, "like", value)));
                    iterator.remove();
                } else if (value instanceof List) {
                    joins.add(QFilter.join("id", ENTRY_AFTERVERSION, new QFilter(ERRORMSG, "in", value)));
                    iterator.remove();
                }
            }
        }
        // The joins go into the custom filter list rather than the regular QFilters list that the
        // loop just edited.
        setFilterEvent.getCustomQFilters().addAll(joins);
    }

    /**
     * 关闭父界面
     * @param event 关闭事件
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent event) {
        super.beforeClosed(event);
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            // sendFormAction pushes the parent's queued close action to the client.
            parentView.invokeOperation("close");
            getView().sendFormAction(parentView);
        }
    }
}
