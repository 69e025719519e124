/*
 * Constant order is the run order, so reordering the constants reorders the operations.
 */
package ly.img.android.sdk.operator;

/**
 * The default priority table of an Operator: operations run in this order, the first feeding the
 * next.
 */
public enum Priority {
    LOAD,
    ORIENTATION,
    FRAME,
    STICKER,
    SHOW,
}
