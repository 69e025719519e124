/*
 * Base of the EXIF modes. It keeps a map from tag to value for subclasses to write into the output
 * file, and it parcels that map as one serializable object.
 */
package ly.img.android.sdk.exif.modes;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

import ly.img.android.sdk.exif.Exify;

/**
 * How the EXIF data of an export is made from its source; tags set here are written over it.
 */
public abstract class ExifMode implements Parcelable {

    /**
     * Putting the same tag twice keeps only the last value; ExifModeCopyNothing writes each value
     * as its String.valueOf text.
     */
    protected HashMap<Exify.TAG, Object> tagValues = new HashMap<>();

    protected ExifMode() {
    }

    @SuppressWarnings("unchecked")
    protected ExifMode(Parcel in) {
        // The map must come back in the form writeToParcel gave it, a serialized HashMap.
        tagValues = (HashMap<Exify.TAG, Object>) in.readSerializable();
    }

    public void setExifTagValue(Exify.TAG tag, Object value) {
        tagValues.put(tag, value);
    }

    /**
     * Writes the EXIF data of the output file.
     */
    public abstract void writeExif(String sourcePath, String outputPath) throws IOException;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(tagValues);
    }
}
