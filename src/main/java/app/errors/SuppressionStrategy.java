/*
 * A hook that receives a primary throwable together with one it suppressed.
 */
package app.errors;

/**
 * Decides what happens to a throwable suppressed by a primary one.
 */
abstract class SuppressionStrategy {

    public abstract void onSuppressed(Throwable primary, Throwable suppressed);
}
