/*
 * Lowest qualifier in the ModuleMarker hierarchy, directly below TypeMarker. The checker applies
 * it by default to lower bounds, and it may be written explicitly only on lower or upper bounds of
 * type variables and wildcards.
 */
package app.meta;

import org.checkerframework.framework.qual.TargetLocations;
import org.checkerframework.framework.qual.DefaultFor;
import org.checkerframework.framework.qual.SubtypeOf;
import org.checkerframework.framework.qual.TypeUseLocation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@DefaultFor(TypeUseLocation.LOWER_BOUND)
@SubtypeOf(TypeMarker.class)
@TargetLocations({TypeUseLocation.EXPLICIT_LOWER_BOUND, TypeUseLocation.EXPLICIT_UPPER_BOUND})
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface TypeBounds {
}
