package ly.img.android.sdk.models.state;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;

import ly.img.android.R;
import ly.img.android.processor.StateEvents;
import ly.img.android.sdk.cropper.cropwindow.CropRect.CropRect;
import ly.img.android.sdk.models.chunk.RelativeRect;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.config.CropAspectConfig;
import ly.img.android.sdk.models.constant.ForceCrop;
import ly.img.android.sdk.models.state.manager.OnStateEvent;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.tools.CropEditorTool;

/**
 * This class will hold the current state of the current crop action.
 * <p>
 * In this class the attach mechanics work different, than then normal State Manager logic:
 * At the moment the class was attached a {@link Event#CROP_RECT} event will fired.
 */
public class CropSettings extends Settings<CropSettings.Event> {
    /**
     * Parcel creator for this state. The Parcel constructor must read fields in exactly the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<CropSettings> CREATOR = new Parcelable.Creator<CropSettings>() {
        public CropSettings createFromParcel(Parcel in) {
            return new CropSettings(in);
        }

        public CropSettings[] newArray(int size) {
            return new CropSettings[size];
        }
    };
    // Main values for the crop
    @RevertibleField
    private AbstractConfig.AspectConfigInterface aspect = null;
    @RevertibleField(cloneRevert = true)
    private CropRect cropRect = new CropRect();
    // When user scale or move the crop these making the needed translation for that
    private BigDecimal offsetX = null;
    private BigDecimal offsetY = null;
    /**
     * Scale is measured as the larger relative edge of the crop region, so ONE means the region
     * spans the whole image on its longer side.
     */
    private BigDecimal scale = BigDecimal.ONE;
    // The crop rect can change when the rotation will applied. so the angle of the last aspect value
    // need to be saved to propertly rotate the aspect if the rotation will changed while editing.
    @RevertibleField
    private int aspectRotation;

    /**
     * In this default mode, the crop tool opens automatically only when the picked aspect is not
     * free and differs from the image aspect by more than 0.01.
     */
    private ForceCrop forceCropMode = ForceCrop.SHOW_WHEN_CROP_UNMATCHED;
    // These are the current relative crop rect settings
    private RelativeRect currentRelativeCropRect = null;


    public CropSettings() {
        super(Event.class);
    }

    /**
     * Reads in writeToParcel order. currentRelativeCropRect is not parcelled, so a restored
     * instance has no transformation in progress. valueOf throws if the stored mode name is not a
     * known ForceCrop constant.
     */
    protected CropSettings(Parcel in) {
        super(in);
        aspectRotation = in.readInt();
        aspect = in.readParcelable(AbstractConfig.AspectConfigInterface.class.getClassLoader());
        cropRect = in.readParcelable(CropRect.class.getClassLoader());
        offsetX = (BigDecimal) in.readSerializable();
        offsetY = (BigDecimal) in.readSerializable();
        scale = (BigDecimal) in.readSerializable();
        forceCropMode = ForceCrop.valueOf(in.readString());
    }

    /**
     * Pick the default aspect for the crop and fire CROP_RECT, as the class comment describes.
     */
    @Override
    protected void onStateHandlerAttached(StateHandler stateHandler) {
        super.onStateHandlerAttached(stateHandler);

        // Takes the first configured aspect, unless one was restored from a parcel. With no aspect
        // configured it stays null, and getCurrentRotationBasedAspect sets the default up.
        ArrayList<AbstractConfig.AspectConfigInterface> cropConfig = stateHandler.getStateModel(ImgLyConfig.class).getCropConfig();
        if (aspect == null && cropConfig.size() > 0) {
            aspect = cropConfig.get(0);
        }
        notifyEvent(Event.CROP_RECT);
    }

    public AbstractConfig.AspectConfigInterface getAspect() {
        return aspect;
    }

    /**
     * Set and apply a aspect to the current crop settings
     */
    public CropSettings setAspect(AbstractConfig.AspectConfigInterface aspect) {
        this.aspect = aspect;
        //noinspection ConstantConditions
        aspectRotation = findStateModel(OrientationSettings.class).getRotation();
        notifyEvent(Event.ASPECT);
        return this;
    }

    public CropRect getCropRect() {
        return cropRect;
    }

    public CropSettings setForceCropMode(ForceCrop forceCropMode) {
        this.forceCropMode = forceCropMode;
        return this;
    }

    /**
     * This method will be called if the image rect of the editor show state is changed
     */
    @OnStateEvent(model = EditorShowState.class, event = 2)
    protected void onImageRectEvent(EditorShowState editorShowState, EditorMenuState menuState, ImgLyConfig imgLyConfig) {
        // update stage and image rect of crop initiator
        cropRect.setStageAndImageRect(
                editorShowState.getStageRect(),
                editorShowState.getImageRect()
        );

        Rect imageRect = editorShowState.getImageRect();
        // Worked example: a 4000x3000 image gives 1.333, which counts as landscape. A square image
        // gives 1.0, which counts as portrait.
        float imgAspect = (float) imageRect.width() / ((float) imageRect.height());

        AbstractConfig.AspectConfigInterface bestCropAspect = imgAspect > 1 ? imgLyConfig.getForceLandscapeCrop() : imgLyConfig.getForcePortraitCrop();
        // If forcedAspect -> We can apply it directly
        // If not forcedAspect -> try to pick match aspect to image, a free crop aspect ends the search and is taken
        if (bestCropAspect == null) {
            // With a start value of 2, aspects that differ from the image by 2 or more are never
            // picked here. They fall through to the first-entry default below.
            float currentDiff = 2;
            for (AbstractConfig.AspectConfigInterface aspectConfig : imgLyConfig.getCropConfig()) {
                // A free crop found before a closer fixed aspect wins, so the order of the crop
                // config list matters.
                if (aspectConfig.isFreeCrop()) {
                    bestCropAspect = aspectConfig;
                    break;
                }
                float diff = Math.abs(aspectConfig.getAspect() - imgAspect);
                if (diff < currentDiff) {
                    currentDiff = diff;
                    bestCropAspect = aspectConfig;
                }
            }
        }
        // If not forcedAspect and also no match found -> pick the first aspect as default
        // or if something went wrong pick also the first aspect as default; with none configured
        // the default setup of getCurrentRotationBasedAspect adds one
        if (bestCropAspect == null) {
            bestCropAspect = imgLyConfig.getCropConfig().size() > 0 ? imgLyConfig.getCropConfig().get(0) : getCurrentRotationBasedAspect();
        }
        // Worked example: a 16:9 image (1.778) with a 4:3 aspect (1.333) gives 0.444, which is
        // above 0.01, so the crop tool is opened.
        float aspectImgDiff = Math.abs(bestCropAspect.getAspect() - imgAspect);

        setAspect(bestCropAspect);
        // Check if the current image or the configuration want forces the crop dialog
        if (forceCropMode == ForceCrop.SHOW_ALWAYS || (forceCropMode == ForceCrop.SHOW_WHEN_CROP_UNMATCHED && !bestCropAspect.isFreeCrop() && aspectImgDiff > 0.01)) {
            CropEditorTool tool = null;
            // If several CropEditorTool entries exist, the last one in the list is used.
            for (AbstractConfig.ToolConfigInterface toolItem : imgLyConfig.getTools()) {
                if (toolItem instanceof CropEditorTool) {
                    tool = (CropEditorTool) toolItem;
                }
            }
            if (tool != null) {
                menuState.openMainTool(tool);
            }
        }
        // Called after setAspect, so the saved initial state already contains the automatically
        // picked aspect.
        saveInitState();

        invalidate();

    }

    /**
     * This will return the currant available relative crop region
     */
    public RelativeRect getRelativeCropRegion() {
        return cropRect.getRelativeCropRegion();
    }

    /**
     * This will return the the currant available stage crop region
     */
    public RectF calculateStageCrop() {
        EditorShowState editorShowState = findStateModel(EditorShowState.class);
        Rect imageRect = editorShowState.getImageRect();
        // Returns an empty RectF, not null, while the editor has no image rect yet.
        return imageRect == null ? new RectF() : getScaledCropRegion().getRectF(imageRect);
    }

    /**
     * This will return the the currant available image crop region
     */
    public RectF calculateImageCrop() {
        EditorShowState editorShowState = findStateModel(EditorShowState.class);
        Rect imageRect = editorShowState.getImageRect();

        RectF rectF;
        if (imageRect != null) {
            // Uses the image size moved to the origin, so the result is in image-local pixels.
            // Example: an image at (100,50,900,650) becomes (0,0,800,600).
            rectF = getScaledCropRegion().getRectF(new Rect(0, 0, imageRect.width(), imageRect.height()));
        } else {
            rectF = new RectF();
        }
        return rectF;
    }

    /**
     * This will return the current crop region and applies if available the scaling and translation of the current transformation.
     */
    protected RelativeRect getScaledCropRegion() {
        RelativeRect relativeCropRect = null;

        // No transformation has started, so the crop rect's own region is used unchanged.
        if (currentRelativeCropRect == null) {
            relativeCropRect = cropRect.getRelativeCropRegion();
        } else {
            // Get a copy of the current relative crop rect
            relativeCropRect = new RelativeRect(currentRelativeCropRect);

            // Duplicate the ref for normal and readable naming
            RelativeRect scalingReferenceRect = currentRelativeCropRect;
            // When the current crop region is not square we need to figure out which edge will be care for the scaling
            BigDecimal scalingReference = scalingReferenceRect.width().max(scalingReferenceRect.height());

            // A zero-size region is left unscaled to avoid dividing by zero.
            if (RelativeRect.Is.value(scalingReference).graterThan(RelativeRect.ZERO)) {
                // scale the current reference rect
                relativeCropRect.scaleInCenter(
                        // Scale by the factor "scale/scalingReference".
                        scale.divide(scalingReference, RelativeRect.MATH_CONTEXT)
                );
                // Inc. also translate the current rect
                if (offsetX != null && offsetY != null) {
                    // The offset is only applied once both coordinates have been set by
                    // setTransformations. Until then the scaling stays centred.
                    relativeCropRect.offsetTo(
                            offsetX,
                            offsetY
                    );
                }
            }
        }
        return relativeCropRect;
    }

    public ScaleContext generateScaledContext(Rect modalRect) {
        // Create a new context for each gesture so modalRect matches the current layout.
        return new ScaleContext(modalRect);
    }

    /**
     * This class provides the possibility to scale and translate the current Crop.
     */
    public class ScaleContext {
        private final Rect modalRect;

        public ScaleContext(Rect modalRect) {

            this.modalRect = modalRect;
        }

        /**
         * This will apply a proper translation and scale factor realative to the available modal.
         * Make sure that you got a new context by using {@link #generateScaledContext(Rect)}!
         *
         * @param newX     the new x location on screen
         * @param newY     the new y location on screen
         * @param newScale the new scale, limited to 0.1 to 1
         * @return the available space for the translation inside the modal rect
         */
        public RectF setTransformations(float newX, float newY, float newScale) {

            // Clamps scale to the range 0.1 to 1, so the crop never grows beyond the full image
            // edge.
            if (newScale > 1f) {
                newScale = 1f;
            } else if (newScale < 0.1f) {
                newScale = 0.1f;
            }

            // new BigDecimal(float) keeps the exact binary value, so 0.1f does not become exactly
            // 0.1.
            scale = new BigDecimal(newScale);

            RelativeRect relativeCropRect = getScaledCropRegion();
            // Calculate the max usable space
            RelativeRect availableSpace = getLimit(relativeCropRect);

            // Worked example: modal left 100, width 800 and newX 500 give 0.5, which is then
            // clamped into availableSpace. A modal of width or height 0 makes divide throw
            // ArithmeticException.
            BigDecimal offsetX = new BigDecimal(newX).subtract(new BigDecimal(modalRect.left)).divide(new BigDecimal(modalRect.width()), RelativeRect.MATH_CONTEXT).max(availableSpace.left()).min(availableSpace.right());
            BigDecimal offsetY = new BigDecimal(newY).subtract(new BigDecimal(modalRect.top)).divide(new BigDecimal(modalRect.height()), RelativeRect.MATH_CONTEXT).max(availableSpace.top()).min(availableSpace.bottom());

            // Update the persistent crop rect
            setTranslation(offsetX, offsetY, scale);

            // return the real rect for the renderer
            return availableSpace.getRectF(modalRect);
        }

        /**
         * This method provide a update for the current visible crop pan and scale.
         * Make sure that you got a new context by using {@link #generateScaledContext(Rect)}!
         *
         * @return float array that is
         * <br>x is the location on screen
         * <br>y is the location on screen
         * <br>scale is the current screen scale
         */
        public float[] startTransformation() {
            // Snapshots the current region. Until saveTransformation runs, scale and offset are
            // applied to this snapshot, not to cropRect.
            currentRelativeCropRect = cropRect.getRelativeCropRegion();
            // Worked example: a modal at left 100 and width 800 with a region left of 0.25 gives x
            // = 300.
            return new float[]{
                    currentRelativeCropRect.left()
                            .multiply(new BigDecimal(modalRect.width()))
                            .add(new BigDecimal(modalRect.left)).floatValue(),
                    currentRelativeCropRect.top()
                            .multiply(new BigDecimal(modalRect.height()))
                            .add(new BigDecimal(modalRect.top)).floatValue(),
                    currentRelativeCropRect.width()
                            .max(currentRelativeCropRect.height()).floatValue()
            };
        }

        private RelativeRect getLimit(RelativeRect currentRelativeRect) {
            BigDecimal left = RelativeRect.ZERO;
            BigDecimal top = RelativeRect.ZERO;
            BigDecimal right = RelativeRect.ONE.subtract(currentRelativeRect.width());
            BigDecimal bottom = RelativeRect.ONE.subtract(currentRelativeRect.height());
            return new RelativeRect(left, top, right, bottom, BigDecimal.ONE);
        }

        public void saveTransformation() {
            // Commits the scaled and translated region to cropRect. applyRelativeCropRect then
            // clears the snapshot and the offsets.
            applyRelativeCropRect(getScaledCropRegion());
        }
    }

    /**
     * This will change the current referential crop rect type
     *
     * @param newOffsetX the new translation x after scaling
     * @param newOffsetY the new translation y after scaling
     * @param newScale   the new scale after scaling
     */
    protected void setTranslation(BigDecimal newOffsetX, BigDecimal newOffsetY, BigDecimal newScale) {
        // No clamping happens here. The offsets only take effect while a snapshot from
        // startTransformation exists.
        offsetX = newOffsetX;
        offsetY = newOffsetY;
        scale = newScale;
        notifyEvent(Event.CROP_RECT_TRANSLATE);
    }

    /**
     * This will create a new referential crop rect
     *
     * @param newRelativeCropRect The new referential crop rect
     */
    protected void applyRelativeCropRect(RelativeRect newRelativeCropRect) {
        cropRect.setRelativeCrop(newRelativeCropRect);
        currentRelativeCropRect = null;
        offsetX = null;
        offsetY = null;
        // update visible scale
        scale = newRelativeCropRect.width()
                .max(newRelativeCropRect.height());

        notifyEvent(Event.CROP_RECT);
    }


    /**
     * This will try find aspect config that matches the current rotated image aspect.
     */
    @Nullable
    public AbstractConfig.AspectConfigInterface getCurrentRotationBasedAspect() {
        //noinspection ConstantConditions
        ImgLyConfig config = findStateModel(ImgLyConfig.class);
        //noinspection ConstantConditions
        EditorLoadSettings editorLoadSettings = findStateModel(EditorLoadSettings.class);
        // reference of the current crop
        AbstractConfig.AspectConfigInterface matchingAspect = aspect;
        // reference of the current rotation
        //noinspection ConstantConditions
        OrientationSettings orientationSettings = findStateModel(OrientationSettings.class);
        // Runs only while no aspect has been set. It relies on the loaded source size. Before that
        // size is loaded it is -1/-1, which gives 1.0 and therefore portrait.
        if (matchingAspect == null) {
            // Default setup
            AbstractConfig.AspectConfigInterface defaultAspect;
            float aspectValue = (float) editorLoadSettings.getImageSourceWidth() / (float) editorLoadSettings.getImageSourceHeight();

            defaultAspect = aspectValue > 1 ? config.getForceLandscapeCrop() : config.getForcePortraitCrop();
            if (defaultAspect == null) {
                // an aspect of -1 marks the free crop
                if (config.getCropConfig().size() == 0) {
                    config.getCropConfig().add(new CropAspectConfig(R.string.imgly_crop_name_custom, R.drawable.imgly_icon_option_crop_custom, -1.0f));
                }
                defaultAspect = config.getCropConfig().get(0);
                // Prefers the first free crop entry (aspect -1) over the first list entry.
                for (AbstractConfig.AspectConfigInterface aspectConfigInterface : config.getCropConfig()) {
                    if (aspectConfigInterface.getAspect() == -1.0f) {
                        defaultAspect = aspectConfigInterface;
                        break;
                    }
                }
                matchingAspect = defaultAspect;
                // initialise the current aspect value
                setAspect(matchingAspect);
            } else {
                matchingAspect = defaultAspect;
                setAspect(matchingAspect);
            }
        }
        // The result
        AbstractConfig.AspectConfigInterface result = matchingAspect;

        // reset the result only of the current rotation is not the crops rotation
        if (orientationSettings.getRotation() % 180 != aspectRotation % 180) {
            float diffError = 0.1f;
            // relocate aspect in the current config
            result = null;
            // Setup
            float currentAspect = aspectRotation % 180 == 0 ? (1.0f / matchingAspect.getAspect()) : (matchingAspect.getAspect());
            for (AbstractConfig.AspectConfigInterface inConfig : config.getCropConfig()) {
                float inAspect = inConfig.getAspect();
                // A free crop is remembered but the search continues. Whichever comes last, a
                // later free crop or a later closer match, ends up as the result.
                if (inAspect == -1.0f) {
                    result = inConfig;
                    continue;
                }
                // The tolerance starts at 0.1 and narrows to the best difference found. Fixed-size
                // entries only match when their width and height are swapped.
                if (Math.abs(currentAspect - inAspect) < diffError
                        && (matchingAspect.hasSpecificSize() == inConfig.hasSpecificSize())
                        && (!matchingAspect.hasSpecificSize()
                        || (matchingAspect.getCropWidth() == inConfig.getCropHeight()
                        && (matchingAspect.getCropHeight() == inConfig.getCropWidth())))) {
                    result = inConfig;
                    diffError = Math.abs(currentAspect - inAspect);
                }
            }
            // if nothing was available set to the normal default
            if (result == null) {
                // Default setup
                result = matchingAspect;
                // Falls back to the first free crop, else keeps the current aspect. Only this path
                // writes the field, and it does so without an event or a rotation update.
                for (AbstractConfig.AspectConfigInterface aspectConfigInterface : config.getCropConfig()) {
                    if (aspectConfigInterface.getAspect() == -1.0f) {
                        result = aspectConfigInterface;
                        break;
                    }
                }
                aspect = result;
            }
        }
        return result;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The order must match the Parcel constructor. Null offsets are written and read back as
        // null.
        dest.writeInt(aspectRotation);
        dest.writeParcelable(aspect, flags);
        dest.writeParcelable(cropRect, flags);
        dest.writeSerializable(offsetX);
        dest.writeSerializable(offsetY);
        dest.writeSerializable(scale);
        dest.writeString(forceCropMode.name());
    }


    /**
     * Event annotations in these files refer to events by number, so reordering constants changes
     * which events handlers receive.
     */
    @StateEvents
    public enum Event {
        STATE_REVERTED,
        STATE_INVALID,

        ASPECT,
        CROP_RECT,
        CROP_RECT_TRANSLATE
    }
}
