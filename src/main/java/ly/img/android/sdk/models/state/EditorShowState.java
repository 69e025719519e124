/*
 * Holds the editor preview's size, a readiness flag and the rectangle the source image occupies
 * inside the preview, and notifies observers as each changes. The image rectangle is recomputed
 * from the source dimensions in EditorLoadSettings and the preview size whenever the annotated
 * events of either model fire.
 */
package ly.img.android.sdk.models.state;

import android.graphics.Rect;

import ly.img.android.processor.StateEvents;
import ly.img.android.sdk.cropper.util.ImageViewUtil;
import ly.img.android.sdk.models.state.manager.OnMultipleStateEvents;
import ly.img.android.sdk.models.state.manager.OnStateEvent;
import ly.img.android.sdk.models.state.manager.StateObservable;

public class EditorShowState extends StateObservable<EditorShowState.Event> {

    /**
     * Minus one marks the preview size as not yet set, and invalidateImageRect skips recomputing
     * until both values are zero or more.
     */
    private int previewWidth = -1;
    private int previewHeight = -1;

    private boolean isReady = false;

    /**
     * Stays null until the first successful invalidateImageRect, so getImageRect can return null
     * before then.
     */
    private Rect imageRect;

    public EditorShowState() {
        super(EditorShowState.Event.class);
    }

    public EditorShowState setPreviewSize(int w, int h) {
        previewWidth = w;
        previewHeight = h;
        this.notifyEvent(Event.CHANGE_SIZE);
        return this;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void callReady() {
        isReady = true;
        this.notifyEvent(Event.IS_READY);
    }

    public boolean isReady() {
        return isReady;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    @OnMultipleStateEvents({
            @OnStateEvent(
                    event = 1,
                    model = EditorShowState.class
            ),
            @OnStateEvent(
                    event = 3,
                    model = EditorLoadSettings.class
            )
    })
    protected void invalidateImageRect(
            EditorLoadSettings loadSettings
    ) {

        if (loadSettings.hasSize() && previewWidth > -1 && previewHeight > -1) {
            imageRect = ImageViewUtil.getBitmapRectCenterInside(
                    loadSettings.getImageSourceWidth(), loadSettings.getImageSourceHeight(),
                    previewWidth, previewHeight
            );
            this.notifyEvent(Event.IMAGE_RECT);
        }
    }

    public Rect getImageRect() {
        return imageRect;
    }

    /**
     * Before setPreviewSize is called, this yields a rect from 0,0 to -1,-1.
     */
    public Rect getStageRect() {
        return new Rect(0, 0, previewWidth, previewHeight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @StateEvents
    public enum Event {
        STATE_INVALID,
        CHANGE_SIZE,
        IMAGE_RECT,
        IS_READY,
    }
}
