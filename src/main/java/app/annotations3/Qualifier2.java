/*
 * Qualifier directly below Labels that requires a single string argument and is kept at runtime;
 * BoundedTypeParam is declared beneath it.
 */
package app.annotations3;

import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@SubtypeOf(Labels.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface Qualifier2 {
    String value();
}
