/*
 * Stand-in for the host platform's MutexHelper: in-memory locks on (entity, operation, object id).
 * require and isLocked are for the host side.
 */
package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexHelper {

    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /** Takes the lock; false when it is already held. */
    public static boolean require(String entityKey, String operationKey, String objectId) {
        return LOCKS.add(entityKey + "|" + operationKey + "|" + objectId);
    }

    /** Gives the lock up; false when it was not held. */
    public static boolean release(String entityKey, String operationKey, String objectId) {
        return LOCKS.remove(entityKey + "|" + operationKey + "|" + objectId);
    }

    public static boolean isLocked(String entityKey, String operationKey, String objectId) {
        return LOCKS.contains(entityKey + "|" + operationKey + "|" + objectId);
    }
}
