/*
 * List plugin that limits filter choices by the current user's permitted organizations. The
 * permission result is loaded lazily, kept in a field and in the page cache as a serialized
 * string, so later requests on the same page rebuild it without calling PermHelper again.
 * Common-filter and filter-scheme F7 events both match the field against the configured set
 * through isAddBUFilter and, when the user lacks all-org permission, add a base data filter from
 * PermHelper. The common-filter path also records each added filter, serialized, per field in the
 * page cache under "hisCustomQFilters". filterContainerInit clears the default "org.name" value
 * once per page.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.infrastructure.client.perm.PermHelper;

/**
 * 岗位主数据相关报表列表过滤条件加上BU权限控制
 */
public class AbstractBUListPlugin extends HRDataBaseList {

    /**
     * Read-only set of field paths matched against the field name with its last segment removed,
     * e.g. "job.jobseq.name" matches "job.jobseq".
     */
    private final Set<String> buFieldSet = Stream.of("positiontype", "adminorg", "job.jobseq", "job.jobfamily", "job.jobclass",
            "parent", "changedesc", "jobscm", "job", "jobgradescm", "joblevelscm", "positionbo.org", "positionbo.adminorg", "position.adminorg", "position.org")
            .collect(Collectors.collectingAndThen(Collectors.toCollection(ConcurrentHashMap::newKeySet), Collections::unmodifiableSet));

    private HasPermOrgResult hasPermOrgResult;
    public static final String ORG_PERM_CACHE_KEY = "org_perm_result";

    /**
     * 添加具有权限控制的列，在filterColumnSetFilter和filterContainerBeforeF7Select中起效
     *
     * @return 具有权限控制的属性列
     */
    public Set<String> getCommonConditionFieldSet() {
        // Subclasses override this to change which common-filter fields get the permission filter.
        return buFieldSet;
    }

    public Set<String> getFilterSchemaFieldSet() {
        // Same set as getCommonConditionFieldSet by default; overriding it changes only the F7
        // selection path.
        return buFieldSet;
    }

    public String getEntityName() {
        // Assumes the view is a ListView; another view type makes the cast throw.
        return ((ListView) this.getView()).getBillFormId();
    }

    public String getAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * 屏蔽查看权限不控制的默认组织
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The "first" flag makes the clearing happen only once per page; if no "org.name" column
        // exists the flag is never set and the loop runs on every init.
        String isFirst = this.getPageCache().get("first");
        if (isFirst != null && HRStringUtils.equals(isFirst, "false")) {
            return;
        }
        List<FilterColumn> columnList = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : columnList) {
            String fieldName = filterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "org.name")) {
                filterColumn.setDefaultValue("");
                this.getPageCache().put("first", "false");
                return;
            }
        }
    }

    public HasPermOrgResult getPermOrgResult() {
        // Field first, then page cache, then PermHelper; the fetched result is written back to the
        // page cache as a string.
        if (hasPermOrgResult == null) {
            String orgPermString = this.getPageCache().get(ORG_PERM_CACHE_KEY);
            if (orgPermString == null) {
                hasPermOrgResult = PermHelper.getHRPermOrg(getAppId(), getEntityName());
                this.getPageCache().put(ORG_PERM_CACHE_KEY, ((HasPermOrgResultImpl) hasPermOrgResult).toSerializeStr());
            } else {
                hasPermOrgResult = HasPermOrgResultImpl.fromSerializeStr(orgPermString);
                //由于在反序列化后元素的类型由long变为int故获取后需要将数据规范化
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                    for (int i = 0; i < hasPermOrgs.size(); i++) {
                        // Going through a string turns each element into a Long whatever its boxed
                        // type, e.g. Integer 100 becomes "100" then 100L.
                        hasPermOrgs.set(i, Long.parseLong(hasPermOrgs.get(i) + ""));
                    }
                }
            }
        }
        return hasPermOrgResult;
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // The base handling runs first, so the permission filter is added on top of what it set
        // up.
        super.filterColumnSetFilter(args);
        // 控制当前过滤条件中对有权限的基础资料和组织权限控制
        Set<String> fieldSet = getCommonConditionFieldSet();
        String fieldName = args.getFieldName();
        if (isAddBUFilter(fieldSet, fieldName)) {
            HasPermOrgResult permOrgResult = getPermOrgResult();
            if (!permOrgResult.hasAllOrgPerm()) {
                Map<String, List<String>> customQFilterMap = null;
                // The map saved earlier is read back and extended, so entries for other fields
                // stay and an entry for the same field is replaced.
                String hisCustomQFilters = this.getPageCache().get("hisCustomQFilters");
                if (HRStringUtils.isNotEmpty(hisCustomQFilters)) {
                    customQFilterMap = SerializationUtils.fromJsonString(hisCustomQFilters, Map.class);
                } else {
                    customQFilterMap = Maps.newHashMapWithExpectedSize(16);
                }
                // 当前过滤条件字段可能存在多层json结构，兼容
                String fieldNameInMainEntity = fieldName.substring(0, fieldName.indexOf("."));
                DynamicProperty dynamicProperty = ((FilterColumn) args.getSource()).getEntityType()
                        .getProperty(fieldNameInMainEntity);
                String entityName = getBaseEntityName(fieldName, dynamicProperty);
                // 控制当前过滤条件中对有权限的基础资料和组织权限控制
                if (!HRStringUtils.isEmpty(entityName)) {
                    QFilter baseDataFilter = PermHelper.getBaseDataFilter(entityName, permOrgResult.getHasPermOrgs());
                    args.getCustomQFilters().add(baseDataFilter);
                    List<String> customQFilters = Lists.newArrayListWithCapacity(10);
                    customQFilters.add(baseDataFilter.toSerializedString());
                    customQFilterMap.put(fieldName, customQFilters);
                    this.getPageCache().put("hisCustomQFilters", SerializationUtils.toJsonString(customQFilterMap));
                }
            }
        }
    }

    /**
     * With two segments the property's own base entity is used, e.g. "adminorg.name"; with more,
     * the second segment is looked up inside it, e.g. "job.jobseq.name" uses jobseq's base entity.
     */
    private String getBaseEntityName(String fieldName, DynamicProperty dynamicProperty) {
        String entityName = null;
        if (!(dynamicProperty instanceof BasedataProp)) {
            return entityName;
        }
        BasedataProp basedataProp = (BasedataProp) dynamicProperty;
        String[] array = fieldName.split("\\.");
        if (array.length == 2) {
            entityName = basedataProp.getBaseEntityId();
        } else {
            DynamicProperty subDp = basedataProp.getDynamicComplexPropertyType().getProperty(array[1]);
            if (subDp instanceof BasedataProp) {
                entityName = ((BasedataProp) subDp).getBaseEntityId();
            }
        }
        return entityName;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        Set<String> fieldSet = getFilterSchemaFieldSet();
        String fieldName = args.getFieldName();
        if (isAddBUFilter(fieldSet, fieldName)) {
            HasPermOrgResult permOrgResult = getPermOrgResult();
            if (!permOrgResult.hasAllOrgPerm()) {
                // The referenced entity comes from the event itself, so no property lookup is
                // needed, unlike the common-filter path.
                String entityName = args.getRefEntityId();
                QFilter baseDataFilter = PermHelper.getBaseDataFilter(entityName, permOrgResult.getHasPermOrgs());
                args.getCustomQFilters().add(baseDataFilter);
            }
        }
    }

    /**
     * Drops the last segment before matching, e.g. "position.adminorg.name" checks
     * "position.adminorg"; a name without a dot is checked as is, and an empty set never matches.
     */
    private boolean isAddBUFilter(Set<String> fieldSet, String fieldName) {
        String bdName;
        if (!fieldName.contains(".")) {
            bdName = fieldName;
        } else {
            bdName = fieldName.substring(0, fieldName.lastIndexOf("."));
        }
        return !CollectionUtils.isEmpty(fieldSet) && fieldSet.contains(bdName);
    }
}
