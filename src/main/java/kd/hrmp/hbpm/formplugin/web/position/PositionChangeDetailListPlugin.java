/*
 * A list plugin for position change events. It remaps search-panel filters onto event-entry fields
 * and sorts rows by admin org, position and newest operation. When the page carries detail rows,
 * it replaces their before and after values and property key with display text from ChangeDetailBo
 * objects. Hyperlink clicks open the position view as of the change date instead of the default
 * bill. beforePackageData collects detail ids from the page, fetches their business objects once,
 * and writes display values back into the same rows.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.application.service.IPositionChangeDetailApplication;
import kd.hrmp.hbpm.business.application.service.IPositionHrServiceApplication;
import kd.hrmp.hbpm.business.application.service.impl.PositionChangeDetailApplicationImpl;
import kd.hrmp.hbpm.business.domain.position.models.ChangeDetailBo;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionChangeDetailRepository;

/***************************************************************
 * 岗位异动明细列表，平台岗位列表上事件记录
 */

public final class PositionChangeDetailListPlugin extends HRDataBaseList {
    /**
     * Maps search-panel property names to the entry fields they must query; replaceProperty reads
     * it for every filter and nested filter.
     */
    private final Map<String, String> SEARCH_MAP = new ConcurrentHashMap<String, String>() {
        {
            put("searchchangedate", "evententry.changedate");
            put("searchchangereason.id", "evententry.changereason.id");
        }
    };
    private static final String DETAILENTRYCOL = "evententry.detailentry.id";
    private static final String DETAILENTRYCOL_AFTERVALUE = "evententry.detailentry.aftervalue";
    private static final String DETAILENTRYCOL_BEFOREVALUE = "evententry.detailentry.beforevalue";
    private static final String DETAILENTRYCOL_PROPKEY = "evententry.detailentry.propkey";
    /**
     * Entity property collections keyed by entity code, read by getMainEntityProps; on a miss that
     * method loads the properties from MetadataServiceHelper.
     */
    private Map<String, DataEntityPropertyCollection> propsMap =
            new NullableConcurrentHashMap<String, DataEntityPropertyCollection>(4, true);

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        List<QFilter> qFilterList = setFilterEvent.getQFilters();
        // The search filters are renamed in place before the sort order is set.
        replaceProperty(qFilterList);
        // Rows are grouped by admin org, then by position, with the newest operation first within
        // each position.
        setFilterEvent.setOrderBy("position.adminorg.id,position.id,evententry.operatetime desc");
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default navigation is always cancelled, even on the early returns below, so a click
        // never opens the plain bill.
        args.setCancel(true);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        if (event == null || event.getCurrentRow() == null) {
            return;
        }
        Object entryPrimaryKeyValue = event.getCurrentRow().getEntryPrimaryKeyValue();
        DynamicObject changeDetail =
                PositionChangeDetailRepository.getInstance().getEventInfoByEntryId(entryPrimaryKeyValue);
        if (changeDetail == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已被删除，请检查。", "PositionChangeDetailListPlugin_0",
                    "hrmp-hbpm-formplugin", new Object[0]));
            return;
        }
        // The history position is preferred, with the target position as fallback; if both are
        // missing, the same deleted-data message is shown.
        DynamicObject position = changeDetail.getDynamicObject("hisposition");
        if (position == null) {
            position = changeDetail.getDynamicObject("targetposition");
        }
        if (position == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已被删除，请检查。", "PositionChangeDetailListPlugin_0",
                    "hrmp-hbpm-formplugin", new Object[0]));
            return;
        }
        // The event's change date is passed as the date argument when opening the position view
        // page.
        Date bsed = changeDetail.getDate("changedate");
        IPositionHrServiceApplication.getInstance().openPositionViewPage(this.getView(), position.getLong("id"), bsed,
                null);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        DynamicObjectCollection pageData = event.getPageData();
        if (CollectionUtils.isEmpty(pageData)) {
            return;
        }

        DataEntityPropertyCollection props = pageData.get(0).getDataEntityType().getProperties();
        // Enrichment is skipped when the list's columns don't include the detail entry id.
        if (!isShowDetail(props)) {
            return;
        }
        List<Long> detailIds = new ArrayList<>(pageData.size());
        pageData.stream().forEach(data -> {
            Long detailId = data.getLong(DETAILENTRYCOL);
            // Null and non-positive ids are not sent to the query; their rows find no match below
            // and keep their values.
            if (detailId != null && detailId > 0L) {
                detailIds.add(detailId);
            }
        });

        IPositionChangeDetailApplication positionChangeDetailApplication =
                new PositionChangeDetailApplicationImpl();

        List<ChangeDetailBo> bos = positionChangeDetailApplication.getChangeDetail(detailIds);

        if (bos != null && bos.size() > 0) {
            Map<Long, ChangeDetailBo> queryDataMap =
                    bos.stream().collect(Collectors.toMap(ChangeDetailBo::getDetailId, v -> v, (v1, v2) -> v2));

            pageData.stream().forEach(data -> {
                Long detailId = data.getLong(DETAILENTRYCOL);
                ChangeDetailBo bo = queryDataMap.get(detailId);
                if (bo != null) {
                    data.set(DETAILENTRYCOL_AFTERVALUE, bo.getAfterValueDisplay());
                    data.set(DETAILENTRYCOL_BEFOREVALUE, bo.getBeforeValueDisplay());
                    // The raw property key is replaced by the localized name of that property in
                    // the changed entity; an unknown key yields an empty string.
                    data.set(DETAILENTRYCOL_PROPKEY, getPropDisplayName(bo.getChangEntity(), bo.getPropKey()));
                }
            });
        }
    }

    private void replaceProperty(List<QFilter> qFilterList) {
        Consumer<QFilter> transferQueryField = filter -> {
            String value = SEARCH_MAP.get(filter.getProperty());
            if (value != null) {
                filter.__setProperty(value);
            }

        };
        qFilterList.forEach(qFilter -> {
            transferQueryField.accept(qFilter);
            // Nested filters are rewritten too. For example, searchchangedate becomes
            // evententry.changedate; properties not in SEARCH_MAP stay as they are.
            qFilter.getNests(true).forEach(nest -> transferQueryField.accept(nest.getFilter()));
        });
    }

    // 是否显示明细，在列表上查询出来数据含有明细就显示，没有就隐藏
    private boolean isShowDetail(DataEntityPropertyCollection props) {
        for (IDataEntityProperty prop : props) {
            if (HRStringUtils.equals(prop.getName(), DETAILENTRYCOL)) {
                return true;
            }
        }
        return false;
    }

    private String getPropDisplayName(String entityCode, String propKey) {
        String displayName = "";
        DataEntityPropertyCollection props = getMainEntityProps(entityCode);
        // Exact name match; the first hit's localized display name is returned, and an empty
        // string is returned if nothing matches.
        for (IDataEntityProperty prop : props) {
            if (HRStringUtils.equals(prop.getName(), propKey)) {
                displayName = prop.getDisplayName().getLocaleValue();
                break;
            }
        }
        return displayName;
    }

    private DataEntityPropertyCollection getMainEntityProps(String entityCode) {
        DataEntityPropertyCollection props = propsMap.get(entityCode);
        if (props == null) {
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityCode);
            props = mainEntityType.getProperties();
        }
        return props;
    }
}
