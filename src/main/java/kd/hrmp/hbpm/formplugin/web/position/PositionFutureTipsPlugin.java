/*
 * Handles the close button of the not-yet-effective reminder form. If the isshowtips box is ticked
 * and the current user has no hbpm_futuretips_record yet, it saves one with sysuser set
 * to that user, then always closes the form.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 未生效提醒界面插件
 */
public final class PositionFutureTipsPlugin extends AbstractFormPlugin{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners( "closeback");
    }

    /**
     * The source control is not checked; closeback is the only control this class registers.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_futuretips_record");
        //判断该用户是否已经存在记录
        boolean isExist = helper.isExists(new QFilter("sysuser", "=", RequestContext.get().getCurrUserId()));
        if(Boolean.TRUE.equals(this.getModel().getValue("isshowtips")) && !isExist){
            DynamicObject tipsRecord = helper.generateEmptyDynamicObject();
            tipsRecord.set("sysuser", RequestContext.get().getCurrUserId());
            helper.saveOne(tipsRecord);
        }
        getView().close();
    }
}
