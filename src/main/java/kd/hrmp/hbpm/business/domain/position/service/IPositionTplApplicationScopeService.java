/*
 * The application scope of position templates: which templates an admin org may use.
 */
package kd.hrmp.hbpm.business.domain.position.service;

import java.util.List;

public interface IPositionTplApplicationScopeService {

    /** The ids of the templates whose scope covers the admin org (boid, structure long number). */
    List<Long> queryApplicationScope(long adminorgId, String structlongnumber);
}
