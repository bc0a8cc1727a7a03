package kd.bos.logging;

/**
 * Stand-in for the host platform's API: a logger.
 */
public interface Log {
    void info(String message);

    void error(String message);

    void error(String message, Throwable error);
}
