/*
 * The position change details shown on the change-event list, with display values.
 */
package kd.hrmp.hbpm.business.application.service;

import java.util.List;

import kd.hrmp.hbpm.business.domain.position.models.ChangeDetailBo;

public interface IPositionChangeDetailApplication {

    List<ChangeDetailBo> getChangeDetail(List<Long> detailIds);
}
