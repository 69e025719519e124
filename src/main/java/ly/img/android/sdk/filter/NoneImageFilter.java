/*
 * A filter with no settings: it writes nothing to a Parcel, and its CREATOR returns a fresh
 * instance without reading anything.
 */
package ly.img.android.sdk.filter;

import android.os.Parcel;

import ly.img.android.sdk.models.config.AbstractConfig;

/**
 * The filter that leaves the image as it is; the default of FilterSettings.
 */
public class NoneImageFilter implements AbstractConfig.ImageFilterInterface {
    public static final Creator<NoneImageFilter> CREATOR = new Creator<NoneImageFilter>() {
        @Override
        public NoneImageFilter createFromParcel(Parcel in) {
            // Reads nothing, matching writeToParcel, so the parcel position stays where the next
            // object starts.
            return new NoneImageFilter();
        }

        @Override
        public NoneImageFilter[] newArray(int size) {
            return new NoneImageFilter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
