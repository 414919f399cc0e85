/*
 * Decides whether creating a position under an admin org goes through the template dialog. The
 * org's position parameters (openpositiontpl, radiogroupfield) are loaded into the tested map when
 * it lacks them: templates off means no dialog; mode "2" means a dialog only when a template
 * applies to the org; any other mode always opens it.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import java.util.Collections;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.utils.SystemParamHelper;

public class PositionTplValidateServiceImpl {

    public Predicate<Map<String, Object>> openDialogOrPositionBill(Long adminOrgId) {
        return parameter -> {
            DynamicObject adminOrg = new HRBaseServiceHelper("haos_adminorgdetail")
                    .queryOriginalOne("org.id,structlongnumber", adminOrgId);
            if (!parameter.containsKey("openpositiontpl")) {
                long orgId = adminOrg.getLong("org.id");
                parameter.putAll(SystemParamHelper.getBatchParameter(Collections.singletonList(orgId))
                        .getOrDefault(String.valueOf(orgId), Collections.emptyMap()));
            }
            if (!Boolean.TRUE.equals(parameter.get("openpositiontpl"))) {
                return false;
            }
            return !"2".equals(parameter.get("radiogroupfield")) || !new PositionTplApplicationScopeServiceImpl()
                    .queryApplicationScope(adminOrgId, adminOrg.getString("structlongnumber")).isEmpty();
        };
    }
}
