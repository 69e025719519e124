/*
 * Carries export progress as three plain integers that are set together and announced with one
 * event. It extends StateObservable but not Settings, so StateHandler never snapshots it in
 * freezeStates, and getFrozenStateModel always returns the live instance.
 */
package ly.img.android.sdk.models.state;

import ly.img.android.processor.StateEvents;
import ly.img.android.sdk.models.state.manager.StateObservable;

/**
 * The progress of an export, for a progress bar.
 */
public class ProgressState extends StateObservable<ProgressState.Event> {

    private int range;
    private int current;
    private int maxRange;

    public ProgressState() {
        super(Event.class);
    }

    /**
     * @param range    the number of steps the operation is split into
     * @param current  the number of the current operation in a chain of operations
     * @param maxRange the number of the last operation in a chain of operations
     */
    public void setExportProgress(int range, int current, int maxRange) {
        this.range = range;
        this.current = current;
        this.maxRange = maxRange;
        // The event fires only after all three values are stored, so a listener never reads a new
        // range alongside an old current.
        notifyEvent(Event.EXPORT_PROGRESS);
    }

    public int getRange() {
        return range;
    }

    public int getCurrent() {
        return current;
    }

    public int getMaxRange() {
        return maxRange;
    }

    @StateEvents
    public enum Event {
        EXPORT_PROGRESS,
    }
}
