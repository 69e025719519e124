/*
 * One step in a pipeline of image operations held by an Operator, each reading a frozen state
 * model of its own class. runAndDelegate checks that the pipe's first and last operations are
 * ready, then either runs this operation, possibly split into chunks and cached, or hands the
 * request down to the next lower operation when this one is not ready. Operations rank by
 * priority, and lower and first and last on the Operator give the neighbours used to delegate, to
 * request source pixels and to sum sampling factors. Equality and hashing use getType and getId
 * together.
 */
package ly.img.android.sdk.operator;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.math.BigDecimal;
import java.math.MathContext;

import ly.img.android.sdk.models.chunk.ChunkModelInterface;
import ly.img.android.sdk.models.chunk.RequestResult;
import ly.img.android.sdk.models.state.ProgressState;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.ui.utilities.MemoryUtility;

public abstract class AbstractOperation<StateClass extends StateObservable> implements Comparable<AbstractOperation> {
    protected MathContext mathContext = MathContext.DECIMAL32;
    Class<StateClass> stateClass;
    /**
     * Starts at -1; compareTo orders operations by ascending priority.
     */
    int priority = -1;

    AbstractOperation(Class<StateClass> stateClass) {
        this.stateClass = stateClass;
    }

    /**
     * The memory factor of this operation; a subclass gives it by this method or by
     * {@link #computeSampling}.
     */
    protected BigDecimal getSamplingFactor(Operator handler, StateClass stateModel) {
        return computeSampling(handler, stateModel);
    }

    protected BigDecimal computeSampling(Operator handler, StateClass stateModel) {
        // Delegates to getSamplingFactor, so each method of this pair falls back on the other.
        return getSamplingFactor(handler, stateModel);
    }

    protected boolean isActive() {
        return true;
    }

    /**
     * The priority of this operation; a subclass gives it by this method or by
     * {@link #getDefaultPriority()}.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    protected <T extends Enum> T getType() {
        return (T) getDefaultPriority();
    }

    @NonNull
    protected Enum getDefaultPriority() {
        // Delegates to getType, so each method of this pair falls back on the other.
        return getType();
    }

    protected abstract String getId();

    public abstract boolean isReady(StateClass stateModel);

    public boolean operatorReady(Operator handler) {
        AbstractOperation firstOperatorInPipe = handler.first();
        AbstractOperation lastOperatorInPipe = handler.last();

        // Readiness of the whole pipe is judged by its two end operations only, each checked
        // against its own frozen state model.
        return firstOperatorInPipe.isReady(firstOperatorInPipe.getStateModel(handler)) && lastOperatorInPipe.isReady(lastOperatorInPipe.getStateModel(handler));
    }


    protected BigDecimal getValue(Operator pipe) {
        return getSamplingFactor(pipe, getStateModel(pipe));
    }

    protected BigDecimal getTotalValue(Operator pipe) {
        AbstractOperation operation = this;
        BigDecimal total = BigDecimal.ZERO;
        // Walks from this operation down through each lower one until lower returns null; with
        // factors 0.5, 0.25 and 1 the total is 1.75.
        while (operation != null) {
            BigDecimal value = operation.getValue(pipe);
            total = total.add(value);
            operation = pipe.lower(operation);
        }
        return total;
    }

    @Nullable
    protected abstract ChunkModelInterface.RequestResult doOperation(Operator handler, StateClass stateModel, ChunkModelInterface.ResultRegion resultRegion);

    public ChunkModelInterface.RequestResult runAndDelegate(final Operator handler, final ChunkModelInterface.ResultRegion resultRegion) {

        ChunkModelInterface.RequestResult result = null;

        // Returns null without running anything when the pipe is not ready.
        if (operatorReady(handler)) {
            if (isReady(getStateModel(handler))) {
                final Rect resultRect = resultRegion.getRect();
                // With no pixel rectangle the operation runs once on the whole region, bypassing
                // both cache and chunking.
                if (resultRect == null) {

                    result = doOperation(handler, getStateModel(handler), resultRegion);

                } else {
                    // A cached result for this operation and region is returned unchanged.
                    result = getCache(handler, resultRegion);
                    if (result == null) {
                        result = new RequestResult();

                        long memoryAvailable = MemoryUtility.getMaxFreeMemory();
                        long totalMemPerChunk = memoryAvailable / 6;
                        // A sixth of the free memory is the per-chunk budget: with 60,000,000 free
                        // the budget is 10,000,000, so a 4000 by 3000 rectangle gives 12,000,000 /
                        // 10,000,000 = 1 chunk after integer division.
                        int chunkCount = (int) ((resultRect.width() * resultRect.height()) / totalMemPerChunk);

                        // Dont do a nullSizeChunk
                        chunkCount = chunkCount < 1 ? 1 : chunkCount;

                        ChunkIntermediary intermediary = new ChunkIntermediary(resultRegion.getRectF(), chunkCount, resultRegion.getMatrix());

                        int operationsToRun = handler.size();

                        // This operation is also there so id its included substruct one
                        int progress = operationsToRun - 1;

                        AbstractOperation operation = this;

                        while ((operation = handler.lower(operation)) != null) {
                            --progress;
                        }

                        updateExportProgress(handler, 1, progress, operationsToRun);

                        // Each chunk builds a fresh source request restricted to its chunk
                        // rectangle and runs doOperation on it; a null result yields a null bitmap
                        // for that chunk.
                        Bitmap resultBitmap = intermediary.combineChunkRequests(new ChunkIntermediary.BitmapOperation() {
                            @Override
                            public Bitmap run(Rect chunkRect, int currentProgress, int allProgress) {

                                ChunkModelInterface.Request request = resultRegion.generateSourceRequest();
                                request.setRect(chunkRect);
                                updateExportProgress(handler, 10, currentProgress, allProgress);

                                StateClass stateModel = getStateModel(handler);
                                ChunkModelInterface.RequestResult result = doOperation(handler, stateModel, request.getResultRegion());

                                return result == null ? null : result.getRequestAnswer().getAsBitmap();
                            }
                        });
                        result.setResult(resultBitmap);
                        // Only results from the chunked path are stored, under this operation and
                        // the requested region.
                        setCache(handler, resultRegion, result);
                    }
                }
            } else {
                // A step that is not ready passes the request to the next lower operation; with
                // none below, the result stays null.
                AbstractOperation previousOperation = getPreviousOperation(handler);
                if (previousOperation != null) {
                    result = previousOperation.runAndDelegate(handler, resultRegion);
                }

            }
        }
        return result;
    }

    protected StateClass getStateModel(Operator handler) {
        return handler.getFrozenState(stateClass);
    }

    /**
     * Updates the export progress.
     * The range is to split up a big operation in to more steps for more detailed ui feedback.
     *
     * @param handler  the handler to affect
     * @param range    the number of steps the operation is split into
     * @param current  the number of the current operation in a chain of operations
     * @param maxRange the number of the last operation in a chain of operations
     */
    protected void updateExportProgress(Operator handler, int range, int current, int maxRange) {
        ProgressState progressModel = handler.getFrozenState(ProgressState.class);
        progressModel.setExportProgress(range, current, maxRange);
    }

    protected ChunkModelInterface.SourceRequestAnswer requestSource(Operator handler, @NonNull ChunkModelInterface.Request request) {
        AbstractOperation previousOperator = getPreviousOperation(handler);
        ChunkModelInterface.RequestResult result = previousOperator.runAndDelegate(handler, request.getResultRegion());
        // Takes the lower operation's result if it produces one; otherwise asks that operation's
        // own lower neighbour for the source, recursing down the pipe.
        return result != null ? result.getRequestAnswer() : previousOperator.requestSource(handler, request);
    }

    @Nullable
    private ChunkModelInterface.RequestResult getCache(Operator handler, @NonNull ChunkModelInterface.ResultRegion resultRegion) {
        OperatorCache cache = handler.getCache();
        return cache != null ? cache.getCachedResult(this, resultRegion) : null;
    }

    private void setCache(Operator handler, @NonNull ChunkModelInterface.ResultRegion resultRegion, @NonNull ChunkModelInterface.RequestResult requestResult) {
        OperatorCache cache = handler.getCache();
        if (cache != null) {
            cache.storeResult(this, resultRegion, requestResult);
        }
    }

    protected Rect getRectFromPrevious(Operator handler, float factor) {
        AbstractOperation previousOperator = getPreviousOperation(handler);
        return previousOperator.getResultRect(handler, factor);
    }

    protected Rect getRectAtFullScale(Operator handler) {
        return getRectFromPrevious(handler, 1f);
    }

    public abstract Rect getResultRect(Operator handler, float factor);


    private AbstractOperation getPreviousOperation(Operator handler) {
        return handler.lower(this);
    }

    @Override
    public int compareTo(@NonNull AbstractOperation another) {
        // Ranks by ascending priority, e.g. 2 against 5 gives -3, so the priority-2 operation
        // sorts first.
        return priority - another.priority;
    }

    @Override
    public int hashCode() {
        // Combines the same getType and getId that equals compares, so equal operations give equal
        // hashes.
        int result = getType().hashCode();
        result = 31 * result + (getId() != null ? getId().hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(@Nullable Object opr) {
        if (this == opr) return true;
        if (opr == null || getClass() != opr.getClass()) return false;

        AbstractOperation operation = (AbstractOperation) opr;

        return getType() == operation.getType()
                && (getId() != null ? getId().equals(operation.getId()) : operation.getId() == null);

    }

    @NonNull
    @Override
    public String toString() {
        return "Operation{" +
                "id=" + getId() +
                '}';
    }
}
