/*
 * The editor's configuration, held as a state model. It starts with the free crop aspect, the
 * no-frame entry and the crop tool, and callers add more through the lists the getters return.
 * When it is bound to a state handler, it hands that handler to every editor tool among its tools.
 * setForceCrop stores the forced crops and announces the FORCE_CROP event.
 */
package ly.img.android.sdk.models.state;

import java.util.ArrayList;

import ly.img.android.R;
import ly.img.android.processor.StateEvents;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.config.CropAspectConfig;
import ly.img.android.sdk.models.config.FrameConfig;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.CropEditorTool;

/**
 * The editor's configuration: the crop aspects, the frames and the tools it offers.
 */
public class ImgLyConfig extends StateObservable<ImgLyConfig.Event> {

    /**
     * The getters return these live lists, so callers change the configuration by adding to them;
     * duplicates are not checked.
     */
    private final ArrayList<AbstractConfig.AspectConfigInterface> cropConfig = new ArrayList<>();
    private final ArrayList<AbstractConfig.FrameConfigInterface> frameConfig = new ArrayList<>();
    private final ArrayList<AbstractConfig.ToolConfigInterface> tools = new ArrayList<>();
    private AbstractConfig.AspectConfigInterface forceLandscapeCrop = null;
    /**
     * Both stay null until setForceCrop is called, which means no crop is forced.
     */
    private AbstractConfig.AspectConfigInterface forcePortraitCrop = null;

    public ImgLyConfig() {
        super(Event.class);
        // an aspect of -1 marks the free crop
        cropConfig.add(new CropAspectConfig(R.string.imgly_crop_name_custom, R.drawable.imgly_icon_option_crop_custom, -1.0f));
        // The no-frame entry and the crop tool are added here, so the frame and tool lists are
        // never empty after construction.
        frameConfig.add(new FrameConfig());
        tools.add(new CropEditorTool());
    }

    /**
     * The tools learn of the handler whose settings they edit.
     */
    @Override
    protected void bindToHandler(StateHandler stateHandler) {
        // The base binding runs first, then each AbstractEditorTool is bound to the same handler;
        // tools added after binding are not bound by this method.
        super.bindToHandler(stateHandler);
        for (AbstractConfig.ToolConfigInterface tool : tools) {
            if (tool instanceof AbstractEditorTool) {
                ((AbstractEditorTool) tool).bindStateHandler(stateHandler);
            }
        }
    }

    public ArrayList<AbstractConfig.AspectConfigInterface> getCropConfig() {
        return cropConfig;
    }

    public ArrayList<AbstractConfig.FrameConfigInterface> getFrameConfig() {
        return frameConfig;
    }

    public ArrayList<AbstractConfig.ToolConfigInterface> getTools() {
        return tools;
    }

    public AbstractConfig.AspectConfigInterface getForceLandscapeCrop() {
        return forceLandscapeCrop;
    }

    public AbstractConfig.AspectConfigInterface getForcePortraitCrop() {
        return forcePortraitCrop;
    }

    /**
     * Forces the crop of landscape and of portrait images to these aspects; null forces none.
     */
    public ImgLyConfig setForceCrop(AbstractConfig.AspectConfigInterface landscapeCrop, AbstractConfig.AspectConfigInterface portraitCrop) {
        forceLandscapeCrop = landscapeCrop;
        forcePortraitCrop = portraitCrop;
        // Both fields are set before the event goes out, so a listener reading either getter sees
        // the new pair; the event is sent even when the values are unchanged.
        notifyEvent(Event.FORCE_CROP);
        return this;
    }

    @StateEvents
    public enum Event {
        /**
         * Its ordinal is its event number, so adding a constant before it would renumber it.
         */
        FORCE_CROP,
    }
}
