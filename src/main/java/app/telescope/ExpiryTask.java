/*
 * Posted with a delay by OrientationTracker. Running it clears the tracker's location flag, which
 * hides the sun and moon overlay, and resets scheduled so the next location can post a new expiry.
 */
package app.telescope;

public final class ExpiryTask
        implements Runnable {
    private final OrientationTracker tracker;

    public ExpiryTask(OrientationTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        tracker.hasLocation = false;
        tracker.scheduled = false;
    }
}
