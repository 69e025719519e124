/*
 * Passes no settings class, so revertChanges does nothing for it.
 */
package ly.img.android.sdk.tools;

/**
 * The main menu, the bottom of the tool stack.
 */
public class EditorToolMenu extends AbstractEditorTool {
    public EditorToolMenu() {
        super(null);
    }
}
