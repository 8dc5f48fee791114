/**
 * Under JSpecify rules, unannotated type uses in this package count as non-null.
 */
@NullMarked
@NonNullFields
package org.dorlerio.analysis.java.controlflow;

import org.jspecify.annotations.NullMarked;
import org.dorlerio.internal.lang.NonNullFields;
