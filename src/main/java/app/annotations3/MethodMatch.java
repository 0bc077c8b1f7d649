/*
 * Repeatable method or constructor annotation that holds two string arrays and is inherited by
 * overriding methods. It declares no pre- or postcondition meta-annotation, so the checker
 * attaches no qualifier meaning to it, and only its container is Documented.
 */
package app.annotations3;

import org.checkerframework.framework.qual.InheritedAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@InheritedAnnotation
@Repeatable(MethodMatch.MethodMatches.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface MethodMatch {

    String[] value();

    String[] methods();

    /**
     * Container annotation for repeatable {@link MethodMatch}.
     */
    @InheritedAnnotation
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    @interface MethodMatches {
        MethodMatch[] value();
    }
}
