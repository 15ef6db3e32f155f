/*
 * Decides after each attempt whether Retry runs again, and with which input.
 */
package app.retry;

/**
 * Retry's validator: gives the input for the next attempt, or null to stop.
 */
public interface Validator<TInput, TResult> {
    TInput nextInput(TInput input, TResult result);
}
