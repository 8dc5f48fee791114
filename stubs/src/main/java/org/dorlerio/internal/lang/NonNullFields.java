/*
 * Stand-in for the host framework: declares the fields of a package non-null unless marked.
 */
package org.dorlerio.internal.lang;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.PACKAGE)
public @interface NonNullFields {
}
