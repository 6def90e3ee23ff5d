package net.renroria.Okey.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.renroria.Okey.log.Logger;

/**
 * <p>
 * <tt>TaskExecutor</tt> is a utility class that executes a given Runnable task asynchronously. TaskExecutor will execute more than one
 * task simultaneously.
 * </p>
 * 
 */
public class TaskExecutor implements TaskExecutorInterface {

    /** Number of threads in the pool. */
    private static final int NUMBER_OF_THREADS = 3;

    private ExecutorService executorService;

    private Logger          log;

    private AtomicInteger   threadCount        = new AtomicInteger();

    public TaskExecutor(final Logger log) {
        this.log = log;
        // At most three tasks run at once. Further tasks wait in the pool's unbounded queue.
        executorService = Executors.newFixedThreadPool(NUMBER_OF_THREADS, new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                Thread thread = new Thread(runnable);
                // The counter belongs to this instance, giving names TaskExecutor-1, -2, and so
                // on. Threads the pool replaces keep raising the number.
                thread.setName("TaskExecutor-" + TaskExecutor.this.threadCount.incrementAndGet());
                return thread;
            }
        });

        log.d("TaskExecutor is created with " + NUMBER_OF_THREADS + " threads.");
    }

    @Override
    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Executes given Runnable asynchronously.
     * 
     * @param task - task to be executed.
     */
    @Override
    public void execute(final Runnable task) {
        executorService.execute(task);
        // Logged after hand-off, so the task may already be running or finished.
        log.d("Task " + task + " scheduled for execution.");
    }

}
