/*
 * Maps each EXIF tag the editor writes to its attribute name in android.media.ExifInterface;
 * ExifMode keys its tag values by these constants.
 */
package ly.img.android.sdk.exif;

import android.media.ExifInterface;

/**
 * The EXIF tags the editor writes.
 */
public class Exify {
    public enum TAG {
        ORIENTATION(ExifInterface.TAG_ORIENTATION);

        public final String exifName;

        TAG(String exifName) {
            this.exifName = exifName;
        }
    }
}
