/*
 * Checks crop geometry in three areas: CropRect's conversion between stage pixels and a crop
 * relative to the image, the CropSettings scale context that scales and moves the crop inside a
 * modal rect, and how the chosen crop aspect follows rotation. Expected values are worked out from
 * small image and stage sizes, and BigDecimal results are compared by value or as doubles.
 */
package ly.img.android.sdk;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import ly.img.android.R;
import ly.img.android.sdk.cropper.cropwindow.CropRect.CropRect;
import ly.img.android.sdk.cropper.util.ImageViewUtil;
import ly.img.android.sdk.models.chunk.RelativeRect;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.config.CropAspectConfig;
import ly.img.android.sdk.models.state.CropSettings;
import ly.img.android.sdk.models.state.ImgLyConfig;
import ly.img.android.sdk.models.state.OrientationSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.tools.AbstractEditorTool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CropGeometryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aCropComesBackRelativeToTheImageAndIsKeptInsideIt() {
        CropRect cropRect = new CropRect();
        // a 400x300 image shown centred on a 400x400 stage
        cropRect.setStageAndImageRect(new Rect(0, 0, 400, 400), new Rect(0, 50, 400, 350));
        // With no crop set, the region covers the whole image.
        assertEquals(relative(0, 0, 1, 1), cropRect.getRelativeCropRegion());

        cropRect.setRelativeCrop(relative(0.25, 0.25, 0.75, 0.75));
        // Top edge in stage pixels: the image starts at 50 and is 300 high, so 50 + 0.25 × 300 =
        // 125.
        assertEquals(125f, cropRect.top.getCoordinate(), 0.001f);
        assertEquals(relative(0.25, 0.25, 0.75, 0.75), cropRect.getRelativeCropRegion());

        // A crop reaching past the left edge is moved back inside at its own size: -0.25 to 0.25
        // becomes 0 to 0.5.
        cropRect.setRelativeCrop(relative(-0.25, 0, 0.25, 0.5));
        assertEquals(relative(0, 0, 0.5, 0.5), cropRect.getRelativeCropRegion());

        // A crop that is too wide shrinks but keeps its aspect. 1.5 × 400 by 300 is 600 by 300, or
        // 2 to 1, so at the full 400 width it is 200 high, 2/3 of 300.
        cropRect.setRelativeCrop(relative(0, 0, 1.5, 1));
        RelativeRect fitted = cropRect.getRelativeCropRegion();
        // compareTo ignores BigDecimal scale, whereas equals would treat 1 and 1.0 as different.
        assertEquals(0, fitted.width().compareTo(BigDecimal.ONE));
        assertEquals(2 / 3.0, fitted.height().doubleValue(), 1e-6);
        // kept inside the image, though centred on the larger rect
        assertEquals(1, fitted.right().doubleValue(), 1e-6);

        Parcel parcel = Parcel.obtain();
        cropRect.writeToParcel(parcel, 0);
        // The parcel must be rewound before it is read; the rebuilt rect has to give back the
        // fitted region.
        parcel.setDataPosition(0);
        assertEquals(fitted, CropRect.CREATOR.createFromParcel(parcel).getRelativeCropRegion());

        // A 1000 by 500 bitmap in a 400 square scales by 0.4 to 400 by 200 and is centred, so its
        // top is at 100.
        assertEquals(new Rect(0, 100, 400, 300), ImageViewUtil.getBitmapRectCenterInside(1000, 500, 400, 400));
    }

    @Test
    public void theScaleContextScalesAndMovesTheCropInsideTheModal() throws Exception {
        StateHandler handler = TestImages.load(TestImages.jpeg(folder.getRoot(), 400, 300, 0), 400, 400, CropSettings.class);
        CropSettings cropSettings = handler.getStateModel(CropSettings.class);

        CropSettings.ScaleContext context = cropSettings.generateScaledContext(new Rect(100, 0, 900, 600));
        assertArrayEquals(new float[]{100, 0, 1}, context.startTransformation(), 0.001f);
        // the scale is clamped to 1, which leaves no room to move
        assertEquals(new RectF(100, 0, 100, 0), context.setTransformations(900, 600, 5f));
        // half the size can move over half the modal; the offset is clamped to it
        assertEquals(new RectF(100, 0, 500, 300), context.setTransformations(500, 900, 0.5f));
        context.saveTransformation();

        assertEquals(relative(0.5, 0.5, 1, 1), cropSettings.getRelativeCropRegion());
        // Relative 0.5 to 1 on the 400 by 300 image is (200, 150, 400, 300) in image pixels; on
        // the stage the image sits 50 lower.
        assertEquals(new RectF(200, 200, 400, 350), cropSettings.calculateStageCrop());
        assertEquals(new RectF(200, 150, 400, 300), cropSettings.calculateImageCrop());
        // as the frame operation places its frame
        assertEquals(new Rect(150, 100, 300, 200), cropSettings.getRelativeCropRegion().roundOut(new Rect(0, 0, 300, 200)));

        cropSettings.generateScaledContext(new Rect(0, 0, 100, 100)).startTransformation();
        // There is no saveTransformation call here, yet calculateStageCrop already reflects the
        // new scale.
        cropSettings.generateScaledContext(new Rect(0, 0, 100, 100)).setTransformations(0, 0, 0.01f);
        // a scale of 0.1 of the larger edge
        assertEquals(40f, cropSettings.calculateStageCrop().width(), 0.01f);
    }

    @Test
    public void theRotationBasedAspectSwapsTheAspectOrFallsBackToTheFreeCrop() {
        StateHandler handler = new StateHandler();
        ImgLyConfig config = handler.getStateModel(ImgLyConfig.class);
        CropSettings cropSettings = handler.getStateModel(CropSettings.class);

        // reverted to the state before an aspect was picked, with no aspects configured
        config.getCropConfig().clear();
        ((AbstractEditorTool) config.getTools().get(0)).revertChanges();
        AbstractConfig.AspectConfigInterface defaultAspect = cropSettings.getCurrentRotationBasedAspect();
        assertTrue(defaultAspect.isFreeCrop());
        // assertSame: the default must be the very object stored first in the crop list.
        assertSame(defaultAspect, config.getCropConfig().get(0));

        AbstractConfig.AspectConfigInterface landscape = new CropAspectConfig(R.string.imgly_crop_name_custom, R.drawable.imgly_icon_option_crop_custom, 4 / 3f);
        AbstractConfig.AspectConfigInterface portrait = new CropAspectConfig(R.string.imgly_crop_name_custom, R.drawable.imgly_icon_option_crop_custom, 3 / 4f);
        config.getCropConfig().add(landscape);
        config.getCropConfig().add(portrait);
        cropSettings.setAspect(landscape);
        handler.getStateModel(OrientationSettings.class).setRotation(90);
        // With landscape 4/3 picked and a 90 degree rotation, the configured 3/4 aspect is
        // returned instead.
        assertSame(portrait, cropSettings.getCurrentRotationBasedAspect());

        config.getCropConfig().remove(portrait);
        // With no swapped aspect left to match, the result falls back to the free-crop default,
        // not to the landscape one.
        assertSame(defaultAspect, cropSettings.getCurrentRotationBasedAspect());
    }

    private static RelativeRect relative(double left, double top, double right, double bottom) {
        // Built from doubles; 0.25, 0.5 and 0.75 are exact in binary, so these values compare
        // without rounding.
        return new RelativeRect(new BigDecimal(left), new BigDecimal(top), new BigDecimal(right), new BigDecimal(bottom), BigDecimal.ONE);
    }
}
