/*
 * Fits a bitmap inside a view with its aspect ratio kept and the bitmap centred, giving either a
 * float rect or one rounded to whole pixels.
 */
package ly.img.android.sdk.cropper.util;

import android.graphics.Rect;
import android.graphics.RectF;

public class ImageViewUtil {

    /**
     * @return a bitmap of w x h fitted inside a view of viewW x viewH, aspect kept and centred, in
     * whole pixels; a 1000x500 bitmap in 400x400 gives 400x200 at top 100
     */
    public static Rect getBitmapRectCenterInside(float w, float h, float viewW, float viewH) {
        Rect rect = new Rect();
        getBitmapRectFCenterInside(w, h, viewW, viewH).round(rect);
        return rect;
    }

    public static RectF getBitmapRectFCenterInside(float w, float h, float viewW, float viewH) {
        // The smaller scale makes the bitmap touch one pair of view sides and fit within the
        // other; for 1000x500 in 400x400 it is min(0.4, 0.8) = 0.4.
        float scale = Math.min(viewW / w, viewH / h);
        float width = w * scale;
        float height = h * scale;
        // The leftover space is split equally, so the 400x200 result sits 100 px from the top and
        // from the bottom.
        float left = (viewW - width) / 2f;
        float top = (viewH - height) / 2f;
        return new RectF(left, top, left + width, top + height);
    }
}
