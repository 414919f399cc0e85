/*
 * Makes the number column optional in the import template whenever a code rule exists for the
 * header's entity under the current request's org, so the template does not require a number.
 */
package kd.hrmp.hbpm.formplugin.web.impt;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;

/**
 * @description:岗位规则缺省
 */
public class PositionRuleNumberImportPlugin implements HRImportPlugin {
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {

        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
        long orgId = RequestContext.get().getOrgId();
        for (ExportHeaderWriterFormat headerWriterFormat : headerWriterFormats) {
            String entityName = headerWriterFormat.getEnityName();
            Map<String, Map<String, Object>> properties = headerWriterFormat.getProperties();
            // The code rule check uses an empty position object and the org id as a string.
            // Headers without properties, or without a number field, are left as they are.
            if (CodeRuleServiceHelper.isExist(entityName, PositionQueryRepository.getInstance().generateEmptyDynamicObject(), String.valueOf(orgId))) {
                if(properties != null) {
                    Map<String, Object> fieldPropMap = properties.get("number");
                    if(fieldPropMap != null){
                        fieldPropMap.put("MustInput", false);
                    }
                }
            }
        }
    }
}
