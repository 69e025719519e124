/*
 * Keeps an ordered list of layers and one selected layer, and each change fires an event through
 * the base Settings class so bound listeners can react. A LayerSettings supplies the Layer that
 * draws it and the tool class that edits it. The selection is not checked against the list, so a
 * layer outside it can be selected.
 */
package ly.img.android.sdk.models.state;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ly.img.android.processor.StateEvents;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.tools.AbstractEditorTool;

/**
 * The layers drawn over the image, in drawing order, and the one selected for editing.
 */
public class LayerListSettings extends Settings<LayerListSettings.Event> {

    /**
     * A CopyOnWriteArrayList lets one thread iterate while another adds layers. It is not a
     * RevertibleField, so revertState leaves it alone and createFrozenCopy does not replace it.
     * The getter hands out this live list, and changes made through it fire no event.
     */
    private final List<LayerSettings> layerSettingsList = new CopyOnWriteArrayList<>();
    private LayerSettings selected = null;

    public LayerListSettings() {
        super(Event.class);
    }

    public List<LayerSettings> getLayerSettingsList() {
        return layerSettingsList;
    }

    public LayerListSettings addLayer(LayerSettings layerSettings) {
        // There is no duplicate check, so adding the same layer twice lists it twice. ADD_LAYER
        // fires after the add, so listeners already find the layer in the list.
        layerSettingsList.add(layerSettings);
        notifyEvent(Event.ADD_LAYER);
        return this;
    }

    public LayerSettings getSelected() {
        return selected;
    }

    /**
     * Selects a layer for editing, or none with null; the editor opens the layer's tool.
     */
    public LayerListSettings setSelected(LayerSettings layerSettings) {
        // This field is not revertible either. SELECTED_LAYER fires after the field is set, so a
        // listener reading getSelected sees the new value, null included.
        selected = layerSettings;
        notifyEvent(Event.SELECTED_LAYER);
        return this;
    }

    @StateEvents
    public enum Event {
        STATE_REVERTED,
        STATE_INVALID,
        ADD_LAYER,
        REMOVE_LAYER,
        LAYER_LIST,
        SELECTED_LAYER,
    }

    /**
     * The settings of one layer, handed in by the library's caller.
     */
    public interface LayerSettings {
        Layer getLayer();

        /**
         * @return the tool that edits this layer, or null for none
         */
        Class<? extends AbstractEditorTool> getLayerToolClass();
    }

    /**
     * Draws one layer.
     */
    public interface Layer {
        /**
         * @param canvas     drawn on in the coordinates of resultRect
         * @param resultRect the whole image at the current sampling
         * @param regionRect the part of it that is rendered now
         */
        void drawLayerScaledToCanvas(Canvas canvas, Rect resultRect, Rect regionRect);
    }
}
