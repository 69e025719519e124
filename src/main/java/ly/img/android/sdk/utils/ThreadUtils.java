/*
 * Runs tasks in named groups, each on a daemon thread of its own, and keeps at most one waiting
 * task per group, so a burst of requests collapses to the latest. replaceTaskOnWorkerGroup either
 * swaps the waiting task or queues a slot on the group's executor. When a slot starts, it takes
 * whichever task is waiting at that moment. Both maps are guarded by the waitingTasks lock.
 */
package ly.img.android.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Worker groups: the tasks of a group run one after another on a worker thread of their own, and
 * a task that has not started yet is replaced by the next task of its group.
 */
public class ThreadUtils {

    /**
     * One single-thread executor per group name, made on first use and never removed here.
     */
    private static final Map<String, ExecutorService> groupExecutors = new HashMap<>();
    private static final Map<String, WorkerThreadRunnable> waitingTasks = new HashMap<>();

    public static void replaceTaskOnWorkerGroup(final String group, final PRIORITY priority, WorkerThreadRunnable task) {
        synchronized (waitingTasks) {
            if (waitingTasks.put(group, task) != null) {
                // The waiting task of the group is replaced, and its slot runs the new one.
                return;
            }
            ExecutorService executor = groupExecutors.get(group);
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, group);
                        // Daemon threads do not keep the process alive; the group name doubles as
                        // the thread name.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
                groupExecutors.put(group, executor);
            }
            // The slot is queued under the lock, so any call that found no waiting task has a slot
            // that will pick up its task.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    WorkerThreadRunnable next;
                    synchronized (waitingTasks) {
                        // Because the task is removed under the lock, a call arriving while it
                        // runs queues a new slot, which then runs after it on the same thread.
                        next = waitingTasks.remove(group);
                    }
                    // Set on every run because the thread is reused; the priority comes from the
                    // call that queued this slot, not from later calls that only replaced the
                    // task.
                    Thread.currentThread().setPriority(priority.threadPriority);
                    next.run();
                }
            });
        }
    }

    public enum PRIORITY {
        MAX_PRIORITY(Thread.MAX_PRIORITY),
        MIN_PRIORITY(Thread.MIN_PRIORITY);

        final int threadPriority;

        PRIORITY(int threadPriority) {
            this.threadPriority = threadPriority;
        }
    }

    /**
     * A task for a worker thread.
     */
    public static abstract class WorkerThreadRunnable implements Runnable {
        /**
         * Posts a task to the main thread.
         */
        protected void runOnMainThread(MainThreadRunnable runnable) {
            // Makes a new Handler on the main looper each time; the runnable runs later on the
            // main thread, not inside this call.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * A task for the main thread.
     */
    public static abstract class MainThreadRunnable implements Runnable {
    }
}
