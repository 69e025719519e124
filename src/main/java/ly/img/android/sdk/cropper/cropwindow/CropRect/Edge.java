/*
 * An edge of a crop rect that stores its coordinate once it is set and otherwise reads the
 * matching side of the crop rect's image rect; it can be written to and read back from a Parcel.
 */
package ly.img.android.sdk.cropper.cropwindow.CropRect;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One edge of a {@link CropRect}, as a coordinate in stage pixels. An edge that was never set lies
 * on the same edge of the crop rect's image rect, so a crop nobody set covers the whole image.
 */
public class Edge implements Parcelable {
    public static final Creator<Edge> CREATOR = new Creator<Edge>() {
        @Override
        public Edge createFromParcel(Parcel in) {
            // The parcel holds only the position ordinal and the coordinate, so the restored edge
            // has no crop rect, and reading an unset coordinate dereferences null until cropRect
            // is assigned again.
            Edge edge = new Edge(null, CropRect.EDGE_POSITION.values()[in.readInt()]);
            edge.coordinate = in.readFloat();
            return edge;
        }

        @Override
        public Edge[] newArray(int size) {
            return new Edge[size];
        }
    };

    CropRect cropRect;
    private final CropRect.EDGE_POSITION position;
    /**
     * NaN marks an unset coordinate; any number that is set, even 0, takes precedence over the
     * image rect.
     */
    private float coordinate = Float.NaN;

    Edge(CropRect cropRect, CropRect.EDGE_POSITION position) {
        this.cropRect = cropRect;
        this.position = position;
    }

    public float getCoordinate() {
        if (!Float.isNaN(coordinate)) {
            return coordinate;
        }
        Rect imageRect = cropRect.getImageRect();
        switch (position) {
            case LEFT:
                return imageRect.left;
            case TOP:
                return imageRect.top;
            case RIGHT:
                return imageRect.right;
            // Every position other than LEFT, TOP and RIGHT reads the bottom.
            default:
                return imageRect.bottom;
        }
    }

    /**
     * Setting NaN makes the edge follow the image rect again.
     */
    public void setCoordinate(float coordinate) {
        this.coordinate = coordinate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position.ordinal());
        // An unset edge writes NaN, so it is still unset after restoring.
        dest.writeFloat(coordinate);
    }
}
