/*
 * Tracks which configured frame is applied to the image and the frame group it came from, and
 * keeps the frame's aspect in line with the crop. Binding to a state handler fills in the first
 * frame from ImgLyConfig when none was restored. A crop aspect event then swaps in a frame of the
 * remembered group with the matching aspect, or the first configured frame when that group has
 * none. Only setFrameConfig changes the remembered group, so a fallback frame leaves the group in
 * place for later aspect changes.
 */
package ly.img.android.sdk.models.state;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.processor.StateEvents;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.state.manager.OnStateEvent;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;

public class FrameSettings extends Settings<FrameSettings.Event> {
    /**
     * Used as parcelable implementation
     */
    public static final Parcelable.Creator<FrameSettings> CREATOR = new Parcelable.Creator<FrameSettings>() {
        @Override
        public FrameSettings createFromParcel(Parcel in) {
            return new FrameSettings(in);
        }

        @Override
        public FrameSettings[] newArray(int size) {
            return new FrameSettings[size];
        }
    };


    @RevertibleField
    private AbstractConfig.FrameConfigInterface frameConfig = null;
    @RevertibleField
    private int groupId = -1;

    public FrameSettings() {
        super(Event.class);
    }

    protected FrameSettings(Parcel in) {
        super(in);
        frameConfig = in.readParcelable(AbstractConfig.FrameConfigInterface.class.getClassLoader());
        groupId = in.readInt();
    }

    @Override
    protected void bindToHandler(StateHandler stateHandler) {
        super.bindToHandler(stateHandler);
        // Binding sets the first configured frame unless one was restored from a parcel. At least
        // one frame must be configured.
        if (frameConfig == null) {
            this.frameConfig = getSettingsModel(ImgLyConfig.class).getFrameConfig().get(0);
        }
    }

    public AbstractConfig.FrameConfigInterface getFrameConfig() {
        return frameConfig;
    }

    @OnStateEvent(
            event = 2,
            model = CropSettings.class
    )
    protected void onAspectInvalidate(CropSettings cropSettings, ImgLyConfig imgLyConfig) {
        AbstractConfig.AspectConfigInterface aspect = cropSettings.getAspect();

        // A null frame also forces the search, so an instance that holds no frame still ends up
        // with one here.
        if (frameConfig == null || !frameConfig.hasEqualAspect(cropSettings.getAspect())) {
            // Prefer a frame of the same group with the new aspect, else fall back to the first frame
            AbstractConfig.FrameConfigInterface foundFrame = imgLyConfig.getFrameConfig().get(0);
            for (AbstractConfig.FrameConfigInterface config : imgLyConfig.getFrameConfig()) {
                if (config.getGroupId() == groupId && config.hasEqualAspect(aspect)) {
                    foundFrame = config;
                    break;
                }
            }
            this.frameConfig = foundFrame;
            this.notifyEvent(Event.FRAME_CONFIG);
        }
    }

    public FrameSettings setFrameConfig(AbstractConfig.FrameConfigInterface frameConfig) {
        this.frameConfig = frameConfig;
        // The group is read from the argument, so passing null throws a NullPointerException.
        this.groupId = frameConfig.getGroupId();
        this.notifyEvent(Event.FRAME_CONFIG);
        return this;
    }

    @Override
    public int hashCode() {
        // Settings in the same frame group hash alike, whatever frame they hold.
        return groupId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base state, in the same order the parcel constructor reads it back;
        // changing only one of the two orders corrupts restored settings.
        dest.writeParcelable(frameConfig, flags);
        dest.writeInt(groupId);
    }

    /**
     * Trigged events in a {@link FrameSettings}
     */
    @StateEvents
    public enum Event {
        STATE_REVERTED,
        STATE_INVALID,
        FRAME_CONFIG,
    }
}
