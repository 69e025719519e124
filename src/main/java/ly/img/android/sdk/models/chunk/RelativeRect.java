/*
 * Holds a rect as fractions of a reference rect in BigDecimal, so regions can be moved between
 * coordinate systems without float errors building up. It is built from pixel coordinates and a
 * reference, or by centring a w x h rect inside a stage, and it is turned back into pixels against
 * any reference with getRectF or roundOut. translateCoordinateSystem, scaleInCenter and offsetTo
 * change the rect in place, so a caller that needs the old value first copies it with the copy
 * constructor.
 */
package ly.img.android.sdk.models.chunk;

import android.graphics.Rect;
import android.graphics.RectF;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * A rect whose edges are fractions of a reference rect: 0 is the reference's left or top, 1 its
 * right or bottom.
 */
public class RelativeRect {
    /**
     * DECIMAL64 keeps 16 digits and rounds half-even on every divide; without a context, a divide
     * whose quotient does not terminate, such as 1/3, would throw ArithmeticException.
     */
    public static final MathContext MATH_CONTEXT = MathContext.DECIMAL64;
    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE = BigDecimal.ONE;
    private static final BigDecimal TWO = new BigDecimal(2);

    private BigDecimal left;
    private BigDecimal top;
    private BigDecimal right;
    private BigDecimal bottom;
    /**
     * Width divided by height of the reference rect.
     */
    private final BigDecimal referenceAspect;

    /**
     * @param reference the rect the edges are given in; l, t, r and b are in its coordinates
     */
    public RelativeRect(Rect reference, float l, float t, float r, float b) {
        // new BigDecimal of an int or float is exact, so the fractions carry the float's full
        // binary value rather than its short decimal form.
        BigDecimal refLeft = new BigDecimal(reference.left);
        BigDecimal refTop = new BigDecimal(reference.top);
        BigDecimal refWidth = new BigDecimal(reference.width());
        BigDecimal refHeight = new BigDecimal(reference.height());
        // Example: a reference from 100,50 to 300,250 (200x200) and l = 150 give (150 - 100) / 200
        // = 0.25. A reference with zero width or height makes these divides throw
        // ArithmeticException.
        left = new BigDecimal(l).subtract(refLeft).divide(refWidth, MATH_CONTEXT);
        top = new BigDecimal(t).subtract(refTop).divide(refHeight, MATH_CONTEXT);
        right = new BigDecimal(r).subtract(refLeft).divide(refWidth, MATH_CONTEXT);
        bottom = new BigDecimal(b).subtract(refTop).divide(refHeight, MATH_CONTEXT);
        // The aspect is kept through copies and never changed by the in-place operations; equals
        // and hashCode ignore it.
        referenceAspect = refWidth.divide(refHeight, MATH_CONTEXT);
    }

    public RelativeRect(RelativeRect other) {
        // Sharing the BigDecimal objects gives an independent copy, as BigDecimal is immutable and
        // the mutators replace fields rather than change them.
        this(other.left, other.top, other.right, other.bottom, other.referenceAspect);
    }

    public RelativeRect(BigDecimal left, BigDecimal top, BigDecimal right, BigDecimal bottom, BigDecimal referenceAspect) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.referenceAspect = referenceAspect;
    }

    /**
     * @return where a rect of w x h, fitted inside a stage of stageW x stageH and centred, lies
     * relative to the stage
     */
    public static RelativeRect getRelativeRectCenterInside(float w, float h, float stageW, float stageH) {
        BigDecimal width = new BigDecimal(w);
        BigDecimal height = new BigDecimal(h);
        BigDecimal stageWidth = new BigDecimal(stageW);
        BigDecimal stageHeight = new BigDecimal(stageH);
        // Example: 1000x500 in a 400x400 stage gives scale min(0.4, 0.8) = 0.4, so the relative
        // width is 400/400 = 1 and the relative height is 200/400 = 0.5.
        BigDecimal scale = stageWidth.divide(width, MATH_CONTEXT).min(stageHeight.divide(height, MATH_CONTEXT));
        BigDecimal relativeWidth = width.multiply(scale).divide(stageWidth, MATH_CONTEXT);
        BigDecimal relativeHeight = height.multiply(scale).divide(stageHeight, MATH_CONTEXT);
        // Half the leftover goes on each side: left is (1 - 1)/2 = 0 and top is (1 - 0.5)/2 =
        // 0.25, giving 0, 0.25, 1, 0.75 with the stage's aspect as reference aspect.
        BigDecimal left = ONE.subtract(relativeWidth).divide(TWO, MATH_CONTEXT);
        BigDecimal top = ONE.subtract(relativeHeight).divide(TWO, MATH_CONTEXT);
        return new RelativeRect(left, top, left.add(relativeWidth), top.add(relativeHeight), stageWidth.divide(stageHeight, MATH_CONTEXT));
    }

    public BigDecimal left() {
        return left;
    }

    public BigDecimal top() {
        return top;
    }

    public BigDecimal right() {
        return right;
    }

    public BigDecimal bottom() {
        return bottom;
    }

    /**
     * Width and height are fractions of the reference's width and height, so a square on a
     * non-square reference has unequal values here.
     */
    public BigDecimal width() {
        return right.subtract(left);
    }

    public BigDecimal height() {
        return bottom.subtract(top);
    }

    /**
     * @return this rect in the pixels of a reference rect
     */
    public RectF getRectF(Rect reference) {
        BigDecimal refWidth = new BigDecimal(reference.width());
        BigDecimal refHeight = new BigDecimal(reference.height());
        // The scaling is done in BigDecimal, and only the product is narrowed to float; left 0.25
        // on a reference starting at 100 and 200 wide gives 0.25 * 200 + 100 = 150.
        return new RectF(
                left.multiply(refWidth).floatValue() + reference.left,
                top.multiply(refHeight).floatValue() + reference.top,
                right.multiply(refWidth).floatValue() + reference.left,
                bottom.multiply(refHeight).floatValue() + reference.top
        );
    }

    /**
     * @return this rect in the pixels of a reference rect, rounded out to whole pixels
     */
    public Rect roundOut(Rect reference) {
        Rect rect = new Rect();
        // Rounding out floors left and top and ceils right and bottom, so the pixel rect always
        // covers the exact one; 10.2 to 20.1 becomes 10 to 21.
        getRectF(reference).roundOut(rect);
        return rect;
    }

    /**
     * Re-expresses this rect relative to a sub-region given in the same reference as this rect.
     *
     * @return this
     */
    public RelativeRect translateCoordinateSystem(RelativeRect subRegion) {
        BigDecimal subWidth = subRegion.width();
        BigDecimal subHeight = subRegion.height();
        // Example: with a sub-region from 0.25 to 0.75 (width 0.5), a left of 0.5 becomes (0.5 -
        // 0.25)/0.5 = 0.5 and a left of 0.25 becomes 0. A sub-region of zero width or height makes
        // the divides throw, and referenceAspect is not changed.
        left = left.subtract(subRegion.left).divide(subWidth, MATH_CONTEXT);
        top = top.subtract(subRegion.top).divide(subHeight, MATH_CONTEXT);
        right = right.subtract(subRegion.left).divide(subWidth, MATH_CONTEXT);
        bottom = bottom.subtract(subRegion.top).divide(subHeight, MATH_CONTEXT);
        return this;
    }

    /**
     * Scales width and height by the factor, keeping the centre.
     */
    public void scaleInCenter(BigDecimal factor) {
        // Example: 0.2 to 0.6 scaled by 0.5 keeps the centre 0.4 and gets a half width of 0.4 *
        // 0.5 / 2 = 0.1, giving 0.3 to 0.5. A factor above 1 can push edges below 0 or above 1,
        // and nothing clamps them.
        BigDecimal centerX = left.add(right).divide(TWO, MATH_CONTEXT);
        BigDecimal centerY = top.add(bottom).divide(TWO, MATH_CONTEXT);
        BigDecimal halfWidth = width().multiply(factor).divide(TWO, MATH_CONTEXT);
        BigDecimal halfHeight = height().multiply(factor).divide(TWO, MATH_CONTEXT);
        left = centerX.subtract(halfWidth);
        top = centerY.subtract(halfHeight);
        right = centerX.add(halfWidth);
        bottom = centerY.add(halfHeight);
    }

    /**
     * Moves the rect, keeping its size, so that its left top corner is at x, y.
     */
    public void offsetTo(BigDecimal x, BigDecimal y) {
        // right and bottom are computed before left and top are overwritten, because width() and
        // height() read the old edges; in the other order the size would be measured from the new
        // left and top.
        right = x.add(width());
        bottom = y.add(height());
        left = x;
        top = y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RelativeRect that = (RelativeRect) o;
        // compareTo ignores scale, so 0.5 and 0.50 are equal here although BigDecimal.equals would
        // call them different.
        return left.compareTo(that.left) == 0 && top.compareTo(that.top) == 0
                && right.compareTo(that.right) == 0 && bottom.compareTo(that.bottom) == 0;
    }

    @Override
    public int hashCode() {
        // Hashing through doubleValue makes values that are equal by compareTo, such as 0.5 and
        // 0.50, hash alike, which keeps hashCode consistent with equals.
        long bits = Double.doubleToLongBits(left.doubleValue());
        bits = 31 * bits + Double.doubleToLongBits(top.doubleValue());
        bits = 31 * bits + Double.doubleToLongBits(right.doubleValue());
        bits = 31 * bits + Double.doubleToLongBits(bottom.doubleValue());
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "RelativeRect{" + left + ", " + top + ", " + right + ", " + bottom + '}';
    }

    /**
     * Comparisons of BigDecimals that read as a sentence.
     */
    public static class Is {
        private final BigDecimal value;

        private Is(BigDecimal value) {
            this.value = value;
        }

        public static Is value(BigDecimal value) {
            return new Is(value);
        }

        /**
         * True only when the value is strictly greater; values equal by compareTo give false
         * whatever their scale.
         */
        public boolean graterThan(BigDecimal other) {
            return value.compareTo(other) > 0;
        }
    }
}
