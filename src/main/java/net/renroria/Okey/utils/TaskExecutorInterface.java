package net.renroria.Okey.utils;

import java.util.concurrent.ExecutorService;

/**
 * <p>
 * <tt>TaskExecutorInterface</tt> is the interface for all task executors to execute a given Runnable task asynchronously. TaskExecutor will
 * execute more than one task simultaneously.
 * </p>
 * 
 */
public interface TaskExecutorInterface {

    /**
     * Exposes the pool itself, so callers can submit or shut down directly, bypassing execute and
     * its logging.
     */
    public ExecutorService getExecutorService();

    /**
     * Executes given Runnable asynchronously.
     * 
     * @param task - task to be executed.
     */
    public void execute(final Runnable task);
}
