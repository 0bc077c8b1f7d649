package app.meta;

import app.qualifiers.Supertypes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This sits directly below ModuleMarker, the root of this hierarchy, and is kept at runtime.
 */
@Documented
@Supertypes(ModuleMarker.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface TypeMarker {
}
