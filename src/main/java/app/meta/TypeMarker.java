/*
 * Middle qualifier in the ModuleMarker hierarchy: a subtype of ModuleMarker and the supertype of
 * TypeBounds, with no default locations.
 */
package app.meta;

import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@SubtypeOf(ModuleMarker.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface TypeMarker {
}
