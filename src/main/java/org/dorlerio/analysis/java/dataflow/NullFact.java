package org.dorlerio.analysis.java.dataflow;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Tree;
import org.dorlerio.analysis.controlflow.DataFlowFact;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;

/**
 * What is known about whether a variable is null, and where that became known. A fact without a
 * variable stands for "nothing known"; it is named {@value #NO_VARIABLE}.
 */
@Value
public class NullFact implements DataFlowFact {
    public static final String NO_VARIABLE = "__dummy__";

    public enum NullStatus {
        DEFINITELY_NULL,
        DEFINITELY_NON_NULL,
        UNKNOWN
    }

    JavaType.@Nullable Variable variable;
    NullStatus status;
    @Nullable J location;
    J.@Nullable Identifier identifier;

    public String getVariableName() {
        return variable == null ? NO_VARIABLE : variable.getName();
    }

    @Override
    public @Nullable Tree getSubject() {
        return identifier;
    }
}
