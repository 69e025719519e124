/*
 * Keeps two byte-sized LRU caches of results for a preview operator, each capped at a tenth of the
 * VM's maximum memory. resultCache belongs to the latest changed operation and prevCache to the
 * operation just below it in the operator order. lruCache returns null for any other operation, so
 * storing and lookup then do nothing. Values go in and come out through getCacheCopy.
 * updateLatestOperation moves the two roles when the operator reports a state change.
 */
package ly.img.android.sdk.operator;

import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import ly.img.android.sdk.models.chunk.ChunkModelInterface;

public class OperatorCache {
  private Cache resultCache;
  private Cache prevCache;
  private Operator operator;
  private AbstractOperation latestCacheableOperation = null;
  private AbstractOperation latestResultOperation = null;

  public OperatorCache(Operator operator) {
    this.operator = operator;
    // sizeOf counts bytes, so this cap is a byte count, cut to an int.
    prevCache = new Cache((int) (Runtime.getRuntime().maxMemory() / 10));
    resultCache = new Cache((int) (Runtime.getRuntime().maxMemory() / 10));
  }

  public Cache lruCache(AbstractOperation operation) {
    // This check comes first, so an operation that holds both roles gets prevCache.
    if(latestCacheableOperation == operation){
      return prevCache;
    }
    if(latestResultOperation == operation){
      return resultCache;
    }
    return null;
  }

  void storeResult(AbstractOperation operation, ChunkModelInterface.ResultRegion request, ChunkModelInterface.RequestResult result) {
    if(request != null && result != null) {
      Cache cache = lruCache(operation);
      if (cache != null) {
        cache.put(request, result.getCacheCopy());
      }
    }

  }

  @Nullable
  ChunkModelInterface.RequestResult getCachedResult(AbstractOperation operation, ChunkModelInterface.ResultRegion request) {
    if(request != null) {
      Cache cache = lruCache(operation);
      if (cache != null) {
        ChunkModelInterface.RequestResult result = cache.get(request);
        return result == null ? null : result.getCacheCopy();
      }
    }

    return null;
  }

  void updateLatestOperation(AbstractOperation newResultOperation) {
    // lower gives the previous operation in the set, or null when newResultOperation is the first
    // one.
    AbstractOperation nextLatestOperation = operator.lower(newResultOperation);

    if(latestCacheableOperation != nextLatestOperation){
      Cache cache = lruCache(latestCacheableOperation);
      if(cache != null){ cache.evictAll(); }
    }

    // When the old latest operation is now just below the new one, its results stay valid, so the
    // caches swap and they become prevCache. For example, with A<B<C and B as the old latest, a
    // change in C keeps B's results.
    if(nextLatestOperation != latestResultOperation) {
      Cache cache = lruCache(latestResultOperation);
      if(cache != null){ resultCache.evictAll(); }
    } else {
      Cache swap = prevCache;
      prevCache = resultCache;
      resultCache = swap;
    }
    latestCacheableOperation = nextLatestOperation;
    latestResultOperation = newResultOperation;

  }

  public void clear() {
    prevCache.evictAll();
    resultCache.evictAll();
  }

  private static class Cache extends LruCache<ChunkModelInterface.ResultRegion, ChunkModelInterface.RequestResult> {

    Cache(int maxSize) {
      super(maxSize);
    }

    @Override
    protected int sizeOf(ChunkModelInterface.ResultRegion key, ChunkModelInterface.RequestResult value) {
      return value.getByteSize();
    }
  }
}
