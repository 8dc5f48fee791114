@NullMarked
package org.dorlerio.analysis.java.dataflow;

import org.jspecify.annotations.NullMarked;
