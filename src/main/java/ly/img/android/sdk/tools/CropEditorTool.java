/*
 * A tool whose revertChanges restores the CropSettings model to its saved state.
 */
package ly.img.android.sdk.tools;

import ly.img.android.sdk.models.state.CropSettings;

public class CropEditorTool extends AbstractEditorTool {
    public CropEditorTool() {
        super(CropSettings.class);
    }
}
