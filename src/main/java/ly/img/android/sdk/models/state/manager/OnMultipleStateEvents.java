/*
 * Lets one method react to several model events. When it is present, StateHandler reads only this
 * list and ignores a plain OnStateEvent on the same method.
 */
package ly.img.android.sdk.models.state.manager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Several {@link OnStateEvent}s on one method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnMultipleStateEvents {
    OnStateEvent[] value();
}
