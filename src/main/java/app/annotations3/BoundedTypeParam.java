package app.annotations3;

import app.qualifiers.DefaultForLocations;
import app.qualifiers.Supertypes;
import app.qualifiers.TypeLocation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This sits below both Labels and Qualifier2. It is applied by default to explicitly written lower
 * and upper type bounds.
 */
@Supertypes({Labels.class, Qualifier2.class})
@DefaultForLocations({TypeLocation.EXPLICIT_LOWER_BOUND, TypeLocation.EXPLICIT_UPPER_BOUND})
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface BoundedTypeParam {
}
