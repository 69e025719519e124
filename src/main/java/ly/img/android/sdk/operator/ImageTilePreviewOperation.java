/*
 * Produces a preview-sized bitmap of the whole image. It fits the full-scale image into the
 * preview width and height, then requests the entire image from the previous operation at the
 * sampling that gives that fitted size. Imprecise requests halve the fitted size to make the
 * bitmap cheaper to produce. isReady waits for positive preview dimensions, and isActive returns
 * false.
 */
package ly.img.android.sdk.operator;

import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.math.BigDecimal;

import ly.img.android.sdk.cropper.util.ImageViewUtil;
import ly.img.android.sdk.models.chunk.ChunkModelInterface;
import ly.img.android.sdk.models.state.EditorShowState;

public class ImageTilePreviewOperation extends AbstractOperation<EditorShowState> {

    public ImageTilePreviewOperation() {
        super(EditorShowState.class);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    protected Priority getDefaultPriority() {
        return Priority.SHOW;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getId() {
        return this.getClass().getName();
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public synchronized ChunkModelInterface.RequestResult doOperation(Operator operator, final EditorShowState stateModel, final ChunkModelInterface.ResultRegion resultRegion) {
        ChunkModelInterface.RequestResult result = resultRegion.getRequestResult();
        ChunkModelInterface.Request sourceRequest = resultRegion.generateSourceRequest();
        Rect rectAtFullScale = getRectAtFullScale(operator);
        // The full-scale image size is fitted into the preview size, and this fitted rect sets the
        // output size.
        RectF bitmapRectFCenterInside = ImageViewUtil.getBitmapRectFCenterInside(rectAtFullScale.width(), rectAtFullScale.height(), stateModel.getPreviewWidth(), stateModel.getPreviewHeight());

        if(resultRegion.isImpreciseRequest()) {
            // Halving the fitted size for an imprecise request also doubles the sampling computed
            // below.
            bitmapRectFCenterInside = ChunkIntermediary.scaleRectFSize(bitmapRectFCenterInside, 0.5f);
        }

        // The request covers the whole image in sampled coordinates, so it starts at the origin
        // and has the fitted size.
        RectF sourceRect = new RectF(0f,
                0f,
                bitmapRectFCenterInside.width(),
                bitmapRectFCenterInside.height());

        // The sampling is the full height divided by the fitted height; for example, 3000 over 750
        // gives 4, and an imprecise request at 375 gives 8.
        sourceRequest.setSourceSampling((float) rectAtFullScale.height() / bitmapRectFCenterInside.height());
        sourceRequest.setRect(sourceRect);

        result.setResult(requestSource(operator, sourceRequest).getAsBitmap());
        return result;
    }

    @Override
    public boolean isReady(EditorShowState model) {
        // Without a laid-out preview of positive size, no fitted size can be computed.
        return model.getPreviewHeight() > 0 && model.getPreviewWidth() > 0;
    }

    @Override
    protected boolean isActive() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BigDecimal getSamplingFactor(Operator operator, EditorShowState stateModel) {
        Rect rectAtFullScale = getRectAtFullScale(operator);
        Rect bitmapRectCenterInside = ImageViewUtil.getBitmapRectCenterInside(rectAtFullScale.width(), rectAtFullScale.height(), stateModel.getPreviewWidth(), stateModel.getPreviewHeight());
        BigDecimal fullHeight = new BigDecimal(rectAtFullScale.height());
        BigDecimal fittedHeight = new BigDecimal(bitmapRectCenterInside.height());
        // This matches the sampling in doOperation, but it uses the integer fitted rect and the
        // base class's mathContext for the division.
        return fullHeight.divide(fittedHeight, mathContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rect getResultRect(Operator operator, float sampling) {
        return getRectFromPrevious(operator, sampling);
    }


}
