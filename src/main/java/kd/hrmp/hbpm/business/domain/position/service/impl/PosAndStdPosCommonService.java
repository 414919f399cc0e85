/*
 * Shared by the position and standard-position pages: the list columns an entity's list layout
 * defines, in layout order.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.list.ListColumn;
import kd.bos.servicehelper.MetadataServiceHelper;

public class PosAndStdPosCommonService {

    public static List<ListColumn> getListColumnByEntityId(String entityId) {
        return MetadataServiceHelper.getDataEntityType(entityId).getColumns().stream().map(ListColumn::new)
                .collect(Collectors.toList());
    }
}
