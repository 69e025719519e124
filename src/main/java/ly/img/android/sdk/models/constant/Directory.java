/*
 * Public storage directories an export can go to, each carrying its Environment directory name.
 */
package ly.img.android.sdk.models.constant;

import android.os.Environment;

/**
 * Public directories an export can go to.
 */
public enum Directory {
    DCIM(Environment.DIRECTORY_DCIM);

    public final String dir;

    Directory(String dir) {
        this.dir = dir;
    }
}
