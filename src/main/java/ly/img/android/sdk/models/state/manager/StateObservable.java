/*
 * Base for state models that report changes through the data-binding property-changed callbacks,
 * using constants of an event enum as the events. notifyEvent turns a constant into an int id (its
 * ordinal, or STATE_INVALID_EVENT for a constant named STATE_INVALID), records the id and fires it
 * to registered callbacks. Listeners go in wrapped, and each wrapper is tracked so it can be
 * swapped or removed. A weak reference to a bound settings holder lets findStateModel look up
 * sibling models, and the parcel form carries the enum class and the recorded ids.
 */
package ly.img.android.sdk.models.state.manager;

import android.databinding.BaseObservable;
import android.os.Parcel;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.img.android.ui.utilities.EnumMagic;

public abstract class StateObservable<EventEnum extends Enum> extends BaseObservable {

    public static final String STATE_INVALID = "STATE_INVALID";
    /**
     * Fixed id used in place of the ordinal for a constant named STATE_INVALID, so invalidation
     * fires one known id wherever that constant sits in its enum.
     */
    public static final int STATE_INVALID_EVENT = Integer.MAX_VALUE - 1;

    /**
     * Maps each caller's listener to the wrapper actually registered with BaseObservable, since
     * removal has to pass that same wrapper back.
     */
    private Map<StateListenerInterface, StateListenerInterfaceWrapper> listenerInterfaceMap = new ConcurrentHashMap<>();
    private WeakReference<SettingsHolderInterface> settingsHolderWeakReference;
    final EventEnum[] enumValues;

    Class<? extends Enum> eventEnumClass;
    /**
     * Every id fired through notifyEvent is added here and written out by writeToParcel.
     */
    HashSet<Integer> eventIds = new HashSet<>();
    private boolean isInvalidatable = false;

    /**
     * Returns false here; the guards in addCallback, removeCallback, notifyPropertyChanged,
     * notifyEvent and isInvalidateble depend on what a subclass returns.
     */
    public boolean isFrozen() {
        return false;
    }

    public StateObservable(Class<? extends Enum> eventEnumClass) {
        this.eventEnumClass = eventEnumClass;
        try {
            // Calls the enum's static values() by reflection; any failure is rethrown as a
            // RuntimeException carrying only the message.
            enumValues = (EventEnum[]) eventEnumClass.getMethod("values").invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
        // Invalidation is enabled only when EnumMagic.convertTo resolves the name STATE_INVALID in
        // the event enum to a non-null value.
        isInvalidatable = EnumMagic.convertTo(eventEnumClass, STATE_INVALID) != null;
    }

    protected void bindToHandler(StateHandler stateHandler) {
        // A weak reference does not keep the handler reachable; once it is collected,
        // findStateModel throws.
        settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(stateHandler);
        stateHandler.registerSettingsEventListener(this);
    }

    protected void bindToSettingsHolder(SettingsHolderInterface settingsHolderInterface) {
        settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(settingsHolderInterface);
    }

    @Override
    @Deprecated
    synchronized public void notifyChange() {
        Log.w("Settings", "Don't call this Method");
    }

    @Override
    @Deprecated
    public void notifyPropertyChanged(int fieldId) {
        if (isFrozen()) {
            throw new IllegalStateException("You, try to modify a frozen object");
        }
        super.notifyPropertyChanged(fieldId);
    }

    synchronized public void addCallback(StateListenerInterface stateListenerInterface) {
        if (isFrozen()) {
            Log.w("Settings", getClass().getName() + " Object is freezed and can not have an callback");
            return;
        }
        StateListenerInterfaceWrapper wrapper = new StateListenerInterfaceWrapper(stateListenerInterface);
        // put returns the wrapper already stored for this listener, or null, and that wrapper is
        // unregistered, so adding the same listener twice leaves one active wrapper.
        super.removeOnPropertyChangedCallback(listenerInterfaceMap.put(stateListenerInterface, wrapper));
        super.addOnPropertyChangedCallback(wrapper);
    }

    synchronized public void removeCallback(StateListenerInterface stateListenerInterface) {
        if (isFrozen()) {
            throw new RuntimeException(getClass().getName() + " is freezed and can not have an callback");
        }
        super.removeOnPropertyChangedCallback(listenerInterfaceMap.remove(stateListenerInterface));

    }

    public void invalidate() {
        if (isInvalidateble()) {
            // Goes through the overridden notifyPropertyChanged, so the frozen check there also
            // applies.
            notifyPropertyChanged(STATE_INVALID_EVENT);
        }
    }

    public boolean isInvalidateble() {
        return !isFrozen() && isInvalidatable;
    }

    @SuppressWarnings("PMD.PositionLiteralsFirstInComparisons")
    int getEventId(EventEnum enumConstant) {
        // For an enum with constants A, STATE_INVALID, B, A gives 0, B gives 2, and STATE_INVALID
        // gives STATE_INVALID_EVENT rather than 1.
        return STATE_INVALID.equals(enumConstant.name()) ? STATE_INVALID_EVENT : enumConstant.ordinal();
    }

    protected void notifyEvent(EventEnum enumConstant) {

        // A frozen model drops the event silently here, whereas notifyPropertyChanged throws.
        if (!isFrozen()) {
            int eventId = getEventId(enumConstant);
            eventIds.add(eventId);
            super.notifyPropertyChanged(eventId);
        }
    }

    protected <StateClass extends StateObservable> StateClass findStateModel(Class<StateClass> clazz) throws StateUnbindedExeption {
        // An unbound model and one whose holder has been collected both reach the exception below.
        SettingsHolderInterface settingsHolder = settingsHolderWeakReference == null ? null : settingsHolderWeakReference.get();
        if (settingsHolder == null) {
            throw new StateUnbindedExeption("This stateClass model must be bind to a StateHandler before you can call this action");
        }
        // A StateHandler answers through getStateModel; any other holder answers through
        // getSettingsModel.
        if (settingsHolder instanceof StateHandler) {
            return ((StateHandler) settingsHolder).getStateModel(clazz);
        } else {
            return settingsHolder.getSettingsModel(clazz);
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel destination, int flags) {
        destination.writeSerializable(this.eventEnumClass);
        destination.writeSerializable(this.eventIds);
    }

    protected StateObservable(Parcel in) {
        // Reads in the same order writeToParcel writes: the enum class first, then the recorded
        // event ids, which replace the empty set the main constructor made.
        this((Class<? extends Enum>) in.readSerializable());
        this.eventIds = (HashSet<Integer>) in.readSerializable();
    }

    public static class StateUnbindedExeption extends RuntimeException {
        public StateUnbindedExeption() {
        }

        public StateUnbindedExeption(String s) {
            super(s);
        }

        public StateUnbindedExeption(String message, Throwable cause) {
            super(message, cause);
        }

        public StateUnbindedExeption(Throwable cause) {
            super(cause);
        }

        @RequiresApi(api = 24)
        public StateUnbindedExeption(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }
}
