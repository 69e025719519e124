/*
 * Kept at runtime so StateHandler can find it by reflection. The event number must match exactly,
 * and model matches the sending model or any subclass of it.
 */
package ly.img.android.sdk.models.state.manager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The StateHandler calls the annotated method of a bound model when the given model fires the
 * event with that number; each parameter gets the handler's model of its type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnStateEvent {
    Class<? extends StateObservable> model();

    int event();
}
