/*
 * A tool that reverts FocusSettings. New MODE values belong at the end, since parcelled ordinals
 * would otherwise shift.
 */
package ly.img.android.sdk.tools;

import ly.img.android.sdk.models.state.FocusSettings;

public class FocusEditorTool extends AbstractEditorTool {
    public FocusEditorTool() {
        super(FocusSettings.class);
    }

    /**
     * The focus modes; their ordinals are parcelled.
     */
    public enum MODE {
        NO_FOCUS,
        LINEAR,
        RADIAL,
    }
}
