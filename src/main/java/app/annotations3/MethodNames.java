/*
 * Precondition for the Labels hierarchy. Before a call to the annotated method or constructor,
 * every expression in value must have Labels, with methods as its value. Overriding methods
 * inherit it, and repeats are grouped in MethodNamesContainer, which carries the same precondition
 * meta-annotation.
 */
package app.annotations3;

import org.checkerframework.framework.qual.QualifierArgument;
import org.checkerframework.framework.qual.InheritedAnnotation;
import org.checkerframework.framework.qual.PreconditionAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@InheritedAnnotation
@PreconditionAnnotation(qualifier = Labels.class)
@Repeatable(MethodNames.MethodNamesContainer.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface MethodNames {

    String[] value();

    // Supplies the Labels value argument that the precondition requires.
    @QualifierArgument("value")
    String[] methods();

    /**
     * Container annotation for repeatable {@link MethodNames}.
     */
    @InheritedAnnotation
    @Documented
    @PreconditionAnnotation(qualifier = Labels.class)
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    @interface MethodNamesContainer {
        MethodNames[] value();
    }
}
