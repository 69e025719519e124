/*
 * Defines the hand-off between operations. A mutable Request is filled in and turned into a
 * ResultRegion, whose RequestResult receives the rendered bitmap and answers as a
 * SourceRequestAnswer. A ResultRegion also derives the request sent to the operation below, so a
 * chain pulls its regions from the source one operation at a time.
 */
package ly.img.android.sdk.models.chunk;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * What the operations of an Operator hand each other: a request for a region, and its result.
 */
public interface ChunkModelInterface {

    interface Request {
        void setRect(Rect rect);

        /**
         * @param rect rounded to whole pixels
         */
        void setRect(RectF rect);

        void setSourceSampling(float sourceSampling);

        /**
         * @param matrix maps the coordinates of the requested region to those of the operation
         *               below
         */
        void setMatrix(Matrix matrix);

        void setImpreciseRequest(boolean impreciseRequest);

        /**
         * Called once the request is filled in; results and source requests are made from the
         * returned region.
         */
        ResultRegion getResultRegion();
    }

    /**
     * A requested region; equal by value, as it keys the preview cache.
     */
    interface ResultRegion {
        /**
         * @return the region at the source sampling, or null for the whole result
         */
        Rect getRect();

        RectF getRectF();

        Matrix getMatrix();

        float getSourceSampling();

        boolean isImpreciseRequest();

        RequestResult getRequestResult();

        /**
         * @return a request for the same region to the operation below, without a matrix
         */
        Request generateSourceRequest();
    }

    interface RequestResult {
        void setResult(Bitmap bitmap);

        SourceRequestAnswer getRequestAnswer();

        RequestResult getCacheCopy();

        /**
         * Size in bytes of the held bitmap, or 0 when there is none, so a cache can budget its
         * results by it.
         */
        int getByteSize();
    }

    interface SourceRequestAnswer {
        Bitmap getAsBitmap();
    }
}
