/*
 * Rebuilds a transparent bitmap from a colour bitmap and a mask bitmap, turning the mask's
 * brightness into alpha.
 */
package ly.img.android.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Images with transparency stored as two JPEGs: the colours, and a grey mask that gives the alpha.
 */
public class TransparentJpeg {

    /**
     * @return the colour image with the mask's grey, scaled to the colour image's size, as alpha
     */
    public static Bitmap combineColorWithMask(Bitmap color, Bitmap mask) {
        int width = color.getWidth();
        int height = color.getHeight();
        // A mask of another size is scaled with filtering so that both pixel arrays line up index
        // by index.
        if (mask.getWidth() != width || mask.getHeight() != height) {
            mask = Bitmap.createScaledBitmap(mask, width, height, true);
        }
        int[] colorPixels = new int[width * height];
        int[] maskPixels = new int[width * height];
        color.getPixels(colorPixels, 0, width, 0, 0, width, height);
        mask.getPixels(maskPixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < colorPixels.length; i++) {
            int maskPixel = maskPixels[i];
            // White becomes opaque and black transparent; a mask pixel of (255, 255, 0) gives
            // alpha 170, and the colour image's own alpha is replaced.
            int alpha = (Color.red(maskPixel) + Color.green(maskPixel) + Color.blue(maskPixel)) / 3;
            colorPixels[i] = (colorPixels[i] & 0x00FFFFFF) | (alpha << 24);
        }
        return Bitmap.createBitmap(colorPixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
