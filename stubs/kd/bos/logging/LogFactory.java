/*
 * Stand-in for the host platform's LogFactory: loggers that write to standard error, each "{}"
 * replaced by the next argument.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                StringBuilder text = new StringBuilder(format);
                for (Object arg : args) {
                    int at = text.indexOf("{}");
                    if (at >= 0) {
                        text.replace(at, at + 2, String.valueOf(arg));
                    }
                }
                System.err.println("INFO " + type.getSimpleName() + ": " + text);
            }

            @Override
            public void error(Throwable t) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + t);
            }
        };
    }
}
