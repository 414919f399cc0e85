/*
 * Hides the pending-effect tab of the position tree page when the current user lacks view
 * permission on hbpm_position_future. The check runs before data binding. Its result is kept in
 * the page cache as the text "true" or "false", so later binds on the same page reuse it instead
 * of calling the permission service again.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 按未来编制的查看权限控制待生效标签页的显示
 */
public final class PositionTreeTabPlugin extends HRDataBaseList {

    private static final String TAB_HAVEPERM = "haveTabPerm";
    private static final String TAB_KEY_FUTURE = "tobeeffecttabpage";

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        final boolean hasViewPerm = this.haveTabPerm();
        if (!hasViewPerm) {
            this.getView().setVisible(Boolean.FALSE, new String[]{TAB_KEY_FUTURE});
        }
    }

    /**
     * 是否拥有标签页的查看权限
     *
     * @return true-有标签页查看权限，false-无标签页查看权限
     */
    private boolean haveTabPerm() {
        final String cache = this.getPageCache().get(TAB_HAVEPERM);
        // Any cached value other than "true" counts as no permission.
        if (cache != null) {
            return HRStringUtils.equals(cache, "true");
        }
        final long currUserId = RequestContext.get().getCurrUserId();
        final String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        final boolean haveTabPerm = PermissionServiceHelper.hasViewPermission(currUserId,
                HRStringUtils.isEmpty(appId) ? "homs" : appId, "hbpm_position_future");
        this.getPageCache().put(TAB_HAVEPERM, String.valueOf(haveTabPerm));
        return haveTabPerm;
    }
}
