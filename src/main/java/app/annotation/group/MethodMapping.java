package app.annotation.group;

import androidx.annotation.NonNull;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Denote API method by human-readable string.
 */
@Retention(value = RetentionPolicy.SOURCE)
@Target(value = ElementType.METHOD)
public @interface MethodMapping {

    /**
     * The method name in human-readable format.
     *
     * @return human-readable method name
     */
    @NonNull String value();

    /**
     * Mapping from int constants to human-readable names.
     *
     * @return mapping of int constants to human-readable forms
     */
    @NonNull
    IntMapping[] intMapping() default {};


    /**
     * Mapping of a human-readable name to an int constant.
     */
    @Retention(value = RetentionPolicy.SOURCE)
    @Target(value = {})
    @interface IntMapping {

        /**
         * Human-readable string of the given value.
         *
         * @return the human readable string of given value mapping
         */
        @NonNull
        String name();

        /**
         * The int constant.
         *
         * @return corresponding value of int constant.
         */
        int value();

        /**
         * Mask for field value.
         *
         * @return the mask.
         */
        int mask() default 0;
    }
}
