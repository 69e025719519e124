package ly.img.android.sdk.models.state;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.MathContext;

import ly.img.android.processor.StateEvents;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.tools.FocusEditorTool;

public class FocusSettings extends Settings<FocusSettings.Event> {
    /**
     * Applied on read by getFocusRadius. The stored radius may be smaller.
     */
    private static final BigDecimal MIN_FOCUS_RADIUS = new BigDecimal("0.05");
    /**
     * Seven significant digits for divisions. Without a MathContext, a non-terminating quotient
     * such as 1/3 makes BigDecimal.divide throw.
     */
    private static final MathContext MATH_CONTEXT = MathContext.DECIMAL32;


    /**
     * Used as parcelable implementation
     */
    public static final Parcelable.Creator<FocusSettings> CREATOR = new Parcelable.Creator<FocusSettings>() {
        @Override
        public FocusSettings createFromParcel(Parcel in) {
            return new FocusSettings(in);
        }

        @Override
        public FocusSettings[] newArray(int size) {
            return new FocusSettings[size];
        }
    };

    @RevertibleField
    private float focusAngle = 0f;

    /**
     * X and Y are fractions of the image rect. 0.5 is the centre.
     */
    @RevertibleField
    private BigDecimal focusX = new BigDecimal("0.5");

    @RevertibleField
    private BigDecimal focusY = new BigDecimal("0.5");

    @RevertibleField
    private BigDecimal focusRadius = new BigDecimal("0.5");

    @RevertibleField
    private float focusIntensity = 0.5f;

    @RevertibleField
    private FocusEditorTool.MODE focusMode = FocusEditorTool.MODE.NO_FOCUS;

    public FocusSettings() {
        super(Event.class);
    }

    protected FocusSettings(Parcel in) {
        super(in);
        focusAngle = in.readFloat();
        // BigDecimals travel as Serializable, in the same order writeToParcel uses.
        focusX = (BigDecimal) in.readSerializable();
        focusY = (BigDecimal) in.readSerializable();
        focusRadius = (BigDecimal) in.readSerializable();
        focusIntensity = in.readFloat();
        int ordinal = in.readInt();
        // -1 restores a null mode. Other values are MODE ordinals, so that enum's order matters.
        focusMode = ordinal == -1 ? null : FocusEditorTool.MODE.values()[ordinal];
    }

    public float getFocusIntensity() {
        return focusIntensity;
    }

    /**
     * Gets the focus position as proportional value relative to the image size.
     * If the focus position is in the middle of the image, then 0.5 will be returned
     *
     * @return the focus x position witch is relative to the image size
     */
    public BigDecimal getFocusX() {
        return focusX;
    }

    /**
     * Gets the focus position as proportional value relative to the image size.
     * If the focus position is in the middle of the image, then 0.5 will be returned
     *
     * @return the focus y position witch is relative to the image size
     */
    public BigDecimal getFocusY() {
        return focusY;
    }

    public float getFocusAngle() {
        return focusAngle;
    }

    public BigDecimal getFocusRadius() {
        // For example, a stored 0.02 is returned as 0.05.
        return focusRadius.max(MIN_FOCUS_RADIUS);
    }

    public FocusSettings setFocusPosition(BigDecimal centerX, BigDecimal centerY, float angle, BigDecimal radius) {
        focusX = centerX;
        focusY = centerY;
        this.focusAngle = angle;
        this.focusRadius = radius;
        this.notifyEvent(Event.POSITION);
        return this;
    }

    /**
     * Generates the scaled context for coordinates scaling. The scaling values witch this context uses
     * captured from the parameter while this context kept alive
     *
     * @param imagePreviewRect to scale the coordinates
     * @return generated scale context
     */
    public ScaleContext generateScaledContext(Rect imagePreviewRect) {
        return new ScaleContext(imagePreviewRect);
    }


    public FocusSettings setIntensity(float intensity) {
        this.focusIntensity = intensity;
        this.notifyEvent(Event.INTENSITY);
        return this;
    }

    public FocusEditorTool.MODE getFocusMode() {
        return focusMode;
    }

    public FocusSettings setFocusMode(FocusEditorTool.MODE focusMode) {
        this.focusMode = focusMode;
        this.notifyEvent(Event.MODE);
        return this;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(focusAngle);
        dest.writeSerializable(focusX);
        dest.writeSerializable(focusY);
        dest.writeSerializable(focusRadius);
        dest.writeFloat(focusIntensity);
        dest.writeInt(focusMode == null ? -1 : focusMode.ordinal());
    }

    @StateEvents
    public enum Event {
        STATE_REVERTED,
        STATE_INVALID,
        MODE, // LINEAR, RADIAL, NO_FOCUS,
        POSITION, // FocusSize X Y
        INTENSITY,
    }

    /**
     * Inner class: the rect is fixed at creation, but focus values are read from the outer
     * settings on every call.
     */
    public class ScaleContext {

        private final Rect rect;

        /**
         * Create a new scale Context by a image preview rect witch is wrapped around the
         * processed image.
         *
         * @param rect the current image preview rect
         */
        public ScaleContext(Rect rect) {
            this.rect = rect;
        }

        public float getFocusX() {
            // x = focusX * width + left. For example, 0.5 with left 10 and width 200 gives 110.
            return focusX.multiply(new BigDecimal(rect.width())).add(new BigDecimal(rect.left)).floatValue();
        }

        public float getFocusY() {
            return focusY.multiply(new BigDecimal(rect.height())).add(new BigDecimal(rect.top)).floatValue();
        }

        public float getFocusRadius() {
            // The radius is relative to the shorter rect side. For example, 0.5 on a 200x100 rect
            // gives 50.
            return FocusSettings.this.getFocusRadius().multiply(new BigDecimal(Math.min(rect.width(), rect.height()))).floatValue();
        }

        /**
         * Inverse of the getters: centerX 110 with left 10 and width 200 gives (110-10)/200 = 0.5.
         * A rect with zero width or height makes divide throw.
         */
        public void setFocusPosition(float centerX, float centerY, float angle, float radius) {
            // new BigDecimal(float) takes the exact binary value of the float, so results carry
            // float error rounded to seven digits.
            BigDecimal factorX = new BigDecimal(centerX)
                    .subtract(new BigDecimal(rect.left))
                    .divide(new BigDecimal(rect.width()), MATH_CONTEXT);
            BigDecimal factorY = new BigDecimal(centerY)
                    .subtract(new BigDecimal(rect.top))
                    .divide(new BigDecimal(rect.height()), MATH_CONTEXT);
            BigDecimal factorRadius = new BigDecimal(radius)
                    .divide(new BigDecimal(Math.min(rect.width(), rect.height())), MATH_CONTEXT);

            // Goes through the outer setter so the POSITION event is sent.
            FocusSettings.this.setFocusPosition(factorX, factorY, angle, factorRadius);
        }

        public float getFocusAngle() {
            return FocusSettings.this.getFocusAngle();
        }
    }
}
