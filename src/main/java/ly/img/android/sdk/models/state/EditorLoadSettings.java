/*
 * Holds the editor's source image path and loads facts about that image on worker threads: its
 * dimensions, its rotation and a small preview bitmap. Setting a path fires SOURCE_IMAGE, which
 * starts both loadImageInfo and preloadPreviewImage. loadImageInfo also runs on an EditorShowState
 * event and proceeds only once that state is ready. It swaps width and height for rotated images
 * and fires SOURCE_IMAGE_INFO on the main thread. The preview load stores one static bitmap and
 * fires PREVIEW_IMAGE_READY. Only the path and the delete flag are parceled, so size and angle
 * come back from the next info load.
 */
package ly.img.android.sdk.models.state;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import ly.img.android.ImgLySdk;
import ly.img.android.processor.StateEvents;
import ly.img.android.sdk.models.state.manager.OnMultipleStateEvents;
import ly.img.android.sdk.models.state.manager.OnStateEvent;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.utils.BitmapFactoryUtils;
import ly.img.android.sdk.utils.ThreadUtils;

/**
 * This class is the current editor settings
 */
public class EditorLoadSettings extends Settings<EditorLoadSettings.Event> {
    public static final Parcelable.Creator<EditorLoadSettings> CREATOR = new Parcelable.Creator<EditorLoadSettings>() {
        public EditorLoadSettings createFromParcel(Parcel in) {
            return new EditorLoadSettings(in);
        }

        public EditorLoadSettings[] newArray(int size) {
            return new EditorLoadSettings[size];
        }
    };
    @RevertibleField
    private String imageSourcePath = null;
    private int imageSourceAngle = 0;
    /**
     * A value of -1 means the size has not been loaded yet; hasSize checks for this.
     */
    private int imageSourceWidth = -1;
    private int imageSourceHeight = -1;
    /**
     * Static, so every instance shares one preview. getPreviewImage returns null until a preview
     * load has finished.
     */
    private static volatile Bitmap previewImage;
    private volatile boolean imageInfoIsLoading = false;
    private boolean deleteProtectedSource = true;

    public EditorLoadSettings() {
        super(EditorLoadSettings.Event.class);
    }

    /**
     * Must read in the order writeToParcel writes: the path, then the flag as a byte. Angle, width
     * and height keep their defaults here.
     */
    protected EditorLoadSettings(Parcel in) {
        super(in);
        imageSourcePath = in.readString();
        deleteProtectedSource = in.readByte() != 0;
    }

    @Nullable
    public static synchronized Bitmap getPreviewImage() {
        return previewImage;
    }

    public String getImageSourcePath() {
        return imageSourcePath;
    }

    /**
     * Shortcut that always sets deleteProtectedSource to true.
     */
    public EditorLoadSettings setImageSourcePath(String imageSourcePath) {
        setImageSourcePath(imageSourcePath, true);
        return this;
    }

    public EditorLoadSettings setImageSourcePath(String imageSourcePath, boolean deleteProtectedSource) {
        this.deleteProtectedSource = deleteProtectedSource;
        this.imageSourcePath = imageSourcePath;
        // SOURCE_IMAGE triggers both the info load and the preview load below.
        notifyEvent(EditorLoadSettings.Event.SOURCE_IMAGE);
        return this;
    }

    @OnMultipleStateEvents(
            {
                    @OnStateEvent(model = EditorLoadSettings.class, event = 2),
                    @OnStateEvent(model = EditorShowState.class, event = 3)
            }
    )
    protected synchronized void loadImageInfo(EditorShowState editorShowState) {
        // Loads only when there is a path, the show state is ready and no load waits to start. A
        // request arriving while a load runs is queued behind it in the worker group.
        if (imageSourcePath != null && editorShowState.isReady() && !imageInfoIsLoading) {
            imageInfoIsLoading = true;
            ThreadUtils.replaceTaskOnWorkerGroup(
                    "imageSourcePathLoad",
                    ThreadUtils.PRIORITY.MAX_PRIORITY,
                    new ThreadUtils.WorkerThreadRunnable() {
                        @Override
                        public void run() {
                            // Cleared as the load starts, so a path set while it runs is loaded
                            // next; until then the waiting load reads the newest path.
                            imageInfoIsLoading = false;

                            // A bounds-only decode fills outWidth and outHeight without allocating
                            // the pixel data.
                            BitmapFactory.Options sourceSize = new BitmapFactory.Options();
                            sourceSize.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(imageSourcePath, sourceSize);
                            imageSourceAngle = BitmapFactoryUtils.getImageRotation(imageSourcePath);

                            // For 90 or 270 degrees the stored sides are swapped. For example, an
                            // image stored as 4000x3000 with angle 90 reports width 3000 and
                            // height 4000.
                            boolean flip = imageSourceAngle % 180 != 0;
                            imageSourceWidth = flip ? sourceSize.outHeight : sourceSize.outWidth;
                            imageSourceHeight = flip ? sourceSize.outWidth : sourceSize.outHeight;
                            // Posted to the main thread, so SOURCE_IMAGE_INFO listeners run there,
                            // unlike PREVIEW_IMAGE_READY.
                            runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                                @Override
                                public void run() {
                                    notifyEvent(Event.SOURCE_IMAGE_INFO);
                                }
                            });
                        }
                    }
            );
        }
    }

    public int getImageSourceAngle() {
        return imageSourceAngle;
    }

    public int getImageSourceWidth() {
        return imageSourceWidth;
    }

    /**
     * Stays false while either side still holds the -1 default.
     */
    public boolean hasSize() {
        return imageSourceWidth > 0 && imageSourceHeight > 0;
    }

    public int getImageSourceHeight() {
        return imageSourceHeight;
    }

    @OnStateEvent(model = EditorLoadSettings.class, event = 2)
    protected synchronized void preloadPreviewImage() {

        ThreadUtils.replaceTaskOnWorkerGroup(
                "PreviewImageLoader",
                ThreadUtils.PRIORITY.MIN_PRIORITY,
                new ThreadUtils.WorkerThreadRunnable() {
                    @Override
                    public void run() {
                        // Converts 64 density-independent pixels to pixels, e.g. 128 at density 2.
                        int previewSize = (int) (64 * ImgLySdk.getAppResource().getDisplayMetrics().density);
                        previewImage = BitmapFactoryUtils.decodeFile(imageSourcePath, previewSize, true);
                        // Fired directly from the worker thread.
                        notifyEvent(EditorLoadSettings.Event.PREVIEW_IMAGE_READY);
                    }
                }
        );
    }

    public boolean isDeleteProtectedSource() {
        return deleteProtectedSource;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The write order here must match the parcel constructor.
        dest.writeString(imageSourcePath);
        dest.writeByte((byte) (deleteProtectedSource ? 1 : 0));
    }

    /**
     * Handlers name these events by position (event = 2 is SOURCE_IMAGE), so reordering the
     * entries would send those handlers to a different event.
     */
    @StateEvents
    public enum Event {
        STATE_REVERTED,
        STATE_INVALID,
        SOURCE_IMAGE,
        SOURCE_IMAGE_INFO,
        PREVIEW_IMAGE_READY
    }
}
