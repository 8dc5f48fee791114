/*
 * Stand-in for the host framework: marks a field of a data-table row class as a column.
 */
package org.dorlerio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String displayName();

    String description();
}
