/*
 * Builds one bitmap for a result area by asking an operation for it band by band. For each
 * horizontal band, the matrix gives the source rect the operation renders, and the inverse matrix
 * puts the returned bitmap back where the band lies. An instance keeps only the rounded rect, the
 * chunk count and the matrix, so combineChunkRequests can run more than once with different
 * operations.
 */
package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Renders a result rect in horizontal chunks: each chunk, mapped through the matrix, is handed to
 * a {@link BitmapOperation}, and each answer is drawn back in place, through the inverse mapping
 * and scaled to fit, into one bitmap of the result size.
 */
public class ChunkIntermediary {
    private final Rect resultRect = new Rect();
    private final int chunkCount;
    private final Matrix matrix;

    /**
     * @param matrix maps result coordinates to those of the operation asked; null maps nothing
     */
    public ChunkIntermediary(RectF resultRect, int chunkCount, Matrix matrix) {
        resultRect.round(this.resultRect);
        this.chunkCount = chunkCount;
        this.matrix = matrix != null ? matrix : new Matrix();
    }

    public Bitmap combineChunkRequests(BitmapOperation operation) {
        // Each side is at least 1 because Bitmap.createBitmap rejects a zero size. A chunkCount of
        // zero or less skips the loop and returns this transparent bitmap.
        Bitmap result = Bitmap.createBitmap(Math.max(1, resultRect.width()), Math.max(1, resultRect.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);

        for (int i = 0; i < chunkCount; i++) {
            // Multiplying before dividing makes the bands tile the height with no gap: height 100
            // in 3 chunks gives 0–33, 33–66 and 66–100, the last ending exactly at the bottom.
            Rect chunk = new Rect(
                    resultRect.left, resultRect.top + i * resultRect.height() / chunkCount,
                    resultRect.right, resultRect.top + (i + 1) * resultRect.height() / chunkCount
            );
            // With more chunks than rows some bands are empty. Height 2 in 3 chunks gives 0–0, 0–1
            // and 1–2; the first is skipped, so the operation is never called for that index.
            if (chunk.isEmpty()) {
                continue;
            }
            RectF mappedChunk = new RectF(chunk);
            matrix.mapRect(mappedChunk);
            Rect sourceRect = new Rect();
            mappedChunk.round(sourceRect);

            Bitmap answer = operation.run(sourceRect, i, chunkCount);
            if (answer != null) {
                canvas.save();
                // Canvas transforms apply last-first. A point is first mapped by the inverse back
                // to result coordinates, then shifted so resultRect's corner becomes pixel 0,0.
                // The clip, set after the shift, keeps drawing inside this band.
                canvas.translate(-resultRect.left, -resultRect.top);
                canvas.clipRect(chunk);
                canvas.concat(inverse);
                // The answer is stretched over the source rect, so a lower-resolution bitmap still
                // fills its band. Save and restore keep one band's transforms from leaking into
                // the next.
                canvas.drawBitmap(answer, null, new RectF(sourceRect), paint);
                canvas.restore();
            }
        }
        return result;
    }

    /**
     * @return the rect with every coordinate divided by the sampling, rounded
     */
    public static Rect sampledRectSize(RectF rect, float sampling) {
        // Each coordinate is rounded on its own: (10, 10, 110, 60) at sampling 4 gives (3, 3, 28,
        // 15).
        return new Rect(
                Math.round(rect.left / sampling), Math.round(rect.top / sampling),
                Math.round(rect.right / sampling), Math.round(rect.bottom / sampling)
        );
    }

    /**
     * @return the rect with every coordinate multiplied by the scale
     */
    public static RectF scaleRectFSize(RectF rect, float scale) {
        return new RectF(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
    }

    public interface BitmapOperation {
        /**
         * @param chunkRect the chunk, mapped into the coordinates of the operation asked
         * @param current   the number of the chunk
         * @param all       the number of chunks
         * @return the chunk's pixels, or null for none
         */
        Bitmap run(Rect chunkRect, int current, int all);
    }
}
