/*
 * The position sort rule from the sort configuration (hbpm_positionsortconfig): positions are
 * ordered by the configured field, then by their sort index; new positions under an admin org are
 * numbered one step above its highest index.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.position.models.PositionSortRuleDto;

public class PositionSortUtils {

    public static PositionSortRuleDto getPositionSortRuleDto() {
        DynamicObject config = new HRBaseServiceHelper("hbpm_positionsortconfig")
                .queryOriginalOne("sortfieldkey,steplength", new QFilter[0]);
        String sortFieldKey = config == null ? null : config.getString("sortfieldkey");
        int stepLength = config == null ? 0 : config.getInt("steplength");
        return new PositionSortRuleDto(HRStringUtils.isEmpty(sortFieldKey) ? "index asc" : sortFieldKey + " asc,index asc",
                stepLength == 0 ? 10 : stepLength);
    }

    /** The first free sort index under the admin org (boid): its highest current index plus the step. */
    public static int getPositionIndex(Long adminOrgBoId) {
        QFilter filter = new QFilter("adminorg.id", "=", adminOrgBoId).and(new QFilter("iscurrentversion", "=", "1"))
                .and(new QFilter("isdeleted", "!=", "1"));
        int maxIndex = Arrays.stream(new HRBaseServiceHelper("hbpm_positionhr").queryOriginalArray("index", filter.toArray()))
                .mapToInt(position -> position.getInt("index")).max().orElse(0);
        return maxIndex + getPositionSortRuleDto().getStepLength();
    }
}
