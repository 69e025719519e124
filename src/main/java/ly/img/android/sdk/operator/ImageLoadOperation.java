/*
 * Decodes the source image from its file path, region by region, as the load stage of the
 * pipeline. A BitmapRegionDecoder is kept between calls and is reopened only when the path changes
 * or the last open failed. doOperation is synchronized because every call reuses that decoder and
 * the shared BitmapFactory.Options. Each requested region is mapped back through rotation and
 * sampling, ChunkIntermediary splits it into source-pixel chunks, and their decoded bitmaps are
 * combined. Chunks that fall out of bounds or fail to decode become 1x1 placeholders.
 */
package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.math.BigDecimal;

import ly.img.android.sdk.models.chunk.ChunkModelInterface;
import ly.img.android.sdk.models.state.EditorLoadSettings;

public class ImageLoadOperation extends AbstractOperation<EditorLoadSettings> {

    /**
     * The decoder is null until initDecoder first succeeds, and again after an open fails.
     */
    private BitmapRegionDecoder decoder;
    /**
     * These options are shared by all calls and changed on each one, which is one reason
     * doOperation is synchronized.
     */
    private BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * The path the current decoder was opened for, compared in initDecoder to decide whether to
     * reopen.
     */
    private String currentImagePath = null;

    public ImageLoadOperation() {
        super(EditorLoadSettings.class);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    protected Priority getDefaultPriority() {
        return Priority.LOAD;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getId() {
        return ImageLoadOperation.class.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rect getResultRect(Operator operator, float sampling) {
        EditorLoadSettings stateModel = getStateModel(operator);
        RectF rect = new RectF(0, 0, stateModel.getImageSourceWidth(), stateModel.getImageSourceHeight());
        // The full source dimensions are reduced by the sampling, which gives the size this stage
        // offers to later operations.
        return ChunkIntermediary.sampledRectSize(rect, sampling);
    }


    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public synchronized ChunkModelInterface.RequestResult doOperation(Operator operator, final EditorLoadSettings settings, final ChunkModelInterface.ResultRegion resultRegion) {
        // This must run first, so that the decoder matches the current source path before any
        // chunk is decoded.
        initDecoder(settings);


        ChunkModelInterface.RequestResult result = resultRegion.getRequestResult();

        options.inMutable = true;
        // The float sampling is truncated, so 2.5 becomes 2, and BitmapFactory itself rounds
        // inSampleSize down to a power of two.
        options.inSampleSize = (int) resultRegion.getSourceSampling();


        int xPivot = 0;
        int yPivot = 0;
        // The pivot depends on the source angle. For a 4000 by 3000 source, 90 uses pivot
        // (1500,1500), 270 uses (2000,2000) and 180 uses the centre (2000,1500); any other angle
        // keeps the origin.
        switch (settings.getImageSourceAngle()) {
            case 270:
                xPivot = Math.max(settings.getImageSourceWidth() / 2, settings.getImageSourceHeight() / 2);
                yPivot = xPivot;
                break;
            case 90:
                xPivot = Math.min(settings.getImageSourceWidth() / 2, settings.getImageSourceHeight() / 2);
                yPivot = xPivot;
                break;
            case 180:
                xPivot = settings.getImageSourceWidth() / 2;
                yPivot = settings.getImageSourceHeight() / 2;
                break;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(-settings.getImageSourceAngle(), xPivot, yPivot);
        // Because preScale is applied before the rotation, a result point is first scaled by the
        // sampling and then rotated; with sampling 2, (100,50) becomes (200,100) before rotating.
        matrix.preScale(resultRegion.getSourceSampling(), resultRegion.getSourceSampling(), 0, 0);


        RectF sourceRect = resultRegion.getRectF();

        ChunkIntermediary chunkInt = new ChunkIntermediary(sourceRect, 1, matrix);
        // combineChunkRequests calls run for each source chunk and joins the returned bitmaps into
        // one result.
        Bitmap combined = chunkInt.combineChunkRequests(new ChunkIntermediary.BitmapOperation() {
            @Override
            public Bitmap run(Rect chunk, int current, int all) {
                Bitmap newBitmap;
                // Empty chunks, and chunks lying fully outside the source bounds, get a 1x1
                // placeholder without touching the decoder.
                if (chunk.width() < 1 || chunk.height() < 1 || chunk.right <= 0 || chunk.bottom <= 0 || chunk.left >= settings.getImageSourceWidth() || chunk.top >= settings.getImageSourceHeight()) {
                    newBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                } else {
                    // The shared options are set again before each decode so that every chunk uses
                    // the same sampling.
                    options.inMutable = true;
                    options.inSampleSize = (int) resultRegion.getSourceSampling();
                    // Without a decoder (the source could not be opened) there is nothing to decode.
                    newBitmap = decoder != null ? decoder.decodeRegion(chunk, options) : null;
                    // Later stages draw into these bitmaps (FrameOperation uses a Canvas on its
                    // source bitmap), so an immutable result is copied into a mutable ARGB_8888
                    // one.
                    if(newBitmap != null && !newBitmap.isMutable()) {
                        newBitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    } else if (newBitmap == null) {
                        newBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    }
                }

                return newBitmap;
            }
        });

        result.setResult(combined);

        return result;
    }

    @Override
    public boolean isReady(EditorLoadSettings model) {
        // The operation can run once a source path is set; a decoder that fails to open still
        // yields placeholder chunks.
        return model.getImageSourcePath() != null;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    protected BigDecimal getSamplingFactor(Operator operator, EditorLoadSettings stateModel) {
        // The sampling factor is a fixed 2 and does not depend on the load settings.
        return new BigDecimal("2");
    }

    private void initDecoder(EditorLoadSettings stateModel) {

        // The decoder is reopened when the path differs from currentImagePath or when the last
        // open failed, so a failed path is tried again on the next call.
        if (stateModel.getImageSourcePath() != null && (!stateModel.getImageSourcePath().equals(currentImagePath) || decoder == null) ) {
            try {
                // The path is recorded before opening, so after a failure only the null decoder
                // triggers the retry.
                currentImagePath = stateModel.getImageSourcePath();
                // The decoder of the previous path is released before it is replaced.
                if (decoder != null) {
                    decoder.recycle();
                }

                decoder = BitmapRegionDecoder.newInstance(stateModel.getImageSourcePath(), false);

            } catch (IOException e) {
                e.printStackTrace();
                // With a null decoder, every in-bounds chunk becomes a 1x1 placeholder instead of
                // throwing.
                decoder = null;
            }
        }
    }


}
