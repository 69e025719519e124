package ly.img.android.sdk.models.state;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.FloatRange;

import ly.img.android.processor.StateEvents;
import ly.img.android.sdk.filter.NoneImageFilter;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.state.manager.Settings;

/**
 * Settings for ImageFilter and filter intensity
 */
public class FilterSettings extends Settings<FilterSettings.Event> {
    /**
     * Used as parcelable implementation
     */
    public static final Parcelable.Creator<FilterSettings> CREATOR = new Parcelable.Creator<FilterSettings>() {
        @Override
        public FilterSettings createFromParcel(Parcel in) {
            return new FilterSettings(in);
        }

        @Override
        public FilterSettings[] newArray(int size) {
            return new FilterSettings[size];
        }
    };


    @RevertibleField
    private AbstractConfig.ImageFilterInterface filter = new NoneImageFilter();

    @RevertibleField
    private float intensity = 1f;

    public FilterSettings() {
        super(FilterSettings.Event.class);
    }

    /**
     * Read order must match writeToParcel: filter, then intensity.
     */
    protected FilterSettings(Parcel in) {
        super(in);
        filter = in.readParcelable(AbstractConfig.ImageFilterInterface.class.getClassLoader());
        intensity = in.readFloat();
    }

    public AbstractConfig.ImageFilterInterface getFilter() {
        return filter;
    }

    public void setFilter(AbstractConfig.ImageFilterInterface filter) {
        this.filter = filter;
        this.notifyEvent(Event.FILTER);
    }

    /**
     * Sets the Image Filter intensity value between 0 and 1
     *
     * @param intensity {@link FloatRange} (from = 0, to = 1)
     */
    public void setIntensity(@FloatRange(from = 0, to = 1f) float intensity) {
        // Clamps to 0..1. For example, 1.3 becomes 1 and -0.2 becomes 0. NaN fails "> 0" and so
        // becomes 0.
        if (intensity > 0) {
            if (!(intensity < 1)) {
                intensity = 1;
            }
        } else {
            intensity = 0;
        }
        this.intensity = intensity;
        this.notifyEvent(Event.INTENSITY);
    }

    /**
     * Gets the intensity value for image filter between 0 and 1
     *
     * @return the absolute intensity value between 0 and 1
     */
    public float getIntensity() {
        return intensity;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(filter, flags);
        dest.writeFloat(intensity);
    }

    /**
     * Trigged events in {@link FilterSettings} can be a filter or a intensity change
     */
    @StateEvents
    public enum Event {
        /**
         * Ordinals of this enum are referenced by number in event annotations, so keep the order.
         */
        STATE_REVERTED,
        STATE_INVALID,
        FILTER,
        INTENSITY,
    }
}
