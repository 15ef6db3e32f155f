/*
 * One-step function from an input to a result, run by Retry.retry.
 */
package app.retry;

public interface Operation<TInput, TResult, TException extends Throwable> {
    TResult apply(TInput input);
}
