@NullMarked
package org.dorlerio.analysis.java.taint;

import org.jspecify.annotations.NullMarked;
