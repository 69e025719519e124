/*
 * Runs the editor pipeline end to end on small generated JPEGs. Preview and export Operators are
 * built from the same operations, rendered asynchronously, and checked by sampling pixel colours
 * at corners and at chosen points. The tests cover fitting to the preview size, export quality and
 * EXIF orientation, rotation and mirroring, frames, layers, reuse of kept results, synced
 * rendering and the multipart upload. Settings are changed through the StateHandler's models
 * between renders, and render waits until the Operator's callback delivers a result.
 */
package ly.img.android.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import ly.img.android.R;
import ly.img.android.sdk.models.chunk.ChunkModelInterface;
import ly.img.android.sdk.models.chunk.RelativeRect;
import ly.img.android.sdk.models.config.FrameConfig;
import ly.img.android.sdk.models.state.CropSettings;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.models.state.FrameSettings;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.OrientationSettings;
import ly.img.android.sdk.models.state.ProgressState;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.AbstractOperation;
import ly.img.android.sdk.operator.FrameOperation;
import ly.img.android.sdk.operator.ImageLoadOperation;
import ly.img.android.sdk.operator.ImageSaveOperation;
import ly.img.android.sdk.operator.ImageTilePreviewOperation;
import ly.img.android.sdk.operator.LayerOperation;
import ly.img.android.sdk.operator.Operator;
import ly.img.android.sdk.operator.OrientationOperation;
import ly.img.android.sdk.operator.SyncedOperators;
import ly.img.android.sdk.tools.AbstractEditorTool;

import static ly.img.android.sdk.TestImages.BOTTOM_LEFT;
import static ly.img.android.sdk.TestImages.BOTTOM_RIGHT;
import static ly.img.android.sdk.TestImages.TOP_LEFT;
import static ly.img.android.sdk.TestImages.TOP_RIGHT;
import static ly.img.android.sdk.TestImages.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PipelineTest {
    /**
     * Used as the frame image and, in some configs, also as the second drawable.
     */
    private static final int DRAWABLE = R.drawable.imgly_icon_option_crop_custom;
    /**
     * The colour the frame drawable is expected to show where it is opaque.
     */
    private static final int FRAME_COLOR = 0xFF1E6FD9;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void thePreviewIsTheImageFittedIntoThePreviewSize() throws Exception {
        StateHandler handler = TestImages.load(TestImages.jpeg(folder.getRoot(), 400, 300, 0), 200, 200);
        // 400 by 300 fitted into 200 by 200 scales by 0.5 to 200 by 150, keeping the aspect.
        Bitmap preview = render(previewOperator(handler));
        assertEquals(200, preview.getWidth());
        assertEquals(150, preview.getHeight());
        assertCorners(preview, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT);
    }

    @Test
    public void theExportWritesTheFullSizeJpegWithItsProgress() throws Exception {
        StateHandler handler = TestImages.load(TestImages.jpeg(folder.getRoot(), 400, 300, 0), 200, 200);
        final List<Integer> progress = new ArrayList<>();
        // Records the max range of every ProgressState event; the last one must be 1.
        handler.addCallback((model, event) -> {
            if (model instanceof ProgressState) progress.add(((ProgressState) model).getMaxRange());
        });
        File output = export(handler, 90);

        assertCorners(BitmapFactory.decodeFile(output.getPath()), TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT);
        assertEquals(400, BitmapFactory.decodeFile(output.getPath()).getWidth());
        // The exported pixels are already upright, so the file's orientation tag is 1.
        assertEquals(1, new ExifInterface(output.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(1, (int) progress.get(progress.size() - 1));
        // a lower quality writes a smaller file
        assertTrue(export(handler, 10).length() < output.length());
    }

    @Test
    public void aSourceThatCanNoLongerBeOpenedRendersAnEmptyPreview() throws Exception {
        File jpeg = TestImages.jpeg(folder.getRoot(), 400, 300, 0);
        StateHandler handler = TestImages.load(jpeg, 200, 200);
        // The file is deleted after loading, so the preview must render with no readable source.
        assertTrue(jpeg.delete());
        Bitmap preview = render(previewOperator(handler));
        assertEquals(200, preview.getWidth());
        // (100, 75) is the centre of the 200 by 150 preview and is expected to be fully
        // transparent.
        assertEquals(0, Color.alpha(preview.getPixel(100, 75)));
    }

    @Test
    public void exifOrientationAndOrientationSettingsTurnAndMirrorTheOutput() throws Exception {
        // the stored image turned clockwise: 90 for orientation 6, 180 for 3, 270 for 8
        StateHandler handler = TestImages.load(TestImages.jpeg(folder.getRoot(), 400, 300, ExifInterface.ORIENTATION_ROTATE_90), 400, 400);
        Bitmap result = BitmapFactory.decodeFile(export(handler, 95).getPath());
        // Turning the 400 by 300 image by 90 degrees makes the output 300 wide.
        assertEquals(300, result.getWidth());
        assertCorners(result, BOTTOM_LEFT, TOP_LEFT, BOTTOM_RIGHT, TOP_RIGHT);
        handler = TestImages.load(TestImages.jpeg(folder.getRoot(), 400, 300, ExifInterface.ORIENTATION_ROTATE_180), 400, 400);
        assertCorners(BitmapFactory.decodeFile(export(handler, 95).getPath()), BOTTOM_RIGHT, BOTTOM_LEFT, TOP_RIGHT, TOP_LEFT);
        handler = TestImages.load(TestImages.jpeg(folder.getRoot(), 400, 300, ExifInterface.ORIENTATION_ROTATE_270), 400, 400);
        assertCorners(BitmapFactory.decodeFile(export(handler, 95).getPath()), TOP_RIGHT, BOTTOM_RIGHT, TOP_LEFT, BOTTOM_LEFT);

        handler = TestImages.load(TestImages.jpeg(folder.getRoot(), 400, 300, 0), 200, 200);
        handler.getStateModel(OrientationSettings.class).setRotation(90);
        Bitmap preview = render(previewOperator(handler));
        // A rotation set in OrientationSettings swaps the preview's edges as well: 150 by 200.
        assertEquals(new Rect(0, 0, 150, 200), new Rect(0, 0, preview.getWidth(), preview.getHeight()));
        assertCorners(preview, BOTTOM_LEFT, TOP_LEFT, BOTTOM_RIGHT, TOP_RIGHT);
        // Mirroring the rotated image left to right swaps its left and right corners, so
        // (BOTTOM_LEFT, TOP_LEFT, BOTTOM_RIGHT, TOP_RIGHT) becomes (TOP_LEFT, BOTTOM_LEFT,
        // TOP_RIGHT, BOTTOM_RIGHT).
        handler.getStateModel(OrientationSettings.class).setHorizontalFlipped(true);
        assertCorners(BitmapFactory.decodeFile(export(handler, 95).getPath()), TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT);
    }

    @Test
    public void aFrameIsDrawnOverTheCropRegion() throws Exception {
        StateHandler handler = TestImages.load(TestImages.jpeg(folder.getRoot(), 400, 300, 0), 200, 200, CropSettings.class);
        // The same operator is rendered again after each change, so it has to pick up the new
        // FrameSettings.
        Operator preview = previewOperator(handler);
        // the entry that draws no frame leaves the pixels
        assertColor(TOP_LEFT, render(preview).getPixel(60, 40));

        handler.getStateModel(FrameSettings.class).setFrameConfig(new FrameConfig(DRAWABLE, 0, -1f, 1));
        Bitmap framed = render(preview);
        assertColor(FRAME_COLOR, framed.getPixel(60, 40));
        // the frame's transparent border keeps the image
        assertColor(TOP_LEFT, framed.getPixel(2, 2));

        handler.getStateModel(FrameSettings.class).setFrameConfig(new FrameConfig(DRAWABLE, DRAWABLE, -1f, 1));
        // The point must no longer be the plain frame colour: its red must exceed the frame's by
        // more than 40 and its blue must be over 80.
        int masked = render(preview).getPixel(60, 40);
        assertTrue(Color.red(masked) > Color.red(FRAME_COLOR) + 40 && Color.blue(masked) > 80);

        // decodeFrame with 100 and 50 is expected to return a bitmap 50 wide whose pixel (1, 1) is
        // transparent.
        Bitmap frame = FrameOperation.decodeFrame(new FrameConfig(DRAWABLE, DRAWABLE, -1f, 1), 100, 50);
        assertEquals(50, frame.getWidth());
        assertEquals(0, Color.alpha(frame.getPixel(1, 1)));
    }

    @Test
    public void aFrameOnACropRegionSmallerThanTheImageStaysInsideIt() throws Exception {
        // 800 by 600 in a 400 preview appears at 400 by 300, so the crop from 0.25 to 0.75 spans x
        // 100 to 300 and y 75 to 225 there.
        StateHandler handler = TestImages.load(TestImages.jpeg(folder.getRoot(), 800, 600, 0), 400, 400, CropSettings.class, FrameSettings.class);
        BigDecimal quarter = new BigDecimal("0.25");
        BigDecimal threeQuarters = new BigDecimal("0.75");
        handler.getStateModel(CropSettings.class).getCropRect().setRelativeCrop(new RelativeRect(quarter, quarter, threeQuarters, threeQuarters, BigDecimal.ONE));
        handler.getStateModel(FrameSettings.class).setFrameConfig(new FrameConfig(DRAWABLE, 0, -1f, 3));
        Bitmap framed = render(previewOperator(handler));
        // x 90 and 310 fall outside that span and keep the image's own colours; x 200 lies inside
        // and shows the frame.
        assertColor(TOP_LEFT, framed.getPixel(90, 120));
        assertColor(FRAME_COLOR, framed.getPixel(200, 120));
        assertColor(TOP_RIGHT, framed.getPixel(310, 120));
    }

    @Test
    public void aFrameSetAfterLoadingRenders() throws Exception {
        // Unlike the test above, load receives no extra model classes here, and the frame must
        // still render.
        StateHandler handler = TestImages.load(TestImages.jpeg(folder.getRoot(), 800, 600, 0), 400, 400);
        handler.getStateModel(FrameSettings.class).setFrameConfig(new FrameConfig(DRAWABLE, 0, -1f, 3));
        Bitmap framed = render(previewOperator(handler));
        assertEquals(new Rect(0, 0, 400, 300), new Rect(0, 0, framed.getWidth(), framed.getHeight()));
        assertColor(FRAME_COLOR, framed.getPixel(120, 80));
    }

    @Test
    public void aRevertShowsInACachedPreview() throws Exception {
        StateHandler handler = TestImages.load(TestImages.jpeg(folder.getRoot(), 400, 300, 0), 200, 200, CropSettings.class, FrameSettings.class);
        Operator preview = previewOperator(handler);
        render(preview);
        FrameSettings frameSettings = handler.getStateModel(FrameSettings.class);
        // Invalidated and then rendered twice, so the framed result is the latest one before the
        // revert.
        frameSettings.setFrameConfig(new FrameConfig(DRAWABLE, 0, -1f, 1)).invalidate();
        render(preview);
        assertColor(FRAME_COLOR, render(preview).getPixel(60, 40));
        // revertState must remove the frame from the next render even though the previous renders
        // used it.
        frameSettings.revertState();
        assertColor(TOP_LEFT, render(preview).getPixel(60, 40));
    }

    @Test
    public void layersAreDrawnOverPreviewAndExport() throws Exception {
        StateHandler handler = TestImages.load(TestImages.jpeg(folder.getRoot(), 400, 300, 0), 200, 200);
        // Fills the middle half of whatever result rect it draws into: x 50 to 150 and y 37.5 to
        // 112.5 on the 200 by 150 preview, and twice those values on the 400 by 300 export.
        final LayerListSettings.Layer square = (canvas, resultRect, regionRect) -> {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(resultRect.width() / 4f, resultRect.height() / 4f, resultRect.width() * 3 / 4f, resultRect.height() * 3 / 4f, paint);
        };
        handler.getStateModel(LayerListSettings.class).addLayer(new LayerListSettings.LayerSettings() {
            @Override
            public LayerListSettings.Layer getLayer() {
                return square;
            }

            @Override
            public Class<? extends AbstractEditorTool> getLayerToolClass() {
                return null;
            }
        });
        Bitmap preview = render(previewOperator(handler));
        assertColor(Color.WHITE, preview.getPixel(60, 40));
        // (40, 30) lies left of 50, so it is outside the square; likewise (80, 60) on the export
        // lies left of 100.
        assertColor(TOP_LEFT, preview.getPixel(40, 30));
        Bitmap exported = BitmapFactory.decodeFile(export(handler, 95).getPath());
        assertColor(Color.WHITE, exported.getPixel(120, 80));
        assertColor(TOP_LEFT, exported.getPixel(80, 60));
    }

    private enum Render {PREVIEW, EXPORT}

    @Test
    public void syncedOperatorsReturnEveryResultInOneCallback() throws Exception {
        StateHandler handler = TestImages.load(TestImages.jpeg(folder.getRoot(), 400, 300, 0), 200, 200);
        File output = new File(folder.getRoot(), "synced.jpg");
        handler.getStateModel(EditorSaveSettings.class).setOutputFilePath(output.getPath());
        SyncedOperators<Render> synced = new SyncedOperators<>();
        synced.add(Render.PREVIEW, previewOperator(handler));
        synced.add(Render.EXPORT, exportOperator(handler));

        final AtomicReference<List<SyncedOperators.SyncResult<Render>>> results = new AtomicReference<>();
        // The first call renders every operator, and the callback receives one list holding both
        // results.
        synced.renderInSync(results::set, false);
        TestImages.await(() -> results.get() != null);
        assertEquals(2, results.get().size());
        assertEquals(400, BitmapFactory.decodeFile(output.getPath()).getWidth());

        results.set(null);
        // Only PREVIEW is named, so only its result comes back.
        synced.renderInSync(results::set, true, Render.PREVIEW);
        TestImages.await(() -> results.get() != null);
        assertEquals(1, results.get().size());
        assertSame(Render.PREVIEW, results.get().get(0).getIdentifier());
        // an imprecise request is rendered at half the preview size
        assertEquals(100, results.get().get(0).getResult().getAsBitmap().getWidth());
    }

    private enum Reversed {SHOW, STICKER, FRAME, ORIENTATION, LOAD}

    @Test
    public void thePriorityTableSortsAndThePreviewCacheKeepsTheLatestResults() throws Exception {
        StateHandler handler = TestImages.load(TestImages.jpeg(folder.getRoot(), 400, 300, 0), 200, 200);
        final AtomicInteger loads = new AtomicInteger();
        Operator operator = new Operator(handler, true);
        // The operations are bound in an order unlike the resulting one; the checks below show
        // that the priority table, not the bind order, decides the order.
        operator.bindOperation(new ImageTilePreviewOperation(), new ImageLoadOperation() {
            @Override
            public synchronized ChunkModelInterface.RequestResult doOperation(Operator operator, EditorLoadSettings settings, ChunkModelInterface.ResultRegion resultRegion) {
                // Counts every image load across renders.
                loads.incrementAndGet();
                return super.doOperation(operator, settings, resultRegion);
            }
        }, new OrientationOperation(), new FrameOperation(), new LayerOperation());
        assertSame(ImageTilePreviewOperation.class, operator.last().getClass());
        // With Reversed as the table the order flips, and the preview operation comes first.
        operator.setPriorityTableClass(Reversed.class);
        assertSame(ImageTilePreviewOperation.class, operator.first().getClass());
        operator.setPriorityTableClass(ly.img.android.sdk.operator.Priority.class);

        render(operator);
        int withoutCache = loads.get();
        render(operator);
        // With no state change in between, the second render loads as much as the first, so the
        // count doubles.
        assertEquals(2 * withoutCache, loads.get());

        // the frame's result and the one below it are kept, so an unchanged image loads nothing
        handler.getStateModel(FrameSettings.class).invalidate();
        render(operator);
        render(operator);
        // 3 × withoutCache: the first render after the invalidation loads once in full, and the
        // second loads nothing.
        assertEquals(3 * withoutCache, loads.get());

        // release drops the kept results, so the next render loads again.
        operator.release();
        render(operator);
        assertEquals(4 * withoutCache, loads.get());
    }

    @Test
    public void theUploadPostsTheFileAsAMultipartForm() throws Exception {
        final AtomicReference<String> body = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                // The body is decoded as ISO-8859-1 so that each byte maps to one char; the
                // Content-Type header comes first, followed by a newline.
                body.set(exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + bytes.toString(StandardCharsets.ISO_8859_1.name()));
            }
            // Status 201 with length -1 sends no response body, and doUpload must return that
            // status.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
        try {
            File file = folder.newFile("upload.jpg");
            java.nio.file.Files.write(file.toPath(), "JPEGDATA".getBytes(StandardCharsets.ISO_8859_1));
            int status = new ImageSaveOperation().doUpload(file, "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
            assertEquals(201, status);
            // Cuts the boundary out of the header text, between "boundary=" (9 chars) and the
            // newline added above.
            String boundary = body.get().substring(body.get().indexOf("boundary=") + 9, body.get().indexOf('\n'));
            assertTrue(body.get().contains("name=\"result[name]\""));
            // The file part must carry its name, type and transfer encoding, then the raw bytes,
            // and the form must end with the closing boundary.
            assertTrue(body.get().contains("filename=\"image.jpg\"\r\nContent-Type: image/jpeg\r\nContent-Transfer-Encoding: binary\r\n\r\nJPEGDATA\r\n--" + boundary + "--"));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server bound to its
            // port.
            server.stop(0);
        }
    }

    static Operator previewOperator(StateHandler handler) {
        Operator operator = new Operator(handler, true);
        // Same operations as exportOperator except the last, which delivers a preview rather than
        // saving the file.
        operator.bindOperation(new ImageLoadOperation(), new OrientationOperation(), new FrameOperation(), new LayerOperation(), new ImageTilePreviewOperation());
        return operator;
    }

    static Operator exportOperator(StateHandler handler) {
        Operator operator = new Operator(handler, false);
        operator.bindOperation(new ImageLoadOperation(), new OrientationOperation(), new FrameOperation(), new LayerOperation(), new ImageSaveOperation());
        return operator;
    }

    /**
     * Blocks until the asynchronous callback fires; the AtomicReference makes the result visible
     * across threads.
     */
    static Bitmap render(Operator operator) {
        final AtomicReference<ChunkModelInterface.SourceRequestAnswer> answer = new AtomicReference<>();
        operator.renderResult((op, result) -> answer.set(result));
        TestImages.await(() -> answer.get() != null);
        return answer.get().getAsBitmap();
    }

    private File export(StateHandler handler, int quality) throws Exception {
        // A new empty file per call, so two exports can be compared by length.
        File output = folder.newFile();
        handler.getStateModel(EditorSaveSettings.class).setOutputFilePath(output.getPath()).setJpegQuality(quality);
        render(exportOperator(handler));
        return output;
    }

    private static void assertCorners(Bitmap bitmap, int topLeft, int topRight, int bottomLeft, int bottomRight) {
        // Samples two pixels in from each edge: x 2 on the left and width - 3 on the right, since
        // the last index is width - 1.
        int right = bitmap.getWidth() - 3;
        int bottom = bitmap.getHeight() - 3;
        assertColor(topLeft, bitmap.getPixel(2, 2));
        assertColor(topRight, bitmap.getPixel(right, 2));
        assertColor(bottomLeft, bitmap.getPixel(2, bottom));
        assertColor(bottomRight, bitmap.getPixel(right, bottom));
    }
}
