/*
 * Holds a crop rectangle as four Edge objects, each keeping a back-reference to its owner, plus an
 * image rect and a stage rect that give the coordinate frame. Both rects start empty and the
 * relative conversions read their sizes, so they are set through setStageAndImageRect before those
 * conversions give useful values. getRelativeCropRegion turns the edge coordinates into a region
 * relative to the image, and setRelativeCrop goes the other way, fitting the result to the image
 * before writing each edge. Parcelling writes the four edges and two rects in a fixed order that
 * the Parcel constructor reads back.
 */
package ly.img.android.sdk.cropper.cropwindow.CropRect;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.sdk.cropper.util.ImageViewUtil;
import ly.img.android.sdk.models.chunk.RelativeRect;

public class CropRect implements Parcelable {
    public static final Creator<CropRect> CREATOR = new Creator<CropRect>() {

        @Override
        public CropRect createFromParcel(Parcel in) {
            return new CropRect(in);
        }

        @Override
        public CropRect[] newArray(int size) {
            return new CropRect[size];
        }
    };
    public static final int MIN_CROP_LENGTH_PX = 40;
    public Edge top;
    public Edge left;
    public Edge right;
    public Edge bottom;
    protected Rect imageRect;
    protected Rect stageRect;

    public CropRect() {
        top = new Edge(this, EDGE_POSITION.TOP);
        left = new Edge(this, EDGE_POSITION.LEFT);
        right = new Edge(this, EDGE_POSITION.RIGHT);
        bottom = new Edge(this, EDGE_POSITION.BOTTOM);

        imageRect = new Rect();
        stageRect = new Rect();
    }

    protected CropRect(Parcel in) {
        // this() runs first so the rect fields are never null, then the parcel values replace what
        // it built; cropRect is reassigned after each read so every restored edge points at this
        // instance.
        this();
        // Reads follow the exact order writeToParcel writes: top, left, right, bottom, imageRect,
        // stageRect.
        top = in.readParcelable(Edge.class.getClassLoader());
        top.cropRect = this;
        left = in.readParcelable(Edge.class.getClassLoader());
        left.cropRect = this;
        right = in.readParcelable(Edge.class.getClassLoader());
        right.cropRect = this;
        bottom = in.readParcelable(Edge.class.getClassLoader());
        bottom.cropRect = this;
        imageRect = in.readParcelable(Rect.class.getClassLoader());
        stageRect = in.readParcelable(Rect.class.getClassLoader());
    }

    public float getWidth() {
        return right.getCoordinate() - left.getCoordinate();
    }

    public float getHeight() {
        return bottom.getCoordinate() - top.getCoordinate();
    }

    /**
     * Set the stage and image rectangles. The image rect is used to keep the crop rect inside the image bounds.
     *
     * @param shownImageRect     the stage rectangle
     * @param clipPathRect the image rectangle
     */
    public void setStageAndImageRect(Rect shownImageRect, Rect clipPathRect) {
        stageRect = shownImageRect;
        imageRect = clipPathRect;
    }

    public Rect getImageRect() {
        return imageRect;
    }

    public Rect getStageRect() {
        return stageRect;
    }

    /**
     * Passes the image size and the stage size to getRelativeRectCenterInside; the result is the
     * frame that getRelativeCropRegion translates the crop into.
     */
    public RelativeRect getRelativeImageRect() {
        Rect shownRect = getStageRect();
        return RelativeRect.getRelativeRectCenterInside(imageRect.width(), imageRect.height(), shownRect.width(), shownRect.height());
    }

    /**
     * @return the crop relative to the full image
     */
    public synchronized RelativeRect getRelativeCropRegion() {
        // Edge coordinates are first made relative to the stage rect, then re-expressed in the
        // frame from getRelativeImageRect; synchronized like setRelativeCrop so edges aren't read
        // while that method writes them.
        return new RelativeRect(getStageRect(), left.getCoordinate(), top.getCoordinate(), right.getCoordinate(), bottom.getCoordinate())
                .translateCoordinateSystem(getRelativeImageRect());
    }

    /**
     * Update the crop relative to the full image
     *
     * @param relativeRect to set
     */
    public synchronized void setRelativeCrop(RelativeRect relativeRect) {
        RectF absoluteRect = relativeRect.getRectF(getImageRect());
        // Only top and left are clamped, by moving the rect without resizing it: with imageRect
        // left 50 and a rect spanning 30 to 230, offsetTo puts it at 50 to 250.
        float top = absoluteRect.top < imageRect.top ? imageRect.top : absoluteRect.top;
        float left = absoluteRect.left < imageRect.left ? imageRect.left : absoluteRect.left;

        absoluteRect.offsetTo(left, top);

        // An oversize rect is replaced by one with the size from getBitmapRectCenterInside, kept
        // on the same center, then moved back over the image's right and bottom edges. Half-sizes
        // use integer division, so a width of 101 gives 50 on each side.
        if (absoluteRect.width() > imageRect.width() || absoluteRect.height() > imageRect.height()) {
            Rect fittedIntoAspectRatio = ImageViewUtil.getBitmapRectCenterInside(absoluteRect.width(), absoluteRect.height(), imageRect.width(), imageRect.height());
            absoluteRect = new RectF(
                    absoluteRect.centerX() - fittedIntoAspectRatio.width() / 2,
                    absoluteRect.centerY() - fittedIntoAspectRatio.height() / 2,
                    absoluteRect.centerX() + fittedIntoAspectRatio.width() / 2,
                    absoluteRect.centerY() + fittedIntoAspectRatio.height() / 2);
            // min(0, …) only ever shifts left or up: if the image right is 500 and the rect right
            // is 520 it moves by -20, but a rect right of 480 gives 0 and no move.
            absoluteRect.offset(Math.min(0, imageRect.right - absoluteRect.right), Math.min(0, imageRect.bottom - absoluteRect.bottom));
        }

        // Each edge is written in turn from the final absolute rect.
        this.top.setCoordinate(absoluteRect.top);
        this.left.setCoordinate(absoluteRect.left);
        this.right.setCoordinate(absoluteRect.right);
        this.bottom.setCoordinate(absoluteRect.bottom);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CropRect crop = (CropRect) o;

        // Equality rests on the relative crop region alone, not on the Edge objects or the rects
        // themselves.
        return this.getRelativeCropRegion().equals(crop.getRelativeCropRegion());

    }

    @Override
    public int hashCode() {
        // Combines the four edges' hash codes with the usual 31 multiplier, counting a null edge
        // as 0.
        int result = top != null ? top.hashCode() : 0;
        result = 31 * result + (left != null ? left.hashCode() : 0);
        result = 31 * result + (right != null ? right.hashCode() : 0);
        result = 31 * result + (bottom != null ? bottom.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the Parcel constructor.
        dest.writeParcelable(top, flags);
        dest.writeParcelable(left, flags);
        dest.writeParcelable(right, flags);
        dest.writeParcelable(bottom, flags);
        dest.writeParcelable(imageRect, flags);
        dest.writeParcelable(stageRect, flags);
    }

    /**
     * Passed to each Edge at construction to mark which side of the rectangle it is.
     */
    enum EDGE_POSITION {
        LEFT, TOP, RIGHT, BOTTOM;
    }
}
