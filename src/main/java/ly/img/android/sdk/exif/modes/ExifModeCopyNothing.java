/*
 * Writes into the output file only the EXIF tags set on the mode and ignores the source path; its
 * CREATOR rebuilds it from a Parcel.
 */
package ly.img.android.sdk.exif.modes;

import android.media.ExifInterface;
import android.os.Parcel;

import java.io.IOException;
import java.util.Map;

import ly.img.android.sdk.exif.Exify;

/**
 * Copies nothing of the source's EXIF data: the output gets only the tags set on this mode.
 */
public class ExifModeCopyNothing extends ExifMode {
    public static final Creator<ExifModeCopyNothing> CREATOR = new Creator<ExifModeCopyNothing>() {
        @Override
        public ExifModeCopyNothing createFromParcel(Parcel in) {
            return new ExifModeCopyNothing(in);
        }

        @Override
        public ExifModeCopyNothing[] newArray(int size) {
            return new ExifModeCopyNothing[size];
        }
    };

    public ExifModeCopyNothing() {
    }

    protected ExifModeCopyNothing(Parcel in) {
        super(in);
    }

    @Override
    public void writeExif(String sourcePath, String outputPath) throws IOException {
        // Opens the output file's own EXIF data, so tags the output already carries stay unless
        // they are overwritten here; the source path is never opened.
        ExifInterface exif = new ExifInterface(outputPath);
        for (Map.Entry<Exify.TAG, Object> tag : tagValues.entrySet()) {
            // Each value is written as its String.valueOf text, so a null value becomes the text
            // null.
            exif.setAttribute(tag.getKey().exifName, String.valueOf(tag.getValue()));
        }
        // None of the attributes set above reach the file until this call.
        exif.saveAttributes();
    }
}
