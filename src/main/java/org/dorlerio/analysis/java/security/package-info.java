@NullMarked
package org.dorlerio.analysis.java.security;

import org.jspecify.annotations.NullMarked;
