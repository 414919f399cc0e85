/*
 * The position application's (homs) parameters per business org.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParamHelper {

    /** Keyed by org id as text; an org without parameters has no entry. */
    public static Map<String, Map<String, Object>> getBatchParameter(List<Long> orgIds) {
        return SystemParamServiceHelper.loadBatchAppParameter("homs", orgIds);
    }
}
