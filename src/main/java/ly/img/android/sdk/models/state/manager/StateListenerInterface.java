/*
 * The single callback through which StateHandler and StateListenerInterfaceWrapper pass on model
 * events.
 */
package ly.img.android.sdk.models.state.manager;

/**
 * Told of every event a state model fires; the event number is the ordinal of the model's event.
 */
public interface StateListenerInterface {
    void onStateChanged(StateObservable stateModel, int eventNumber);
}
