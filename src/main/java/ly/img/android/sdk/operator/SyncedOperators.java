package ly.img.android.sdk.operator;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ly.img.android.sdk.models.chunk.ChunkModelInterface;
import ly.img.android.sdk.utils.ThreadUtils;

/**
 * Groups operators under enum identifiers and renders several of them in one worker task. The
 * runner freezes the states of every chosen operator, runs each one's last operation, unfreezes
 * them all, and then passes every result to the callback in one list. Because of this order, all
 * results come from states held still over the same span. Entries have no equals of their own, so
 * each add makes a separate entry.
 */
public class SyncedOperators<ID_ENUM extends Enum> {
  /**
   * The set is a synchronized wrapper, so iterating it needs a lock on the set itself, as the
   * runner's constructor takes.
   */
  private Set<OperatorSync<ID_ENUM>> hashSet;

  public SyncedOperators() {
    //noinspection unchecked
    hashSet = Collections.synchronizedSet(new HashSet<OperatorSync<ID_ENUM>>());
  }

  private static class BackgroundRunner<ID_ENUM extends Enum> extends ThreadUtils.WorkerThreadRunnable {
    private Callback<ID_ENUM> callback;
    private SyncedOperators<ID_ENUM> syncedOperators;
    private boolean imprecise;
    private Set<OperatorSync<ID_ENUM>> runSet;

    BackgroundRunner(SyncedOperators<ID_ENUM> syncedOperators, Callback<ID_ENUM> callback, boolean imprecise, ID_ENUM... take) {
      this.syncedOperators = syncedOperators;
      this.callback = callback;
      this.imprecise = imprecise;

      // A null or empty take runs every operator of the set. Either way the entries are collected
      // once, when the runner is built, under the set's lock, so adding or removing later changes
      // no batch.
      synchronized (syncedOperators.hashSet) {
        if (take == null || take.length == 0) {
          runSet = new HashSet<>(syncedOperators.hashSet);
        } else {
          // Identifiers are matched with equals, and an identifier with no entry is simply left
          // out.
          List<ID_ENUM> list = new ArrayList<>(Arrays.asList(take));
          runSet = new HashSet<>();
          for (OperatorSync<ID_ENUM> set : syncedOperators.hashSet) {
            if (list.contains(set.identifier)) {
              runSet.add(set);
            }
          }
        }
      }
    }

    @Override
    public final void run() {
      // The list follows the HashSet's iteration order, not the order of take, so callers match
      // results by getIdentifier.
      ArrayList<SyncResult<ID_ENUM>> list = new ArrayList<>(runSet.size());

      // Every state is frozen before any operator runs, so no state can change between one
      // operator's run and the next.
      for (OperatorSync<ID_ENUM> set : runSet) {
        set.operator.freezeStates();
      }

      for (OperatorSync<ID_ENUM> set : runSet) {
        list.add(new SyncResult<>(set.identifier, set.operator.runLastOperation(imprecise)));
      }

      for (OperatorSync<ID_ENUM> set : runSet) {
        set.operator.unfreezeStates();
      }

      callback.onOperatorSyncedResult(list);
    }

  }

  /**
   * Removes every entry that holds this operator, under any identifier, without releasing the
   * operator.
   */
  public void remove(@NonNull Operator operator) {
    Iterator<OperatorSync<ID_ENUM>> iterator = hashSet.iterator();
    while (iterator.hasNext()) {
      if (operator.equals(iterator.next().operator)) {
        iterator.remove();
      }
    }
  }

  /**
   * Each operator is released before the set is emptied, so each one unregisters from its state
   * handler.
   */
  public void release() {
    for (OperatorSync<ID_ENUM> set : hashSet) {
      set.operator.release();
    }
    hashSet.clear();
  }

  public void add(ID_ENUM identifier, Operator operator) {
    // The same identifier or operator can appear in several entries, and each matching entry runs.
    hashSet.add(new OperatorSync<>(identifier, operator));
  }

  public void renderInSync(Callback<ID_ENUM> callback, boolean imprecise, ID_ENUM... take) {
    BackgroundRunner<ID_ENUM> runner = new BackgroundRunner<>(this, callback, imprecise, take);
    // Object's toString is not overridden here, so the task name is unique to this instance.
    ThreadUtils.replaceTaskOnWorkerGroup("Operator" + toString(), ThreadUtils.PRIORITY.MAX_PRIORITY, runner);
  }


  private static class OperatorSync<ID_ENUM extends Enum> {
    Operator operator;
    ID_ENUM identifier;

    public OperatorSync(ID_ENUM identifier, Operator operator) {
      this.identifier = identifier;
      this.operator = operator;
    }
  }

  public static class SyncResult<ID_ENUM extends Enum> {
    final ID_ENUM identifier;
    /**
     * The result is null when the operator's last operation returned no result.
     */
    ChunkModelInterface.SourceRequestAnswer result;

    private SyncResult(ID_ENUM identifier, ChunkModelInterface.SourceRequestAnswer result) {
      this.identifier = identifier;
      this.result = result;
    }

    public ID_ENUM getIdentifier() {
      return identifier;
    }

    public ChunkModelInterface.SourceRequestAnswer getResult() {
      return result;
    }
  }

  public interface Callback<ID_ENUM extends Enum> {
    void onOperatorSyncedResult(ArrayList<SyncResult<ID_ENUM>> results);
  }
}
