/*
 * Serves both as the mutable request an operation fills in and as the region it becomes.
 * getResultRegion and generateSourceRequest both copy the request; the first keeps a copy of the
 * matrix and the second drops it. Value equality over all fields lets an equal region find an
 * earlier result, and every region hands out a fresh empty RequestResult.
 */
package ly.img.android.sdk.models.chunk;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A request for a region of an operation's result; it has no rect until one is set.
 */
public class Request implements ChunkModelInterface.Request, ChunkModelInterface.ResultRegion {
    private final boolean isPreviewRequest;
    /**
     * A null rect stands for the whole result, and copies keep it null.
     */
    private Rect rect = null;
    /**
     * Stays 1 unless setSourceSampling is called.
     */
    private float sourceSampling = 1f;
    private Matrix matrix = null;
    private boolean impreciseRequest = false;

    public Request(boolean isPreviewRequest) {
        this.isPreviewRequest = isPreviewRequest;
    }

    private Request(Request other, boolean withMatrix) {
        this(other.isPreviewRequest);
        // The rect is copied, so changing the Rect returned by getRect on one request leaves the
        // other alone; the matrix is copied only when withMatrix is true.
        rect = other.rect == null ? null : new Rect(other.rect);
        sourceSampling = other.sourceSampling;
        matrix = withMatrix && other.matrix != null ? new Matrix(other.matrix) : null;
        impreciseRequest = other.impreciseRequest;
    }

    @Override
    public void setRect(Rect rect) {
        // A copy is stored, so the caller may go on changing its rect afterwards.
        this.rect = new Rect(rect);
    }

    @Override
    public void setRect(RectF rect) {
        this.rect = new Rect();
        // RectF.round rounds each edge to the nearest whole pixel, so 10.5 to 20.4 gives 11 to 20.
        rect.round(this.rect);
    }

    @Override
    public void setSourceSampling(float sourceSampling) {
        this.sourceSampling = sourceSampling;
    }

    @Override
    public void setMatrix(Matrix matrix) {
        // Unlike the rect, the matrix is stored as given, so later changes to the caller's matrix
        // still reach this request until getResultRegion copies it.
        this.matrix = matrix;
    }

    @Override
    public void setImpreciseRequest(boolean impreciseRequest) {
        this.impreciseRequest = impreciseRequest;
    }

    /**
     * @return a copy of this request as it is now, which later changes of the request leave alone
     */
    @Override
    public ChunkModelInterface.ResultRegion getResultRegion() {
        return new Request(this, true);
    }

    @Override
    public Rect getRect() {
        return rect;
    }

    @Override
    public RectF getRectF() {
        // Builds a new RectF on each call, so the caller may change it freely.
        return rect == null ? null : new RectF(rect);
    }

    @Override
    public Matrix getMatrix() {
        return matrix;
    }

    @Override
    public float getSourceSampling() {
        return sourceSampling;
    }

    @Override
    public boolean isImpreciseRequest() {
        return impreciseRequest;
    }

    @Override
    public ChunkModelInterface.RequestResult getRequestResult() {
        // Each call gives a new empty result, which is not stored on this request.
        return new RequestResult();
    }

    @Override
    public ChunkModelInterface.Request generateSourceRequest() {
        return new Request(this, false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Request request = (Request) o;
        return isPreviewRequest == request.isPreviewRequest
                && Float.compare(sourceSampling, request.sourceSampling) == 0
                && impreciseRequest == request.impreciseRequest
                && (rect == null ? request.rect == null : rect.equals(request.rect))
                && (matrix == null ? request.matrix == null : matrix.equals(request.matrix));
    }

    @Override
    public int hashCode() {
        int result = isPreviewRequest ? 1 : 0;
        // The matrix is left out of the hash; equal requests still hash alike, since equals
        // compares the matrix on top of these fields.
        result = 31 * result + (rect != null ? rect.hashCode() : 0);
        result = 31 * result + Float.floatToIntBits(sourceSampling);
        result = 31 * result + (impreciseRequest ? 1 : 0);
        return result;
    }
}
