/*
 * A one-method contract for setting a playback position, with a static helper that only forwards
 * to it.
 */
package app.async;

/**
 * Something that keeps a playback position.
 */
interface PositionTracker {

    void setPosition(int position);

    /**
     * Sets the given tracker's position.
     */
    static void resetPosition(PositionTracker tracker, int position) {
        tracker.setPosition(position);
    }
}
