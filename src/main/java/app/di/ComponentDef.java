package app.di;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a component built from given modules and dependencies.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ComponentDef {

    /**
     * These modules are added to Component.
     *
     * @return list of ModuleDefs added to Component
     */
    Class<?>[] modules() default {};

    /**
     * Dependencies of the Component.
     *
     * @return list of Components added to Component.
     */
    Class<?>[] dependencies() default {};

    /**
     * Marker annotation for types.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface ScopeMarker {

    }

    /**
     * Marker annotation for types.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface ComponentMarker {

    }
}
