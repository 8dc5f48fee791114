package org.dorlerio.analysis.java.dataflow;

import lombok.Value;

import org.dorlerio.Tree;
import org.dorlerio.analysis.controlflow.DataFlowFact;
import org.dorlerio.java.tree.J;

/**
 * A definition of a variable: the name it defines, the identifier written, and the declaration,
 * assignment or increment that defines it.
 */
@Value
public class Definition implements DataFlowFact {
    String variableName;
    J.Identifier identifier;
    Tree location;

    @Override
    public Tree getSubject() {
        return identifier;
    }
}
