/*
 * Overlays a decorative frame image on each image chunk that passes through the operator pipeline.
 * doOperation hands off to renderFrame, which requests the matching chunk from the previous
 * operation. If the chunk overlaps the frame area, renderFrame decodes only the needed slice of
 * the frame resource and draws it over the chunk. With no frame config, or a non-frame config, the
 * source chunk is passed on unchanged. The static decodeFrame and decodeFrameSlice load the frame
 * resource and combine it with a separate mask resource when the config has one.
 */
package ly.img.android.sdk.operator;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.math.BigDecimal;

import ly.img.android.ImgLySdk;
import ly.img.android.sdk.cropper.util.ImageViewUtil;
import ly.img.android.sdk.models.chunk.ChunkModelInterface;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.state.CropSettings;
import ly.img.android.sdk.models.state.FrameSettings;
import ly.img.android.sdk.utils.BitmapFactoryUtils;
import ly.img.android.sdk.utils.TransparentJpeg;

public class FrameOperation extends AbstractOperation<FrameSettings> {
    public FrameOperation() {
        super(FrameSettings.class);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    protected Priority getDefaultPriority() {
        return Priority.FRAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getId() {
        // The runtime class name is used, so a subclass gets its own id instead of sharing this
        // one.
        return this.getClass().getName();
    }


    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    protected ChunkModelInterface.RequestResult doOperation(Operator operator, FrameSettings frameSettings, ChunkModelInterface.ResultRegion resultRegion) {
        return renderFrame(operator, frameSettings, resultRegion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReady(FrameSettings model) {
        // A frame needs no further input, so this operation is always ready and the pipeline never
        // waits on it.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BigDecimal getSamplingFactor(Operator operator, FrameSettings stateModel) {
        // The sampling factor is a fixed 2 and does not depend on the frame settings.
        return new BigDecimal("2");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rect getResultRect(Operator operator, float sampling) {
        // The frame is drawn inside the existing image, so the result has the same size as the
        // previous operation's result.
        return getRectFromPrevious(operator, sampling);
    }

    /**
     * Render a section of the frame over the source image.
     *
     * @return the request result holding the rendered bitmap
     */
    @Nullable
    protected ChunkModelInterface.RequestResult renderFrame(final Operator operator, final FrameSettings model, final ChunkModelInterface.ResultRegion resultRegion) {

        AbstractConfig.FrameConfigInterface frameConfig = model.getFrameConfig();

        ChunkModelInterface.RequestResult result = resultRegion.getRequestResult();

        // The pass-through case still requests the source, so later operations get a bitmap for
        // every region.
        if(frameConfig == null || frameConfig.isNonFrame()) {
            ChunkModelInterface.SourceRequestAnswer sourceRequestAnswer = requestSource(operator, resultRegion.generateSourceRequest());
            result.setResult(sourceRequestAnswer.getAsBitmap());
            return result;
        }

        // Anti-aliasing and bitmap filtering smooth the frame slice when it is stretched onto the
        // result rect.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        ChunkModelInterface.SourceRequestAnswer sourceAnswer = requestSource(operator, resultRegion.generateSourceRequest());

        Rect resultRect = resultRegion.getRect();
        Bitmap bitmap = sourceAnswer.getAsBitmap();

        // screenRect is the full result size of the previous operation at this request's sampling;
        // the frozen crop settings turn it into the area the frame is placed against.
        Rect screenRect = getRectFromPrevious(operator, resultRegion.getSourceSampling());
        Rect screenRectWithOutCrop = operator.getFrozenState(CropSettings.class).getRelativeCropRegion().roundOut(screenRect);

        // Chunks that lie fully outside that area are returned as the plain source bitmap.
        if(Rect.intersects(screenRectWithOutCrop, resultRect)) {

            float screenScale = frameConfig.calculateScale(screenRectWithOutCrop);

            RectF frameRect = new RectF(resultRect);
            // The chunk is moved into frame-local coordinates; for example, a chunk at left 300
            // against an area starting at 100 gives a frame offset of 200.
            frameRect.offset(-screenRectWithOutCrop.left, -screenRectWithOutCrop.top);

            Rect sampledSize = ChunkIntermediary.sampledRectSize(frameRect, screenScale);
            // Only the slice under this chunk is decoded at sampling 1, which keeps memory per
            // chunk small.
            Bitmap bitmapFrame = decodeFrameSlice(frameConfig, sampledSize, 1);

            // The frame is drawn straight into the source bitmap, so that bitmap must be mutable
            // for Canvas to accept it.
            Canvas canvas = new Canvas(bitmap);
            canvas.save();
            // The translation maps resultRect onto the bitmap's pixel origin, and the clip keeps
            // the stretched slice inside the chunk.
            canvas.translate(-resultRect.left, -resultRect.top);
            canvas.clipRect(resultRect);
            canvas.drawBitmap(
                    bitmapFrame,
                    new Rect(0, 0, bitmapFrame.getWidth(), bitmapFrame.getHeight()),
                    resultRect,
                    paint
            );
            canvas.restore();
        }

        result.setResult(bitmap);

        return result;
    }

    /**
     * Renders and returns the whole frame scaled to fit inside the given size.
     */
    @WorkerThread
    public static Bitmap decodeFrame(AbstractConfig.FrameConfigInterface frameConfig, int width, int height) {
        Bitmap bitmap;
        Resources resources = ImgLySdk.getAppResource();

        // The larger of width and height is passed as the decode size; for example, 800 by 600
        // requests 800.
        int requestedMin = Math.max(width, height);
        if (frameConfig.hasMask()) {
            final Bitmap frame = BitmapFactoryUtils.decodeResource(resources, frameConfig.getFrameId(), requestedMin);
            final Bitmap mask = BitmapFactoryUtils.decodeResource(resources, frameConfig.getFrameMaskId(), requestedMin);

            // Density is cleared on both bitmaps so they are used at their pixel size and are not
            // rescaled for screen density.
            frame.setDensity(Bitmap.DENSITY_NONE);
            mask.setDensity(Bitmap.DENSITY_NONE);

            bitmap = TransparentJpeg.combineColorWithMask(frame, mask);
        } else {
            bitmap = BitmapFactoryUtils.decodeResource(resources, frameConfig.getFrameId(), requestedMin);
        }

        // The decoded frame is scaled to the rect returned by getBitmapRectCenterInside for the
        // requested width and height.
        Rect fittedRect = ImageViewUtil.getBitmapRectCenterInside(bitmap.getWidth(), bitmap.getHeight(), width, height);

        return Bitmap.createScaledBitmap(bitmap, fittedRect.width(), fittedRect.height(), true);
    }

    /**
     * Decodes the portion of the frame within the given rect.
     * Returns a 1x1 bitmap if the frame could not be decoded.
     */
    @WorkerThread
    public static Bitmap decodeFrameSlice(AbstractConfig.FrameConfigInterface frameConfig, @Nullable Rect imageSize, int sampling) {
        Bitmap bitmap;
        Resources resources = ImgLySdk.getAppResource();

        if (frameConfig.hasMask()) {
            bitmap = BitmapFactoryUtils.decodeResourceSlice(resources, frameConfig.getFrameId(), sampling, imageSize);
            Bitmap mask = BitmapFactoryUtils.decodeResourceSlice(resources, frameConfig.getFrameMaskId(), sampling, imageSize);

            // If the mask slice fails to decode, the unmasked frame slice is used; if the frame
            // slice fails, it stays null and falls through to the placeholder below.
            if (mask != null) {
                if (bitmap != null) {
                    bitmap = TransparentJpeg.combineColorWithMask(bitmap, mask);
                }
            }
        } else {
            bitmap = BitmapFactoryUtils.decodeResourceSlice(resources, frameConfig.getFrameId(), sampling, imageSize);
        }

        if (bitmap == null) {
            // A 1x1 ALPHA_8 placeholder means callers always get a non-null bitmap, even when
            // decoding fails.
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        }

        return bitmap;
    }
}
