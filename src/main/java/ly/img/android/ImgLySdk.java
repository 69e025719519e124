/*
 * Holds the application context for the whole process, so library code can reach app resources
 * without being handed a context.
 */
package ly.img.android;

import android.content.Context;
import android.content.res.Resources;

/**
 * Entry point of the library: the app hands it its context once, in its Application's onCreate.
 */
public class ImgLySdk {
    private static Context appContext;

    public static void init(Context context) {
        // Keeping the application context rather than the given one means this static field never
        // holds on to an activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Calling this before init throws a NullPointerException, as appContext is still null.
     */
    public static Resources getAppResource() {
        return appContext.getResources();
    }
}
