/*
 * Exposes one process-wide ExecutorFactory, initially a DefaultExecutorFactory.
 */
package app.executor;

public final class ExecutorProvider {

  private static volatile ExecutorFactory factory = new DefaultExecutorFactory();

  public static ExecutorFactory getFactory() { return factory; }

}
