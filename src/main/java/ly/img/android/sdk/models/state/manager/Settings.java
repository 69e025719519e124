/*
 * Gives a state model revert and snapshot support by reflecting over its fields marked
 * RevertibleField. saveInitState records their values, revertState writes them back, and
 * createFrozenCopy clones the model and gives the clone its own copies. Parcelable values marked
 * cloneRevert are copied through a Parcel; all other values are shared by reference. StateHandler
 * calls onStateHandlerAttached when it binds the model, and calls createFrozenCopy from
 * freezeStates.
 */
package ly.img.android.sdk.models.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.img.android.ui.utilities.EnumMagic;

/**
 * A state model that the editor can revert to the state saved by {@link #saveInitState()}, and of
 * which the StateHandler takes frozen snapshots.
 */
public abstract class Settings<E extends Enum> extends StateObservable<E> implements Parcelable, Cloneable {

    /**
     * Name looked up in the subclass's event enum to decide whether a revert is announced.
     */
    private static final String STATE_REVERTED = "STATE_REVERTED";
    /**
     * The id under which a revert is fired, beside {@link #STATE_INVALID_EVENT}, apart from the
     * ordinals of the event enum.
     */
    public static final int STATE_REVERTED_EVENT = Integer.MAX_VALUE - 2;

    /**
     * Null until saveInitState first runs; it maps each revertible field to its saved value.
     */
    private Map<Field, Object> initState = null;
    /**
     * True only on copies made by createFrozenCopy; live models stay false.
     */
    private boolean frozen = false;

    public Settings(Class<? extends Enum> eventEnumClass) {
        super(eventEnumClass);
    }

    protected Settings(Parcel in) {
        super(in);
    }

    @Override
    public boolean isFrozen() {
        return frozen;
    }

    /**
     * Called by the StateHandler once this model is bound to it.
     */
    protected void onStateHandlerAttached(StateHandler stateHandler) {
        // The saved state is the model's values at bind time. For models that StateHandler
        // creates, that is right after construction.
        saveInitState();
    }

    public <StateClass extends StateObservable> StateClass getSettingsModel(Class<StateClass> stateClass) {
        return findStateModel(stateClass);
    }

    /**
     * Remembers the values of the {@link RevertibleField}s, to which {@link #revertState()} goes
     * back.
     */
    public void saveInitState() {
        // Builds a fresh map on each call, so calling again makes the current values the new
        // revert target.
        Map<Field, Object> state = new HashMap<>();
        for (Field field : revertibleFields()) {
            // Copied so that a cloneRevert value changed in place later does not alter the saved
            // one.
            state.put(field, copyValue(field, readField(field, this)));
        }
        initState = state;
    }

    /**
     * Puts the values saved by {@link #saveInitState()} back and fires {@link #STATE_REVERTED_EVENT}
     * if the event enum has STATE_REVERTED.
     */
    public void revertState() {
        // Before any save there is nothing to restore, and no event fires.
        if (initState != null) {
            for (Map.Entry<Field, Object> entry : initState.entrySet()) {
                // Copied again so the saved value stays untouched for later reverts. Fields are
                // set directly, bypassing the setters, so their own events such as ROTATION do not
                // fire; only the single revert event below does.
                writeField(entry.getKey(), this, copyValue(entry.getKey(), entry.getValue()));
            }
            // Only event enums that declare STATE_REVERTED get the event.
            if (EnumMagic.convertTo(eventEnumClass, STATE_REVERTED) != null) {
                notifyPropertyChanged(STATE_REVERTED_EVENT);
            }
        }
    }

    /**
     * A copy that keeps the current values, fires no events and may not be changed.
     */
    @SuppressWarnings("unchecked")
    Settings<E> createFrozenCopy() {
        try {
            Settings<E> copy = (Settings<E>) clone();
            // Each revertible field is overwritten with a fresh copy, so cloneRevert values in the
            // snapshot are not the live model's objects.
            for (Field field : revertibleFields()) {
                writeField(field, copy, copyValue(field, readField(field, this)));
            }
            // Set only on the copy; the live model keeps accepting changes.
            copy.frozen = true;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Field> revertibleFields() {
        List<Field> fields = new ArrayList<>();
        // Walks from the concrete class up to, but not including, Settings. Fields of subclasses
        // and intermediate classes count, while those of Settings and StateObservable never do.
        for (Class<?> type = getClass(); type != Settings.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Static fields are skipped because they are shared by all instances.
                if (field.isAnnotationPresent(RevertibleField.class) && !Modifier.isStatic(field.getModifiers())) {
                    // Lets private fields such as OrientationSettings.rotation be read and
                    // written.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object copyValue(Field field, Object value) {
        // The annotation lookup never returns null here, since the fields come from
        // revertibleFields. Values that are not Parcelable, or lack cloneRevert, are returned as
        // they are and share the reference.
        if (value instanceof Parcelable && field.getAnnotation(RevertibleField.class).cloneRevert()) {
            Parcel parcel = Parcel.obtain();
            try {
                // Writing, rewinding and reading back yields a separate instance of the same
                // class, read with the value's class loader.
                parcel.writeParcelable((Parcelable) value, 0);
                parcel.setDataPosition(0);
                return parcel.readParcelable(value.getClass().getClassLoader());
            } finally {
                // Returns the parcel to its pool even if writing or reading throws.
                parcel.recycle();
            }
        }
        return value;
    }

    private static Object readField(Field field, Object owner) {
        try {
            // Access errors are not expected after setAccessible; they surface as
            // IllegalStateException.
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeField(Field field, Object owner, Object value) {
        try {
            field.set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A field that {@link #revertState()} puts back; with cloneRevert the value is saved as a copy,
     * for a value that is changed in place.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface RevertibleField {
        boolean cloneRevert() default false;
    }
}
