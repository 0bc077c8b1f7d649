package app.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a Retrofit method that reaches the app's backend.
 */
@Target({ElementType.METHOD})
public @interface ApiEndpoint {
}
