/*
 * Estimates how much more heap can be allocated, counting heap not yet taken from the system as
 * free.
 */
package ly.img.android.ui.utilities;

public class MemoryUtility {
    /**
     * @return the bytes the heap can still give: its maximum size less what is in use
     */
    public static long getMaxFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }
}
