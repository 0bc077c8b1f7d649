/*
 * Runtime-visible class annotation holding enter and exit strings; it is inherited, so reflection
 * on a subclass finds the parent's values.
 */
package com.dalrovia.commons.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface ScreenTransition {

    String enter();

    String exit();
}
