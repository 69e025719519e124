package ly.img.android.sdk.models.state;

import android.os.Parcel;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.img.android.processor.StateEvents;
import ly.img.android.sdk.models.state.manager.OnStateEvent;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.EditorToolMenu;

/**
 * This state manages the history of the tool stack
 */
public class EditorMenuState extends StateObservable<EditorMenuState.Event> {
    /**
     * Static, so all instances share one menu tool, which always sits at index 0.
     */
    private static final EditorToolMenu menuTool = new EditorToolMenu();
    // Cached layer tool instances by their class
    private Map<Class<? extends AbstractEditorTool>, AbstractEditorTool> layerTools = new ConcurrentHashMap<>();
    // This stack manages the history of the tool stack
    private ArrayList<AbstractEditorTool> history = new ArrayList<>();
    // Handed to each tool that enters the stack, whose settings it reverts
    private StateHandler stateHandler;

    public EditorMenuState() {
        super(Event.class);
        // The stack is never empty. getCurrentTool relies on the menu staying at the bottom.
        history.add(menuTool);
        notifyEvent(Event.ENTER_TOOL);
        notifyEvent(Event.TOOL_STACK_CHANGED);
    }

    @Override
    protected void bindToHandler(StateHandler stateHandler) {
        super.bindToHandler(stateHandler);
        this.stateHandler = stateHandler;
    }

    public ArrayList<AbstractEditorTool> getToolStack() {
        // Returns the live list. openMainTool and openMainMenu replace it, so a held reference
        // goes stale.
        return history;
    }

    /**
     * This will change to a new root of the tool stack.
     *
     * @param mainTool the new main tool that should be changed
     *                 <b>IMPORTANT: </b> DO NOT USE NULL
     */
    public synchronized void openMainTool(@NonNull AbstractEditorTool mainTool) {
        mainTool.bindStateHandler(stateHandler);

        // If the requested tool is already on top, nothing changes and no events fire.
        if (!getCurrentTool().equals(mainTool)) {
            ArrayList<AbstractEditorTool> newHistory = new ArrayList<>();

            newHistory.add(menuTool);
            newHistory.add(mainTool);
            boolean toolWasRemoved = true;
            // Every tool above the menu is detached without reverting. ENTER_TOOL fires only if
            // the stack held just the menu; otherwise LEAVE_TOOL fires.
            for (int i = 1; i < history.size(); i++) {
                AbstractEditorTool otherTools = history.get(i);
                otherTools.detachPanel(false);
                toolWasRemoved = false;
            }
            history = newHistory;
            notifyEvent(Event.TOOL_STACK_CHANGED);
            notifyEvent(toolWasRemoved ? Event.ENTER_TOOL : Event.LEAVE_TOOL);
        }
    }

    public void notifySaveClicked() {
        notifyEvent(EditorMenuState.Event.SAVE_CLICKED);
    }

    public void notifyCloseClicked() {
        notifyEvent(EditorMenuState.Event.CLOSE_CLICKED);
    }

    public void notifyAcceptClicked() {
        notifyEvent(EditorMenuState.Event.ACCEPT_CLICKED);
    }

    public void notifyCancelClicked() {
        notifyEvent(EditorMenuState.Event.CANCEL_CLICKED);
    }

    /**
     * This will reset the tool stack to the menu component.
     */
    public synchronized void openMainMenu() {
        boolean toolWasRemoved = true;
        // With only the menu on the stack there is nothing to do and no events fire.
        if (history.size() > 1) {
            ArrayList<AbstractEditorTool> newHistory = new ArrayList<>();
            newHistory.add(menuTool);
            for (int i = 1; i < history.size(); i++) {
                AbstractEditorTool otherTools = history.get(i);
                otherTools.detachPanel(false);
                toolWasRemoved = false;
            }
            history = newHistory;
            notifyEvent(Event.TOOL_STACK_CHANGED);
            notifyEvent(toolWasRemoved ? Event.ENTER_TOOL : Event.LEAVE_TOOL);
        }
    }

    /**
     * Add a AbstractEditorTool invokement to the tool stack do get open the component.
     *
     * @param subtool the new subTool that is invoked
     *                <b>IMPORTANT: </b> DO NOT USE NULL
     */
    public synchronized void openSubTool(@NonNull AbstractEditorTool subtool) {
        subtool.bindStateHandler(stateHandler);
        // Only prevents pushing the same tool twice in a row. The tool may still appear deeper in
        // the stack.
        if (!subtool.equals(getCurrentTool())) {
            history.add(subtool);
            notifyEvent(Event.TOOL_STACK_CHANGED);
            notifyEvent(Event.ENTER_TOOL);
        }
    }

    /**
     * This will remove the current tool from the tool stack and go back to the previous one.
     *
     * @param revert true to revert the changes of the current tool
     */
    public synchronized void goBackwards(boolean revert) {
        // The menu at index 0 is never removed.
        if (history.size() > 1) {
            // Fired before removal, so listeners still see the leaving tool as the current one.
            notifyEvent(revert ? Event.CANCEL_AND_LEAVE : Event.ACCEPT_AND_LEAVE);
            AbstractEditorTool oldTool = getCurrentTool();
            // Removed by index, so the top entry goes even if the same tool appears deeper too.
            history.remove(history.size() - 1);

            oldTool.detachPanel(revert);
            if (revert) {
                oldTool.revertChanges();
            }
            notifyEvent(Event.TOOL_STACK_CHANGED);
            notifyEvent(revert ? Event.LEAVE_AND_REVERT_TOOL : Event.LEAVE_TOOL);
        }
    }

    public AbstractEditorTool getCurrentTool() {
        return history.get(history.size() - 1);
    }

    @OnStateEvent(model = LayerListSettings.class, event = 5)
    protected void onLayerListSettingsChanged(LayerListSettings layerListSettings) {
        LayerListSettings.LayerSettings selectedLayer = layerListSettings.getSelected();
        Class<? extends AbstractEditorTool> layerToolClass = selectedLayer == null ? null : selectedLayer.getLayerToolClass();

        if (layerToolClass != null) {
            // Keeps one tool per class, created through its no-argument constructor. Creation
            // failures are only printed.
            if (!layerTools.containsKey(layerToolClass)) {
                try {
                    layerTools.put(layerToolClass, layerToolClass.newInstance());
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            openMainTool(layerTools.get(layerToolClass));
        } else {
            openMainMenu();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Only the tool stack is written beyond the base state.
        dest.writeList(history);
    }

    @StateEvents
    public enum Event {
        ACCEPT_AND_LEAVE,
        CANCEL_AND_LEAVE,
        TOOL_STACK_CHANGED,
        ENTER_TOOL,
        LEAVE_TOOL,
        LEAVE_AND_REVERT_TOOL,


        ACCEPT_CLICKED,
        CANCEL_CLICKED,
        CLOSE_CLICKED,
        SAVE_CLICKED,
    }
}
