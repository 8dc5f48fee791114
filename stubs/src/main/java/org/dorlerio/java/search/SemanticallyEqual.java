/*
 * Stand-in for the host framework: whether two trees are the same code, whatever their
 * whitespace, comments, markers and ids.
 */
package org.dorlerio.java.search;

import java.util.List;

import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JNode;

public final class SemanticallyEqual {
    private SemanticallyEqual() {
    }

    /**
     * Same node classes, same token texts and, in order, equal children.
     */
    public static boolean areEqual(J a, J b) {
        if (a.getClass() != b.getClass()
                || !((JNode) a).getTokenTexts().equals(((JNode) b).getTokenTexts())) {
            return false;
        }
        List<J> aChildren = ((JNode) a).getChildren();
        List<J> bChildren = ((JNode) b).getChildren();
        if (aChildren.size() != bChildren.size()) {
            return false;
        }
        for (int i = 0; i < aChildren.size(); i++) {
            if (!areEqual(aChildren.get(i), bChildren.get(i))) {
                return false;
            }
        }
        return true;
    }
}
