/*
 * Postcondition for the Labels hierarchy. After the annotated method or constructor returns
 * normally, each expression in value has Labels, with methods as its value. It can be repeated
 * through MethodTargets, but it has no InheritedAnnotation, so overriding methods do not get it.
 */
package app.annotations3;

import org.checkerframework.framework.qual.QualifierArgument;
import org.checkerframework.framework.qual.PostconditionAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@PostconditionAnnotation(qualifier = Labels.class)
@Documented
@Repeatable(MethodTarget.MethodTargets.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface MethodTarget {

    String[] value();

    @QualifierArgument("value")
    String[] methods();

    /**
     * Container annotation for repeatable {@link MethodTarget}.
     */
    @PostconditionAnnotation(qualifier = Labels.class)
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    @interface MethodTargets {
        MethodTarget[] value();
    }
}
