/*
 * Declares how callers obtain scheduled and plain executors that build their threads from a
 * supplied ThreadFactory, so the concrete pool setup can be swapped.
 */
package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public interface ExecutorFactory {

  ScheduledExecutorService newScheduledExecutor(int corePoolSize, ThreadFactory threadFactory,
      int idleThreadKeepAliveTime);

  ExecutorService newExecutor(ThreadFactory threadFactory, int idleThreadKeepAliveTime);
}
