/*
 * Builds JPEG test images with a distinct solid colour in each quadrant, optionally tagged with an
 * EXIF orientation, and drives the editor's state models through loading one under Robolectric.
 * The jpeg method writes the quadrants bitmap to a temp file. Each load sets the source path and
 * preview size, calls callReady, then uses await to pump the main looper until the show state has
 * an image rect and the preview-ready event has fired. assertColor then checks sampled pixels,
 * allowing for JPEG loss.
 */
package ly.img.android.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import ly.img.android.ImgLySdk;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.models.state.manager.StateObservable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test images with one colour in each quadrant, and the app's part of loading one.
 */
final class TestImages {
    static final int TOP_LEFT = Color.RED;
    static final int TOP_RIGHT = Color.GREEN;
    static final int BOTTOM_LEFT = Color.BLUE;
    static final int BOTTOM_RIGHT = Color.YELLOW;

    static Bitmap quadrants(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            // The expression evaluates left to right as (i % 2 * width) / 2, so i of 0 and 2 give
            // column 0 and i of 1 and 3 give width / 2; with width 100 and height 60, i = 3 fills
            // 50..100 by 30..60.
            int left = i % 2 * width / 2;
            int top = i / 2 * height / 2;
            canvas.drawRect(left, top, left + width / 2f, top + height / 2f, paint);
        }
        return bitmap;
    }

    /**
     * @param exifOrientation the EXIF orientation to store, or 0 for none
     */
    static File jpeg(File dir, int width, int height, int exifOrientation) throws IOException {
        File file = File.createTempFile("source", ".jpg", dir);
        try (OutputStream out = new FileOutputStream(file)) {
            quadrants(width, height).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Zero writes no orientation tag at all, so the file keeps the bitmap's plain layout.
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        // The host's native runtime sets up its JNI class references on first use, which is not
        // safe from two worker threads at once: use it on this thread first.
        BitmapFactory.decodeFile(file.getPath());
        return file;
    }

    /**
     * Loads the image as an app does, with the given models bound first, and waits for its rect
     * and its preview image.
     */
    @SafeVarargs
    static StateHandler load(File jpeg, int previewWidth, int previewHeight, Class<? extends StateObservable>... bindFirst) {
        StateHandler handler = new StateHandler();
        // Only the call's side effect is wanted: each listed model is created in the handler, in
        // the given order, before the load sequence touches any other model.
        for (Class<? extends StateObservable> model : bindFirst) {
            handler.getStateModel(model);
        }
        return load(handler, jpeg, previewWidth, previewHeight);
    }

    static StateHandler load(StateHandler handler, File jpeg, int previewWidth, int previewHeight) {
        // The SDK is initialised against the Robolectric application before any model is used.
        ImgLySdk.init(RuntimeEnvironment.getApplication());
        AtomicBoolean previewReady = new AtomicBoolean();
        // compareAndSet(false, …) makes the flag sticky: once a PREVIEW_IMAGE_READY event from
        // EditorLoadSettings sets it, later events find true and cannot reset it.
        handler.addCallback((model, event) -> previewReady.compareAndSet(false, model instanceof EditorLoadSettings
                && event == EditorLoadSettings.Event.PREVIEW_IMAGE_READY.ordinal()));
        handler.getStateModel(EditorLoadSettings.class).setImageSourcePath(jpeg.getPath());
        EditorShowState showState = handler.getStateModel(EditorShowState.class);
        showState.setPreviewSize(previewWidth, previewHeight);
        // The source path and preview size are set before this call.
        showState.callReady();
        await(() -> showState.getImageRect() != null && previewReady.get());
        return handler;
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each pump, so a condition that already holds returns
            // at once without running the looper.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs every task queued on the main looper; the short sleep that follows gives
            // background work time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than returning with the
                // condition unmet.
                throw new AssertionError(e);
            }
        }
    }

    static void assertColor(int expected, int actual) {
        // The sum of the RGB channel differences, ignoring alpha; expected red (255,0,0) against
        // (230,20,10) gives 25 + 20 + 10 = 55, which passes the limit of 60.
        int distance = Math.abs(Color.red(expected) - Color.red(actual))
                + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("expected #%08x, was #%08x", expected, actual), distance < 60);
    }
}
