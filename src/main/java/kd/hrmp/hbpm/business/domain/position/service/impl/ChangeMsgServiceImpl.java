/*
 * Announces after an import that position (or standard-position) data changed, on the message
 * topic of that entity. A failure is logged and never reaches the import.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;

public class ChangeMsgServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(ChangeMsgServiceImpl.class);

    public void sendMsg() {
        publish("hbpm_position_change", "hbpm_positionhr");
    }

    public void sendStdPosMsg() {
        publish("hbpm_stposition_change", "hbpm_stposition");
    }

    private static void publish(String topic, String entity) {
        try {
            MessagePublisher.publish(topic, entity);
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }
}
