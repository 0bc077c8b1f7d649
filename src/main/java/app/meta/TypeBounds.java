package app.meta;

import app.qualifiers.DefaultForLocations;
import app.qualifiers.DefaultLocation;
import app.qualifiers.Supertypes;
import app.qualifiers.TypeLocation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is the lowest of the three markers, below TypeMarker. It is applied by default to lower
 * bounds and to explicitly written lower and upper bounds.
 */
@Documented
@DefaultLocation(TypeLocation.LOWER_BOUND)
@Supertypes(TypeMarker.class)
@DefaultForLocations({TypeLocation.EXPLICIT_LOWER_BOUND, TypeLocation.EXPLICIT_UPPER_BOUND})
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface TypeBounds {
}
