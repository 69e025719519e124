/*
 * Base for editor tools. Each tool names the settings class it edits and, once bound to a
 * StateHandler, can revert that model to the state it saved. Subclasses only pass their settings
 * class, or null, to the constructor.
 */
package ly.img.android.sdk.tools;

import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;

/**
 * A tool of the editor's tool stack, editing one kind of {@link Settings}.
 */
public abstract class AbstractEditorTool implements AbstractConfig.ToolConfigInterface {

    private final Class<? extends Settings> settingsClass;
    private StateHandler stateHandler;

    /**
     * @param settingsClass the settings this tool edits, or null for a tool that edits none
     */
    protected AbstractEditorTool(Class<? extends Settings> settingsClass) {
        this.settingsClass = settingsClass;
    }

    public void bindStateHandler(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    /**
     * Called when the tool leaves the tool stack; a tool with a panel of its own closes it here.
     *
     * @param revert true if the changes of the tool are reverted
     */
    public void detachPanel(boolean revert) {
    }

    /**
     * Puts the settings this tool edits back to their saved initial state.
     */
    public void revertChanges() {
        // bindStateHandler must have run before this when a settings class is set, because the
        // model is fetched through the handler. getStateModel creates the model if no one has
        // asked for it yet.
        if (settingsClass != null) {
            stateHandler.getStateModel(settingsClass).revertState();
        }
    }
}
