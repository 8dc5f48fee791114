@NullMarked
package org.dorlerio.analysis.java.datalineage;

import org.jspecify.annotations.NullMarked;
