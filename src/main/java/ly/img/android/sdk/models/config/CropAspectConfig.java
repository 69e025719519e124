/*
 * A crop aspect entry holding a name resource, an icon resource and a ratio, where the ratio -1
 * marks the free crop. It never asks for a pixel size, so both size getters return -1. Its three
 * fields are parcelled in a fixed order, and equality compares all three.
 */
package ly.img.android.sdk.models.config;

import android.os.Parcel;

/**
 * A crop aspect offered by the crop tool, with its name and icon.
 */
public class CropAspectConfig implements AbstractConfig.AspectConfigInterface {
    public static final Creator<CropAspectConfig> CREATOR = new Creator<CropAspectConfig>() {
        @Override
        public CropAspectConfig createFromParcel(Parcel in) {
            // The arguments are read in the order writeToParcel writes them (name, icon, aspect),
            // which relies on Java evaluating arguments left to right.
            return new CropAspectConfig(in.readInt(), in.readInt(), in.readFloat());
        }

        @Override
        public CropAspectConfig[] newArray(int size) {
            return new CropAspectConfig[size];
        }
    };

    private final int nameRes;
    private final int iconRes;
    private final float aspect;

    /**
     * @param aspect width divided by height; -1 is the free crop
     */
    public CropAspectConfig(int nameRes, int iconRes, float aspect) {
        this.nameRes = nameRes;
        this.iconRes = iconRes;
        this.aspect = aspect;
    }

    @Override
    public float getAspect() {
        return aspect;
    }

    @Override
    public boolean isFreeCrop() {
        // The comparison is exact, so only a value of exactly -1 marks the free crop.
        return aspect == -1.0f;
    }

    /**
     * An aspect config crops to a ratio, never to a size in pixels.
     */
    @Override
    public boolean hasSpecificSize() {
        return false;
    }

    @Override
    public int getCropWidth() {
        // -1 means no size, in line with hasSpecificSize returning false.
        return -1;
    }

    @Override
    public int getCropHeight() {
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CropAspectConfig that = (CropAspectConfig) o;
        // Float.compare treats NaN as equal to itself and -0 as different from 0, unlike ==, which
        // matches the use of floatToIntBits in hashCode.
        return nameRes == that.nameRes && iconRes == that.iconRes && Float.compare(aspect, that.aspect) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * nameRes + iconRes) + Float.floatToIntBits(aspect);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(nameRes);
        dest.writeInt(iconRes);
        dest.writeFloat(aspect);
    }
}
