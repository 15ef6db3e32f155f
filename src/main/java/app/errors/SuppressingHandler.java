/*
 * Suppression strategy whose onSuppressed callback ignores both exceptions it receives.
 */
package app.errors;

final class SuppressingHandler extends SuppressionStrategy {

    @Override
    final public void onSuppressed(Throwable primary, Throwable suppressed) {
        // Suppressed exceptions are dropped.
    }
}
