/*
 * Registry and event bus for state models. getStateModel creates each model once, binds it, saves
 * a Settings model's initial state and replays earlier events to its handler methods. Every event
 * a bound model fires reaches eventListener and then dispatchEvent, which calls the registered
 * Callbacks and then every matching annotated method on every bound model, filling each method's
 * parameters with models from this handler. freezeStates and unfreezeStates bracket a render, and
 * in between getFrozenStateModel returns fixed copies.
 */
package ly.img.android.sdk.models.state.manager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds one state model of each class, created on first use, and passes their events on: to every
 * {@link Callback}, and to the methods of the bound models that are annotated with
 * {@link OnStateEvent} or {@link OnMultipleStateEvents} for that model and event number.
 */
public class StateHandler implements SettingsHolderInterface {

    /**
     * Static, so the reflective scan of a model class is shared by all handlers. It is keyed by
     * concrete class, and each entry holds the annotated methods of that class and its
     * superclasses.
     */
    private static final Map<Class<?>, List<EventMethod>> eventMethodCache = new ConcurrentHashMap<>();

    /**
     * Keyed by the class that was asked for, so each requested class has exactly one live model in
     * this handler.
     */
    private final Map<Class<?>, StateObservable> stateModels = new ConcurrentHashMap<>();
    /**
     * Holds snapshots of Settings models only; freezeStates fills it and unfreezeStates empties
     * it.
     */
    private final Map<Class<?>, StateObservable> frozenStateModels = new ConcurrentHashMap<>();
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a render thread calling getFrozenStateModel sees the flag change without taking
     * the lock.
     */
    private volatile boolean frozen = false;

    /**
     * One listener is shared by all models, so every event takes the same path into dispatchEvent.
     */
    private final StateListenerInterface eventListener = new StateListenerInterface() {
        @Override
        public void onStateChanged(StateObservable stateModel, int eventNumber) {
            dispatchEvent(stateModel, eventNumber);
        }
    };

    /**
     * @return the model of that class, created and bound on first use
     */
    @SuppressWarnings("unchecked")
    public <StateClass extends StateObservable> StateClass getStateModel(Class<StateClass> stateClass) {
        StateObservable model = stateModels.get(stateClass);
        // A lock-free read serves the common case. The second read under the lock stops two
        // threads from each creating a model of the same class.
        if (model == null) {
            synchronized (this) {
                model = stateModels.get(stateClass);
                if (model == null) {
                    try {
                        // newInstance needs an accessible no-argument constructor; failures
                        // surface as a RuntimeException naming the class.
                        model = stateClass.newInstance();
                    } catch (InstantiationException e) {
                        throw new RuntimeException("Can not create state model " + stateClass.getName(), e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Can not create state model " + stateClass.getName(), e);
                    }
                    // The model is stored before binding and replay, so a handler method that asks
                    // for this same class through invoke's parameter lookup gets this instance
                    // instead of creating a second one.
                    stateModels.put(stateClass, model);
                    model.bindToHandler(this);
                    // A Settings model saves its initial state here, right after construction and
                    // binding. revertState therefore goes back to these values unless
                    // saveInitState is called again later.
                    if (model instanceof Settings) {
                        ((Settings) model).onStateHandlerAttached(this);
                    }
                    replayFiredEvents(model);
                }
            }
        }
        return (StateClass) model;
    }

    @Override
    public <StateClass extends StateObservable> StateClass getSettingsModel(Class<StateClass> stateClass) {
        return getStateModel(stateClass);
    }

    /**
     * @return while the states are frozen, the snapshot of the model taken by
     * {@link #freezeStates()}; else the live model
     */
    @SuppressWarnings("unchecked")
    public <StateClass extends StateObservable> StateClass getFrozenStateModel(Class<StateClass> stateClass) {
        // Models that are not Settings, or that were created after freezeStates ran, have no
        // snapshot and fall back to the live model.
        StateObservable frozenModel = frozen ? frozenStateModels.get(stateClass) : null;
        return frozenModel != null ? (StateClass) frozenModel : getStateModel(stateClass);
    }

    /**
     * Takes a snapshot of every bound {@link Settings}, so that a render sees one consistent state.
     */
    public synchronized void freezeStates() {
        // Synchronized like the creation block in getStateModel, so no model is added while the
        // snapshots are being taken.
        for (Map.Entry<Class<?>, StateObservable> entry : stateModels.entrySet()) {
            if (entry.getValue() instanceof Settings) {
                frozenStateModels.put(entry.getKey(), ((Settings<?>) entry.getValue()).createFrozenCopy());
            }
        }
        // Set after the map is filled, so a reader that sees true through the volatile flag also
        // finds the snapshots.
        frozen = true;
    }

    public synchronized void unfreezeStates() {
        // The flag is cleared first, so readers fall back to live models before the snapshots
        // disappear.
        frozen = false;
        frozenStateModels.clear();
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * Listens to the events of a model that binds itself to this handler.
     */
    public void registerSettingsEventListener(StateObservable stateModel) {
        stateModel.addCallback(eventListener);
    }

    private void dispatchEvent(StateObservable sender, int eventNumber) {
        // Plain callbacks run before annotated methods. Every bound model is checked, the sender
        // included, so a model may handle its own events.
        for (Callback callback : callbacks) {
            callback.onStateChanged(sender, eventNumber);
        }
        for (StateObservable model : stateModels.values()) {
            for (EventMethod eventMethod : eventMethods(model.getClass())) {
                // isInstance lets an annotation that names a base model class match events from
                // its subclasses. The class also tells apart equal event numbers fired by
                // different models.
                if (eventMethod.event == eventNumber && eventMethod.model.isInstance(sender)) {
                    invoke(model, eventMethod.method);
                }
            }
        }
    }

    /**
     * Calls each event method of a model just bound once if a bound model fired one of its events
     * before, so that the model starts as if it had been there.
     */
    private void replayFiredEvents(StateObservable model) {
        // Records the methods already run, so a method runs at most once even when several senders
        // or several of its annotations match.
        Set<Method> invoked = new HashSet<>();
        for (EventMethod eventMethod : eventMethods(model.getClass())) {
            for (StateObservable sender : stateModels.values()) {
                // invoked.add is checked last, so only methods that are actually called get
                // recorded.
                if (eventMethod.model.isInstance(sender) && sender.eventIds.contains(eventMethod.event) && invoked.add(eventMethod.method)) {
                    invoke(model, eventMethod.method);
                }
            }
        }
    }

    private void invoke(StateObservable model, Method method) {
        Class<?>[] parameterTypes = method.getParameterTypes();
        Object[] parameters = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            // Each parameter is resolved by type through getStateModel, which may create and bind
            // that model now. A parameter type that is not a StateObservable makes asSubclass
            // throw ClassCastException.
            parameters[i] = getStateModel(parameterTypes[i].asSubclass(StateObservable.class));
        }
        try {
            method.invoke(model, parameters);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Unwraps the handler's own exception so it reaches the firing code unchanged; checked
            // causes are wrapped in RuntimeException.
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        }
    }

    private static List<EventMethod> eventMethods(Class<?> modelClass) {
        List<EventMethod> eventMethods = eventMethodCache.get(modelClass);
        if (eventMethods == null) {
            eventMethods = new ArrayList<>();
            // Walks the superclass chain so inherited handler methods count, private ones
            // included, since getDeclaredMethods lists them.
            for (Class<?> type = modelClass; type != null && type != Object.class; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    OnMultipleStateEvents multiple = method.getAnnotation(OnMultipleStateEvents.class);
                    OnStateEvent single = method.getAnnotation(OnStateEvent.class);
                    // OnMultipleStateEvents takes precedence; a single OnStateEvent on the same
                    // method is then ignored.
                    OnStateEvent[] events = multiple != null ? multiple.value() : single != null ? new OnStateEvent[]{single} : new OnStateEvent[0];
                    for (OnStateEvent event : events) {
                        // Needed to invoke private or protected handler methods.
                        method.setAccessible(true);
                        eventMethods.add(new EventMethod(event.model(), event.event(), method));
                    }
                }
            }
            // Empty lists are cached too, so a class without handlers is scanned only once.
            eventMethodCache.put(modelClass, eventMethods);
        }
        return eventMethods;
    }

    private static class EventMethod {
        final Class<? extends StateObservable> model;
        final int event;
        final Method method;

        EventMethod(Class<? extends StateObservable> model, int event, Method method) {
            this.model = model;
            this.event = event;
            this.method = method;
        }
    }

    public interface Callback {
        void onStateChanged(StateObservable stateModel, int eventNumber);
    }
}
