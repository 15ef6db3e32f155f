/*
 * Runnable that, when run, hands its tracker and a position of 0 to PositionTracker.resetPosition.
 */
package app.async;

final class PodcastPositionReset implements Runnable {

    private final PositionTracker database;

    PodcastPositionReset(final PositionTracker database) {
        this.database = database;
    }

    @Override
    final public void run() {
        PositionTracker.resetPosition(this.database, 0);
    }

}
