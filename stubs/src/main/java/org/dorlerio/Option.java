/*
 * Stand-in for the host framework: marks a recipe field as an option a user may set.
 */
package org.dorlerio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Option {
    String displayName();

    String description();

    boolean required() default true;
}
