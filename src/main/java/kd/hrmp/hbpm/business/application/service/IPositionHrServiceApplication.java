/*
 * The position application's services for other pages: opening a position's view page.
 */
package kd.hrmp.hbpm.business.application.service;

import java.util.Date;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.hrmp.hbpm.business.application.service.impl.PositionHrServiceApplicationImpl;

public interface IPositionHrServiceApplication {

    static IPositionHrServiceApplication getInstance() {
        return PositionHrServiceApplicationImpl.INSTANCE;
    }

    /** Opens the position read-only in a new tab, with the custom params and, when given, the date viewed at. */
    void openPositionViewPage(IFormView view, long positionId, Date date, Map<String, Object> customParams);
}
