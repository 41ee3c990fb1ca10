package annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class whose instances never change after construction.
 */
@Documented
@Target(ElementType.TYPE)
public @interface Immutable {
}
