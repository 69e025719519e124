/*
 * Decodes images sampled down in powers of two: whole resources and files, or a rectangular slice
 * of a resource. Files can optionally be turned upright from their EXIF tag. The whole-image
 * decoders read the bounds first and pick the sample size from the shorter side. The slice decoder
 * reads only the overlapping region and pads it out to the requested rect.
 */
package ly.img.android.sdk.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

import ly.img.android.sdk.operator.ChunkIntermediary;

public class BitmapFactoryUtils {

    /**
     * Decodes a resource, sampled down as far as its shorter side stays at least requestedMin.
     */
    public static Bitmap decodeResource(Resources resources, int id, int requestedMin) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels, so the sample size can be
        // chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, id, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, requestedMin);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, id, options);
    }

    /**
     * Decodes the part of a resource inside the rect, at the sampling, into a bitmap that covers
     * the whole rect: transparent where the rect lies outside the resource's image.
     *
     * @return null if the rect lies outside the resource's image or it can't be read
     */
    public static Bitmap decodeResourceSlice(Resources resources, int id, int sampling, Rect rect) {
        InputStream stream = resources.openRawResource(id);
        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(stream, false);
            try {
                // Copied because intersect changes the rect it is called on, and the caller's rect
                // is still needed below.
                Rect region = new Rect(rect);
                // Cuts region down to the image; intersect returns false when nothing overlaps.
                if (!region.intersect(0, 0, decoder.getWidth(), decoder.getHeight())) {
                    return null;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampling;
                Bitmap slice = decoder.decodeRegion(region, options);
                // Equal means the rect lay wholly inside the image, so the decoded slice already
                // has the right size.
                if (region.equals(rect)) {
                    return slice;
                }
                // Ceiling division gives a partial sample its own pixel: width 10 at sampling 4
                // gives (10 + 3) / 4 = 3.
                Bitmap bitmap = Bitmap.createBitmap(
                        (rect.width() + sampling - 1) / sampling, (rect.height() + sampling - 1) / sampling, Bitmap.Config.ARGB_8888);
                RectF regionInRect = new RectF(region);
                // The region is moved into rect coordinates and then divided by the sampling. The
                // slice lands where it lies within the rect, and the rest stays transparent.
                regionInRect.offset(-rect.left, -rect.top);
                new Canvas(bitmap).drawBitmap(slice, null, ChunkIntermediary.scaleRectFSize(regionInRect, 1f / sampling), null);
                return bitmap;
            } finally {
                // Frees the decoder's native memory on every path, including the null return.
                decoder.recycle();
            }
        } catch (IOException e) {
            // Also covers an image format that BitmapRegionDecoder can't read, which newInstance
            // reports as an IOException.
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes a file, sampled down as far as its shorter side stays at least size.
     *
     * @param rotateUpright true to turn the result as the file's EXIF orientation says
     */
    public static Bitmap decodeFile(String path, int size, boolean rotateUpright) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, size);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // EXIF is read only when asked. A zero rotation or a failed decode returns the bitmap as
        // decoded.
        int rotation = rotateUpright ? getImageRotation(path) : 0;
        if (bitmap == null || rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Makes a new, filtered bitmap; 90 and 270 degrees swap width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * @return the clockwise rotation in degrees that the file's EXIF orientation asks for
     */
    public static int getImageRotation(String path) {
        try {
            // A missing tag counts as normal. Flipped and transposed orientations fall to the
            // default and give 0, so mirroring is not undone.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file gives 0, which leaves the bitmap as decoded.
            return 0;
        }
    }

    private static int sampleSize(int width, int height, int requestedMin) {
        int sampleSize = 1;
        // Doubles while the shorter side would still reach requestedMin after the next halving.
        // For 4000×3000 with 700: 1500 ≥ 700 gives 2, 750 ≥ 700 gives 4, then 375 < 700 stops at
        // 4, leaving a 750 px short side.
        while (Math.min(width, height) / (sampleSize * 2) >= requestedMin) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
