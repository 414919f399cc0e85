/*
 * Stand-in for the host platform's Log: info with "{}" placeholders, and error.
 */
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);

    void error(Throwable t);
}
