/*
 * Groups the interfaces that the editor's configuration entries implement: crop aspects, frames,
 * filters and tools. Every kind except tools is Parcelable, so those entries can be written to a
 * Parcel.
 */
package ly.img.android.sdk.models.config;

import android.graphics.Rect;
import android.os.Parcelable;

/**
 * The kinds of configuration the editor is set up with.
 */
public abstract class AbstractConfig {

    public interface AspectConfigInterface extends Parcelable {
        /**
         * @return width divided by height, or -1 for the free crop
         */
        float getAspect();

        boolean isFreeCrop();

        /**
         * True when the crop is to a pixel size given by getCropWidth and getCropHeight, rather
         * than to a ratio.
         */
        boolean hasSpecificSize();

        int getCropWidth();

        int getCropHeight();
    }

    public interface FrameConfigInterface extends Parcelable {
        /**
         * @return true for the entry that draws no frame
         */
        boolean isNonFrame();

        boolean hasMask();

        int getFrameId();

        int getFrameMaskId();

        /**
         * @return the scale from frame pixels to the pixels of a crop region of that size
         */
        float calculateScale(Rect cropRegion);

        /**
         * Tells whether the frame fits a crop aspect; FrameConfig treats its no-frame entry as
         * fitting any aspect.
         */
        boolean hasEqualAspect(AspectConfigInterface aspect);

        int getGroupId();
    }

    public interface ImageFilterInterface extends Parcelable {
    }

    public interface ToolConfigInterface {
    }
}
