/*
 * Stand-in for the host platform's operation-log service. The stand-in that ServiceFactory hands
 * out keeps every entry; getLogs lists them (host side).
 */
package kd.bos.log.api;

import java.util.List;

public interface ILogService {

    void addLog(OpLogAppInfo info);

    List<OpLogAppInfo> getLogs();
}
