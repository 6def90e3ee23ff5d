package net.renroria.Okey.log;

/**
 * Logging as the Facebook wrapper and the task executor use it.
 */
public interface Logger {
    void d(String message);

    void e(String message, Throwable throwable);
}
