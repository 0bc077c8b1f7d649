package app.annotations3;

import app.qualifiers.ArgumentAlias;
import app.qualifiers.InheritedContract;
import app.qualifiers.Precondition;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is repeatable. Several uses on one method or constructor are collected into
 * MethodNamesContainer, which has the same targets.
 */
@InheritedContract
@Precondition(qualifier = Labels.class)
@Repeatable(MethodNames.MethodNamesContainer.class)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface MethodNames {

    // Neither value nor methods has a default, so every use must set both.
    String[] value();

    @ArgumentAlias("value")
    String[] methods();

    /**
     * Container annotation for repeatable {@link MethodNames}.
     */
    @InheritedContract
    @Documented
    @Precondition(qualifier = Labels.class)
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    @interface MethodNamesContainer {
        MethodNames[] value();
    }
}
