/*
 * Holds the bitmap an operation rendered for a request and acts as both the result holder and the
 * answer to the operation above; it can make a deep copy for caching and report its byte size.
 */
package ly.img.android.sdk.models.chunk;

import android.graphics.Bitmap;

/**
 * The bitmap an operation rendered for a request.
 */
public class RequestResult implements ChunkModelInterface.RequestResult, ChunkModelInterface.SourceRequestAnswer {
    private Bitmap bitmap = null;

    @Override
    public void setResult(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public ChunkModelInterface.SourceRequestAnswer getRequestAnswer() {
        // Returns itself, so the answer reflects any later setResult.
        return this;
    }

    @Override
    public Bitmap getAsBitmap() {
        return bitmap;
    }

    /**
     * @return a result with its own copy of the bitmap, as later operations draw into theirs
     */
    @Override
    public ChunkModelInterface.RequestResult getCacheCopy() {
        RequestResult copy = new RequestResult();
        // Copying with isMutable true gives a separate, writable bitmap in the same config; a null
        // bitmap is copied as null.
        copy.bitmap = bitmap == null ? null : bitmap.copy(bitmap.getConfig(), true);
        return copy;
    }

    @Override
    public int getByteSize() {
        // getByteCount gives rows times bytes per row, and the result is 0 when no bitmap is set.
        return bitmap == null ? 0 : bitmap.getByteCount();
    }
}
