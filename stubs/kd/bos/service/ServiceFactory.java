/*
 * Stand-in for the host platform's ServiceFactory: hands out the one shared operation-log service,
 * which keeps what it is given. Other services have no stand-in.
 */
package kd.bos.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;

public class ServiceFactory {

    private static final ILogService LOG_SERVICE = new ILogService() {
        private final List<OpLogAppInfo> logs = new CopyOnWriteArrayList<>();

        @Override
        public void addLog(OpLogAppInfo info) {
            logs.add(info);
        }

        @Override
        public List<OpLogAppInfo> getLogs() {
            return logs;
        }
    };

    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return type.cast(LOG_SERVICE);
        }
        throw new UnsupportedOperationException("No stand-in service " + type.getName());
    }
}
