@NullMarked
package org.dorlerio.analysis.java.privacy;

import org.jspecify.annotations.NullMarked;
