/*
 * Keeps the image operations of one render pipeline in a sorted set, giving each one a priority id
 * from an enum table when it is added. It runs the last operation in that set on a worker thread
 * and hands its answer to a callback. It registers itself with the state handler. In preview mode,
 * a reverted or invalid state marks the matching operation as the latest in an OperatorCache.
 * bindOperation is the way to add operations; the overridden set methods are deprecated. release
 * clears the cache and removes the state listener.
 */
package ly.img.android.sdk.operator;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.util.Collection;
import java.util.TreeSet;

import ly.img.android.sdk.models.chunk.ChunkModelInterface;
import ly.img.android.sdk.models.chunk.Request;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.ui.utilities.EnumMagic;

public class Operator extends TreeSet<AbstractOperation> implements StateHandler.Callback {

  /**
   * Besides serving as the default table, this value decides which error message a missing
   * priority gets.
   */
  private static final Class<? extends Enum> DEFAULT_PRIORITY_TABLE = Priority.class;
  /**
   * Only a preview operator reacts to state events and has a cache.
   */
  private final boolean isPreviewOperator;
  private OperatorCache caching;
  private StateHandler stateHandler;
  private Class<? extends Enum> priorityTableClass;

  /**
   * The constructor registers this operator as a state callback, so release must be called to
   * unregister it.
   */
  public Operator(StateHandler stateHandler, boolean isPreviewOperator) {
    this.stateHandler = stateHandler;
    this.stateHandler.addCallback(this);
    this.isPreviewOperator = isPreviewOperator;
    setPriorityTableClass(DEFAULT_PRIORITY_TABLE);
  }

  public StateHandler getStateHandler() {
    return stateHandler;
  }

  /**
   * Every operation is re-added, so its priority id and position follow the new table.
   */
  public void setPriorityTableClass(@NonNull Class<? extends Enum> customClass) {
    priorityTableClass = customClass;
    remapPriorityTable();
  }

  private void remapPriorityTable() {
    // Re-added to an emptied set: the set can't be changed while it is iterated, and removing an
    // operation by its old id would remove one that has the same id from the new table.
    AbstractOperation[] operations = toArray(new AbstractOperation[size()]);
    clear();
    for (AbstractOperation op : operations) {
      add(op);
    }
  }

  @SuppressWarnings("unchecked")
  <StateClass extends StateObservable> StateClass getFrozenState(Class<StateClass> stateClass) {
    return stateHandler.getFrozenStateModel(stateClass);
  }

  @Override
  public void onStateChanged(StateObservable stateModel, int eventNumber) {
    switch (eventNumber) {
      case Settings.STATE_REVERTED_EVENT:
      case StateObservable.STATE_INVALID_EVENT:
        if (!isPreviewOperator) {
          break;
        }
        for (AbstractOperation abstractOperation : this) {
          if (abstractOperation.stateClass.isInstance(stateModel) &&
              abstractOperation.isActive()) {
            getCache().updateLatestOperation(abstractOperation);
            break;
          }
        }
        break;
    }
  }

  public void renderResult(Callback callback) {
    BackgroundRunner runner = new BackgroundRunner(callback);
    // The task name includes toString, and a set's toString lists its elements, so the name
    // depends on the bound operations.
    ThreadUtils.replaceTaskOnWorkerGroup("Operator" + toString(), ThreadUtils.PRIORITY.MAX_PRIORITY, runner);
  }

  void freezeStates() {
    stateHandler.freezeStates();
  }

  void unfreezeStates() {
    stateHandler.unfreezeStates();
  }

  @WorkerThread
  ChunkModelInterface.SourceRequestAnswer runLastOperation(boolean isImpreciseRequest) {
    ChunkModelInterface.Request request = new Request(isPreviewOperator);
    request.setImpreciseRequest(isImpreciseRequest);
    ChunkModelInterface.ResultRegion resultRegionInterface = request.getResultRegion();
    ChunkModelInterface.RequestResult answer = this.last().runAndDelegate(this, resultRegionInterface);
    return answer != null ? answer.getRequestAnswer() : null;
  }

  /**
   * Add the operation to the Operation queue.
   * If operation is already in then it will remove and add them self.
   * Operations are sorted after the priority enum, by default {@link Priority}.
   *
   * @param operation the operation to add to queue
   */
  public void bindOperation(@NonNull AbstractOperation operation, AbstractOperation... links) {
    // Removing first makes add compute a new priority id and place the operation again. Each
    // linked operation is bound the same way, with no links of its own.
    remove(operation);
    add(operation);
    for (AbstractOperation op : links) {
      bindOperation(op);
    }
  }

  @Deprecated
  @Override
  public boolean add(@NonNull AbstractOperation operation) {
    // The id is set before super.add so it is already in place when the set positions the
    // operation.
    operation.priority = generatePriorityId(operation);
    return super.add(operation);
  }

  private int generatePriorityId(AbstractOperation operation) {
    // The type's enum constant name is looked up in the priority table, and its ordinal becomes
    // the priority id. For example, the third constant gives 2. A missing name gives null.
    Enum anEnum = EnumMagic.convertTo(priorityTableClass, operation.getType().name());
    if (anEnum != null) {
      return anEnum.ordinal();
    } else {
      // The message differs depending on whether the default table or a custom table is in use.
      if (priorityTableClass == DEFAULT_PRIORITY_TABLE) {
        throw new RuntimeException("\nMissing Priority \"" + operation.getType().name() + "\" please set your own 'PriorityTable.class'\n");
      } else {
        throw new RuntimeException("\nMissing Priority \"" + operation.getType().name() + "\" please add this priority to you enum \"" + priorityTableClass.getName() + "\"\n");
      }
    }
  }

  @Deprecated
  @Override
  public boolean remove(Object operation) {
    return super.remove(operation);
  }

  @Deprecated
  @Override
  public boolean addAll(Collection<? extends AbstractOperation> c) {
    return super.addAll(c);
  }

  @Deprecated
  @Override
  public AbstractOperation ceiling(AbstractOperation o) {
    return super.ceiling(o);
  }

  @Deprecated
  @Override
  public boolean removeAll(Collection<?> c) {
    return super.removeAll(c);
  }

  @Nullable
  OperatorCache getCache() {
    // A non-preview operator always gets null. A preview operator creates its cache on first use
    // and keeps it.
    if (!isPreviewOperator) {
      return null;
    }
    if (caching == null) {
      caching = new OperatorCache(this);
    }
    return caching;
  }

  public void release() {
    OperatorCache cache = getCache();
    if (cache != null) {
      cache.clear();
    }

    if (stateHandler != null) {
      stateHandler.removeCallback(this);
    }
  }

  public interface Callback {
    void onOperatorResult(Operator operator, ChunkModelInterface.SourceRequestAnswer result);
  }

  private class BackgroundRunner extends ThreadUtils.WorkerThreadRunnable {
    private Callback callback;

    BackgroundRunner(Callback callback) {
      this.callback = callback;
    }

    @Override
    public final void run() {
      // Runs on the worker thread with a precise request, then passes the answer to the callback,
      // which may be null.
      callback.onOperatorResult(Operator.this, runLastOperation(false));
    }

  }
}
