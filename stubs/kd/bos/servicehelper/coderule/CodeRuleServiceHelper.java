/*
 * Stand-in for the host platform's CodeRuleServiceHelper: code rules are rows of bos_coderule
 * (bizobject, org, enable); org 0 (or none) stands for every org.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    public static boolean isExist(String entityNumber, DynamicObject data, String orgId) {
        QFilter[] filters = {new QFilter("bizobject", "=", entityNumber), new QFilter("enable", "=", "1")};
        return MemoryStore.select("bos_coderule", filters, null).stream()
                .anyMatch(rule -> rule.getLong("org") == 0L || String.valueOf(rule.getLong("org")).equals(orgId));
    }
}
