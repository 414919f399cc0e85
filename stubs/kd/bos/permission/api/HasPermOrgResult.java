/*
 * Stand-in for the host platform's HasPermOrgResult: the orgs a user holds a permission on.
 */
package kd.bos.permission.api;

import java.util.List;

public interface HasPermOrgResult {

    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
