/*
 * Stand-in for the host framework: adds an import to a file that uses the type by its simple
 * name, when the type is not imported yet, nor in java.lang or the file's own package.
 */
package org.dorlerio.java;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JNode;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Space;

final class AddImport<P> extends JavaIsoVisitor<P> {
    private final String fullyQualifiedName;

    AddImport(String fullyQualifiedName) {
        this.fullyQualifiedName = fullyQualifiedName;
    }

    @Override
    public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, P p) {
        JavaType.FullyQualified used = usedBySimpleName(cu);
        if (used == null || "java.lang".equals(used.getPackageName())
                || used.getPackageName().equals(cu.getPackageName())) {
            return cu;
        }
        String onDemand = fullyQualifiedName.substring(0, fullyQualifiedName.lastIndexOf('.') + 1) + "*";
        for (J.Import anImport : cu.getImports()) {
            if (anImport.getTypeName().equals(fullyQualifiedName) || anImport.getTypeName().equals(onDemand)) {
                return cu;
            }
        }
        List<Object> layout = new ArrayList<>();
        layout.add(new JNode.Tok(Space.EMPTY, "import"));
        String[] names = fullyQualifiedName.split("\\.");
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                layout.add(new JNode.Tok(Space.EMPTY, "."));
            }
            layout.add(new JNode.Tok(i == 0 ? Space.format(" ") : Space.EMPTY, names[i]));
        }
        layout.add(new JNode.Tok(Space.EMPTY, ";"));
        // After the last import; else after the package, a blank line between; else at the top.
        Space prefix = Space.format(!cu.getImports().isEmpty() ? "\n" : cu.getPackageName().isEmpty() ? "" : "\n\n");
        List<J.Import> imports = new ArrayList<>(cu.getImports());
        imports.add(new J.Import(new JNode.Parts(prefix, layout, new Object[0], null), fullyQualifiedName, false));
        J.CompilationUnit added = cu.withImports(imports);
        if (cu.getClasses().isEmpty()) {
            return added;
        }
        // A blank line between the imports and the first class.
        J first = cu.getClasses().get(0);
        Space space = first.getPrefix();
        if (space.getWhitespace().chars().filter(c -> c == '\n').count() >= 2) {
            return added;
        }
        Space blankLine = Space.format("\n\n" + space.toString().substring(space.getWhitespace().length()));
        return (J.CompilationUnit) added.mapChildren(child -> child == first ? child.withPrefix(blankLine) : child,
                s -> {
                });
    }

    /**
     * The type of a name in the file that is the simple name of the type to import and refers to
     * it. The name of a qualified name does not count.
     */
    private JavaType.@Nullable FullyQualified usedBySimpleName(J j) {
        if (j instanceof J.Identifier) {
            JavaType type = ((J.Identifier) j).getType();
            if (type instanceof JavaType.Parameterized) {
                type = ((JavaType.Parameterized) type).getType();
            }
            String simpleName = fullyQualifiedName.substring(fullyQualifiedName.lastIndexOf('.') + 1);
            return ((J.Identifier) j).getSimpleName().equals(simpleName) && type instanceof JavaType.FullyQualified
                    && ((JavaType.FullyQualified) type).getFullyQualifiedName().equals(fullyQualifiedName)
                    ? (JavaType.FullyQualified) type : null;
        }
        for (J child : ((JNode) j).getChildren()) {
            if (!(j instanceof J.FieldAccess && child == ((J.FieldAccess) j).getName())) {
                JavaType.FullyQualified used = usedBySimpleName(child);
                if (used != null) {
                    return used;
                }
            }
        }
        return null;
    }
}
