/*
 * Conditional postcondition for the Labels hierarchy. When the annotated method or constructor
 * returns the boolean given in result, each expression in expression is treated as having Labels,
 * with methods as its value. Overriding methods inherit it, and it can be repeated through
 * MethodExpressions.
 */
package app.annotations3;

import org.checkerframework.framework.qual.QualifierArgument;
import org.checkerframework.framework.qual.ConditionalPostconditionAnnotation;
import org.checkerframework.framework.qual.InheritedAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@InheritedAnnotation
@ConditionalPostconditionAnnotation(qualifier = Labels.class)
@Documented
@Repeatable(MethodExpression.MethodExpressions.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface MethodExpression {

    String[] expression();

    boolean result();

    // Mapped onto the Labels value element, so these strings become the qualifier's argument.
    @QualifierArgument("value")
    String[] methods();

    /**
     * Container annotation for repeatable {@link MethodExpression}.
     */
    @InheritedAnnotation
    @ConditionalPostconditionAnnotation(qualifier = Labels.class)
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    @interface MethodExpressions {
        MethodExpression[] value();
    }
}
