/*
 * Loads objects of any entity by id with the named fields, dropping names that are not properties
 * of the entity (the keys may come from stored log rows).
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class CommonQueryRepository {

    private static final CommonQueryRepository INSTANCE = new CommonQueryRepository();

    public static CommonQueryRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] loadColsInfoById(String entityName, Set<String> fieldKeys, Set<Long> ids) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
        String fields = Stream.concat(Stream.of("id"), fieldKeys.stream().filter(key -> type.getProperty(key) != null))
                .collect(Collectors.joining(","));
        return new HRBaseServiceHelper(entityName).query(fields, new QFilter("id", "in", ids).toArray());
    }
}
