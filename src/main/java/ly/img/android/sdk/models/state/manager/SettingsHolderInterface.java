/*
 * Looks up a state model by class; StateHandler creates the model on first request.
 */
package ly.img.android.sdk.models.state.manager;

public interface SettingsHolderInterface {
    <StateClass extends StateObservable> StateClass getSettingsModel(Class<StateClass> stateClass);
}
