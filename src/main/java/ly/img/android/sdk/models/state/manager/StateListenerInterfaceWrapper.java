/*
 * Adapts a StateListenerInterface to Android data binding: the property id becomes the event
 * number. The sender is cast to StateObservable, so the wrapper may only be added to
 * StateObservable instances.
 */
package ly.img.android.sdk.models.state.manager;

import android.databinding.Observable;

/**
 * Registers a {@link StateListenerInterface} as a data-binding property callback.
 */
class StateListenerInterfaceWrapper extends Observable.OnPropertyChangedCallback {
    private final StateListenerInterface listener;

    StateListenerInterfaceWrapper(StateListenerInterface listener) {
        this.listener = listener;
    }

    @Override
    public void onPropertyChanged(Observable sender, int propertyId) {
        listener.onStateChanged((StateObservable) sender, propertyId);
    }
}
