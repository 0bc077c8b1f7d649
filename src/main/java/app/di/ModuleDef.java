package app.di;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotated class is a collection of injections.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModuleDef {

    /**
     * The modules included to this ModuleDef.
     *
     * @return list of included ModuleDef(s).
     */
    Class<?>[] includes() default {};

    /**
     * The subcomponents included to this ModuleDef.
     *
     * @return list of subcomponents, included to this ModuleDef.
     */
    Class<?>[] subcomponents() default {};
}
