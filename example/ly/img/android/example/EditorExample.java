/*
 * Drives one headless edit run. It points a state handler at the image path given as a system
 * property and waits on the main looper until the load settings report the source image info. It
 * then sets a 90° rotation and the output path on the same handler. Two operators built on that
 * handler are rendered together: the callback's result list gives the preview bitmap, and the
 * written file is measured by decoding only its bounds. The size check comes between the two
 * waits, so nothing is rendered for an input that yielded no size.
 */
package ly.img.android.example;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import ly.img.android.ImgLySdk;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.OrientationSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.FrameOperation;
import ly.img.android.sdk.operator.ImageLoadOperation;
import ly.img.android.sdk.operator.ImageSaveOperation;
import ly.img.android.sdk.operator.ImageTilePreviewOperation;
import ly.img.android.sdk.operator.LayerOperation;
import ly.img.android.sdk.operator.Operator;
import ly.img.android.sdk.operator.OrientationOperation;
import ly.img.android.sdk.operator.SyncedOperators;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's part, run under Robolectric: loads the image given as -Dinput, turns it by 90°,
 * renders a preview and exports it to -Doutput in one synced run.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorExample {

    /**
     * Identifiers of the two synced operators, used to pick the preview out of the sync results.
     */
    private enum Render {PREVIEW, EXPORT}

    @Test
    public void run() throws Exception {
        // Both paths come from JVM system properties, and a property that is not given reads as
        // null.
        String input = System.getProperty("input");
        String output = System.getProperty("output");
        // Must run before any model or operator is made, as ImgLySdk.getAppResource reads the
        // context stored here, for example when FrameConfig measures a frame.
        ImgLySdk.init(RuntimeEnvironment.getApplication());
        // The host's native runtime sets up its JNI class references on first use, which is not
        // safe from two worker threads at once: use it on this thread first.
        BitmapFactory.decodeFile(input);

        StateHandler handler = new StateHandler();
        final AtomicBoolean infoLoaded = new AtomicBoolean();
        // compareAndSet(false, ...) latches the flag: a non-matching event writes false over
        // false, and once a matching event has set true, later events leave it true.
        handler.addCallback((model, event) -> infoLoaded.compareAndSet(false,
                model instanceof EditorLoadSettings && event == EditorLoadSettings.Event.SOURCE_IMAGE_INFO.ordinal()));
        EditorLoadSettings loadSettings = handler.getStateModel(EditorLoadSettings.class).setImageSourcePath(input);
        EditorShowState showState = handler.getStateModel(EditorShowState.class).setPreviewSize(1024, 1024);
        showState.callReady();
        waitFor(infoLoaded);

        // Without a size the input yielded no image info, so nothing is rendered or written.
        if (!loadSettings.hasSize()) {
            System.out.println("The input can't be read: " + input);
            return;
        }
        // Both settings are changed on the shared handler before the operators are built, so both
        // renders read the same rotation and path.
        handler.getStateModel(OrientationSettings.class).setRotation(90);
        handler.getStateModel(EditorSaveSettings.class).setOutputFilePath(output);

        // Both chains run the same load, orientation, frame and layer steps in the same order and
        // differ only in their final step.
        Operator preview = new Operator(handler, true);
        preview.bindOperation(new ImageLoadOperation(), new OrientationOperation(), new FrameOperation(), new LayerOperation(), new ImageTilePreviewOperation());
        Operator export = new Operator(handler, false);
        export.bindOperation(new ImageLoadOperation(), new OrientationOperation(), new FrameOperation(), new LayerOperation(), new ImageSaveOperation());
        SyncedOperators<Render> synced = new SyncedOperators<>();
        synced.add(Render.PREVIEW, preview);
        synced.add(Render.EXPORT, export);

        // The callback stores the list first and raises the flag last, so once waitFor returns,
        // results already holds the list.
        final AtomicReference<ArrayList<SyncedOperators.SyncResult<Render>>> results = new AtomicReference<>();
        final AtomicBoolean rendered = new AtomicBoolean();
        synced.renderInSync(syncResults -> {
            results.set(syncResults);
            rendered.set(true);
        }, false);
        waitFor(rendered);

        // Only the preview's result is read as a bitmap; the export is checked through the file it
        // wrote.
        for (SyncedOperators.SyncResult<Render> result : results.get()) {
            if (result.getIdentifier() == Render.PREVIEW) {
                Bitmap bitmap = result.getResult().getAsBitmap();
                System.out.println("Preview: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        }
        BitmapFactory.Options exported = new BitmapFactory.Options();
        // Decoding only the header fills outWidth and outHeight without allocating the pixels.
        exported.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(output, exported);
        System.out.println("Output: " + output);
        System.out.println("Exported JPEG: " + exported.outWidth + "x" + exported.outHeight);
        synced.release();
    }

    /**
     * Runs the main looper, where the library posts its results, until the flag is set.
     */
    private static void waitFor(AtomicBoolean flag) throws InterruptedException {
        // Idling the shadowed main looper runs the posted callbacks on this thread, with 10 ms
        // sleeps between polls; there is no timeout, so a flag that is never set keeps this loop
        // running.
        while (!flag.get()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
