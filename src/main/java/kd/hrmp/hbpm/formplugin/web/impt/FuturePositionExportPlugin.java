/*
 * Before export rows are written, finds the column whose caption key is effectstatus and replaces
 * each row's raw status code in that column with a localized caption. beforeWriteData finds the
 * column once from the field captions, then rewrites every data row in place through
 * resetEffectStatusText.
 */
package kd.hrmp.hbpm.formplugin.web.impt;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public class FuturePositionExportPlugin implements HRExportPlugin {
    private static final Log logger = LogFactory.getLog(FuturePositionExportPlugin.class);


    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);

        List<KeyValue> keyValueList = args.getFieldCaptions();
        // Stays -1 when no caption has this key, and then no row is touched; if several captions
        // match, only the first one is used.
        int effectStatusFieldIndex = -1;
        for (int i = 0; i < keyValueList.size(); i++) {
            if ("effectstatus".equals(keyValueList.get(i).key)){
                effectStatusFieldIndex = i;
                break;
            }

        }

        logger.info("FuturePositionExportPlugin_effectStatusFieldIndex:{}", effectStatusFieldIndex);

        if (effectStatusFieldIndex != -1) {
            List<List<Object>> list = args.getListDataRows();
            for (List<Object> dataList : list) {
                // Each row is a positional list aligned with the captions, so the caption index
                // points at the same column in every row.
                Object value = dataList.get(effectStatusFieldIndex);
                logger.info("FuturePositionExportPluginn_value:{}", value);
                String valueText = resetEffectStatusText(value);
                dataList.set(effectStatusFieldIndex, valueText);

            }
        }

    }

    /**
     * Accepts a Character or a String; any other type, including null, becomes an empty string and
     * falls to the default branch.
     */
    private String resetEffectStatusText(Object value) {

			String valueStr = "";
		if (value instanceof Character) {
			valueStr = value.toString();
		} else if (value instanceof String) {
			valueStr = (String) value;

		}
        switch (valueStr) {
            case "0":
                return ResManager.loadKDString("待生效", "FuturePositionExportPlugin_0", "hrmp-hbpm-formplugin");
            case "1":
                return ResManager.loadKDString("已生效", "FuturePositionExportPlugin_1", "hrmp-hbpm-formplugin");
            case "2":
                return ResManager.loadKDString("生效失败", "FuturePositionExportPlugin_2", "hrmp-hbpm-formplugin");
            case "3":
                return ResManager.loadKDString("终止生效", "FuturePositionExportPlugin_3", "hrmp-hbpm-formplugin");
            // Unknown codes and empty input get the same caption as code 0, so a row never keeps
            // its raw status value.
            default:
                return ResManager.loadKDString("待生效", "FuturePositionExportPlugin_0", "hrmp-hbpm-formplugin");
        }
    }
}
