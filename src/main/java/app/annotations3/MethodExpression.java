package app.annotations3;

import app.qualifiers.ArgumentAlias;
import app.qualifiers.ConditionalPostcondition;
import app.qualifiers.InheritedContract;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is repeatable through MethodExpressions and kept at runtime. Both annotations carry the
 * same contract markers.
 */
@InheritedContract
@ConditionalPostcondition(qualifier = Labels.class)
@Documented
@Repeatable(MethodExpression.MethodExpressions.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface MethodExpression {

    // expression, result and methods all lack defaults, so every use must set all three.
    String[] expression();

    boolean result();

    @ArgumentAlias("value")
    String[] methods();

    /**
     * Container annotation for repeatable {@link MethodExpression}.
     */
    @InheritedContract
    @ConditionalPostcondition(qualifier = Labels.class)
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    @interface MethodExpressions {
        MethodExpression[] value();
    }
}
