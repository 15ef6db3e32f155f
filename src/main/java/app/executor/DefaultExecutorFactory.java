/*
 * Builds the executors handed out through ExecutorFactory, each backed by a single worker thread
 * whatever pool size or keep-alive the caller passes. Each pool is wrapped in an unconfigurable
 * view before it is returned.
 */
package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class DefaultExecutorFactory implements ExecutorFactory {

    @Override
    public final ScheduledExecutorService newScheduledExecutor(int corePoolSize, ThreadFactory threadFactory,
                                                               int idleThreadKeepAliveTime) {
        // The unconfigurable wrapper hides the pool's setters, so callers cannot cast the result
        // back and resize or retune it.
        return Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1, threadFactory));
    }

    @Override
    public final ExecutorService newExecutor(ThreadFactory threadFactory,
                                             int idleThreadKeepAliveTime) {
        // One core thread, one maximum thread and an unbounded LinkedBlockingQueue: extra tasks
        // wait in the queue and run one at a time in submission order, and the pool never grows
        // past one thread.
        ThreadPoolExecutor executor =
                new ThreadPoolExecutor(
                        1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
        // Lets even the single core thread end after 60 idle seconds, so an unused executor holds
        // no thread; a new thread starts on the next task.
        executor.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(executor);
    }
}
