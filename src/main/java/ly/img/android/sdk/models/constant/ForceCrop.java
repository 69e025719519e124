/*
 * Three choices: always open the crop tool, open it only on an unmatched crop, or never open it.
 */
package ly.img.android.sdk.models.constant;

/**
 * When the crop tool opens by itself after an image is loaded.
 */
public enum ForceCrop {
    SHOW_ALWAYS,
    SHOW_WHEN_CROP_UNMATCHED,
    SHOW_NEVER,
}
