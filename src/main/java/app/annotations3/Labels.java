/*
 * Top qualifier of a Checker Framework hierarchy: it has no supertypes, and the checker applies it
 * by default to unannotated types.
 */
package app.annotations3;

import org.checkerframework.framework.qual.DefaultQualifierInHierarchy;
import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@SubtypeOf({})
@DefaultQualifierInHierarchy
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface Labels {
    // An unannotated type therefore gets Labels with an empty array.
    String[] value() default {};
}
