/*
 * Robolectric tests check that a large export is encoded into one JPEG in horizontal slices, and
 * that ImglyJpeg joins separately compressed bitmap chunks into one decodable file. The first test
 * loads a 4004 by 3000 JPEG through TestImages and records the max range of ProgressState events.
 * It then renders the export operator and checks the output size and the colour of each quadrant.
 * The second test feeds chunks to ImglyJpeg directly and decodes the bytes.
 */
package ly.img.android.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.models.state.ProgressState;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.ImglyJpeg;

import static ly.img.android.sdk.TestImages.BOTTOM_LEFT;
import static ly.img.android.sdk.TestImages.BOTTOM_RIGHT;
import static ly.img.android.sdk.TestImages.TOP_LEFT;
import static ly.img.android.sdk.TestImages.TOP_RIGHT;
import static ly.img.android.sdk.TestImages.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs in a JVM with a small heap (see pom.xml), where a large export does not fit into memory.
 */
@RunWith(RobolectricTestRunner.class)
public class SlicedExportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anExportLargerThanTheMemoryIsWrittenInSlices() throws Exception {
        StateHandler handler = TestImages.load(TestImages.jpeg(folder.getRoot(), 4004, 3000, 0), 400, 400);
        final List<Integer> slices = new ArrayList<>();
        handler.addCallback((model, event) -> {
            // Each time a ProgressState starts again at range 0, its max range is recorded; the
            // first recorded max is asserted to exceed 1 below.
            if (model instanceof ProgressState && ((ProgressState) model).getRange() == 0) {
                slices.add(((ProgressState) model).getMaxRange());
            }
        });
        File output = folder.newFile("large.jpg");
        handler.getStateModel(EditorSaveSettings.class).setOutputFilePath(output.getPath());
        PipelineTest.render(PipelineTest.exportOperator(handler));

        // get(0) throws if no progress event with range 0 arrived during the render.
        assertTrue("slices: " + slices, slices.get(0) > 1);
        Bitmap result = BitmapFactory.decodeFile(output.getPath());
        // the sliced path writes a width that is a multiple of 8
        assertEquals(4000, result.getWidth());
        assertEquals(3000, result.getHeight());
        // Rows 10, 107, … are sampled; 1465 is checked against the top colours and 1562 against
        // the bottom ones.
        for (int y = 10; y < 3000; y += 97) {
            assertColor(y < 1500 ? TOP_LEFT : BOTTOM_LEFT, result.getPixel(10, y));
            // Column 3990 lies inside the 4000-pixel width that the sliced path writes.
            assertColor(y < 1500 ? TOP_RIGHT : BOTTOM_RIGHT, result.getPixel(3990, y));
        }
    }

    @Test
    public void slicesMakeOneJpeg() throws Exception {
        Bitmap image = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        // Rows 24 to 39 turn green, so the image is red above row 24 and green below it.
        for (int y = 24; y < 40; y++) {
            for (int x = 0; x < 64; x++) {
                image.setPixel(x, y, Color.GREEN);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImglyJpeg jpeg = new ImglyJpeg(64, 40, 16, 90, out);
        // Chunks start at rows 0, 16 and 32; the last one is min(16, 40 - 32) = 8 rows high.
        for (int top = 0; top < 40; top += 16) {
            jpeg.compressBitmapChunk(Bitmap.createBitmap(image, 0, top, 64, Math.min(16, 40 - top)));
        }
        // The byte stream is decoded only after writeFileEnd has followed the last chunk.
        jpeg.writeFileEnd();

        Bitmap decoded = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        assertEquals(64, decoded.getWidth());
        assertEquals(40, decoded.getHeight());
        for (int y = 0; y < 40; y += 3) {
            // Rows 22 to 26 sit at the colour edge, where JPEG blocks mix the colours, so they are
            // compared with themselves; of the sampled rows, 0 to 21 must be red and 27 to 39
            // green.
            assertColor(y < 22 ? Color.RED : y > 26 ? Color.GREEN : decoded.getPixel(5, y), decoded.getPixel(5, y));
            // Each row is one colour, so column 60 must match column 5.
            assertColor(decoded.getPixel(5, y), decoded.getPixel(60, y));
        }
    }
}
