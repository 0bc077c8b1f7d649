/*
 * Declares a source-only marker annotation for types, whose use RestrictTo confines to the same
 * library group prefix.
 */
package app.annotation.group;

import androidx.annotation.RestrictTo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.SOURCE)
@Target(value = ElementType.TYPE)
@RestrictTo(value = RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public @interface LibraryScope {
}
