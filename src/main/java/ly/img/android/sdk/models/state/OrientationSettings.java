/*
 * Holds the rotation and both flips as revertible fields, so revertState restores all three at
 * once. Each setter stores its value and fires its own event. Rotation is normalised on write, so
 * readers only ever see 0, 90, 180 or 270.
 */
package ly.img.android.sdk.models.state;

import ly.img.android.processor.StateEvents;
import ly.img.android.sdk.models.state.manager.Settings;

/**
 * Rotation in steps of 90° and the two flips of the image.
 */
public class OrientationSettings extends Settings<OrientationSettings.Event> {

    @RevertibleField
    private int rotation = 0;
    @RevertibleField
    private boolean horizontalFlipped = false;
    @RevertibleField
    private boolean verticalFlipped = false;

    public OrientationSettings() {
        super(Event.class);
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * @param rotation in degrees, rounded to a step of 90° and brought into 0..270
     */
    public OrientationSettings setRotation(int rotation) {
        // Rounds to the nearest quarter turn, and the double modulo turns negatives positive. For
        // -90: -1*90 = -90, -90 % 360 = -90, plus 360 gives 270. For 400: it rounds to 4 quarter
        // turns, 360, which wraps to 0. 45 rounds half up to 90, while -45 rounds to 0.
        this.rotation = ((Math.round(rotation / 90f) * 90) % 360 + 360) % 360;
        notifyEvent(Event.ROTATION);
        return this;
    }

    public boolean isHorizontalFlipped() {
        return horizontalFlipped;
    }

    public OrientationSettings setHorizontalFlipped(boolean horizontalFlipped) {
        this.horizontalFlipped = horizontalFlipped;
        notifyEvent(Event.FLIP_HORIZONTAL);
        return this;
    }

    public boolean isVerticalFlipped() {
        return verticalFlipped;
    }

    public OrientationSettings setVerticalFlipped(boolean verticalFlipped) {
        this.verticalFlipped = verticalFlipped;
        notifyEvent(Event.FLIP_VERTICAL);
        return this;
    }

    @StateEvents
    public enum Event {
        STATE_REVERTED,
        STATE_INVALID,
        ROTATION,
        FLIP_HORIZONTAL,
        FLIP_VERTICAL,
    }
}
