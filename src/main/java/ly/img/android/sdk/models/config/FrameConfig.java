/*
 * A frame entry made of a frame drawable, an optional mask, an aspect and a group, where the
 * resource id 0 means none. calculateScale measures the frame drawable's width through the app
 * resources, so ImgLySdk.init must have run first. hasEqualAspect matches the frame to a crop
 * aspect within a tolerance. The four fields are parcelled in one fixed order.
 */
package ly.img.android.sdk.models.config;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Parcel;

import ly.img.android.ImgLySdk;

/**
 * A frame drawn over the crop region: a drawable, an optional mask drawable whose grey gives the
 * frame's alpha, the crop aspect it is made for, and its group.
 */
public class FrameConfig implements AbstractConfig.FrameConfigInterface {
    public static final Creator<FrameConfig> CREATOR = new Creator<FrameConfig>() {
        @Override
        public FrameConfig createFromParcel(Parcel in) {
            // Read in the order writeToParcel writes them: frame, mask, aspect, group.
            return new FrameConfig(in.readInt(), in.readInt(), in.readFloat(), in.readInt());
        }

        @Override
        public FrameConfig[] newArray(int size) {
            return new FrameConfig[size];
        }
    };

    /**
     * 0 is never a valid Android resource id, so it can mark a missing frame or mask.
     */
    private static final int NO_RESOURCE = 0;

    private final int frameId;
    private final int frameMaskId;
    private final float aspect;
    private final int groupId;

    /**
     * The entry that draws no frame; it fits every aspect.
     */
    public FrameConfig() {
        // The aspect and group -1 are never used for matching, because hasEqualAspect returns true
        // for this entry before it reads the aspect.
        this(NO_RESOURCE, NO_RESOURCE, -1f, -1);
    }

    /**
     * @param frameMaskId 0 for a frame without a mask
     * @param aspect      the crop aspect the frame is made for
     */
    public FrameConfig(int frameId, int frameMaskId, float aspect, int groupId) {
        this.frameId = frameId;
        this.frameMaskId = frameMaskId;
        this.aspect = aspect;
        this.groupId = groupId;
    }

    @Override
    public boolean isNonFrame() {
        return frameId == NO_RESOURCE;
    }

    @Override
    public boolean hasMask() {
        return frameMaskId != NO_RESOURCE;
    }

    @Override
    public int getFrameId() {
        return frameId;
    }

    @Override
    public int getFrameMaskId() {
        return frameMaskId;
    }

    @Override
    public float calculateScale(Rect cropRegion) {
        // With inJustDecodeBounds set, only the drawable's size is read and no pixels are
        // allocated.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(ImgLySdk.getAppResource(), frameId, bounds);
        // Example: a crop region 1200 wide and a frame 600 wide give a scale of 2.
        return (float) cropRegion.width() / (float) bounds.outWidth;
    }

    @Override
    public boolean hasEqualAspect(AbstractConfig.AspectConfigInterface aspectConfig) {
        // Aspects match within 0.01, so a frame made for 1.5 fits 1.505 but not 1.52; the no-frame
        // entry fits every aspect, null included.
        return isNonFrame() || (aspectConfig != null && Math.abs(aspect - aspectConfig.getAspect()) < 0.01f);
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(frameId);
        dest.writeInt(frameMaskId);
        dest.writeFloat(aspect);
        dest.writeInt(groupId);
    }
}
