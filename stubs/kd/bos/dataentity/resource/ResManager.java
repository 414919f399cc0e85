/*
 * Stand-in for the host platform's resource manager: returns the default text of a resource,
 * formatted with its arguments when there are any.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
