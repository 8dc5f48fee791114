/*
 * Computes a cyclomatic complexity value for each Java method or constructor that has a body,
 * records one data table row per method, and can mark the method in the tree. The visitor runs
 * only where the JavaFileChecker precondition passes. For each method declaration it runs
 * DirectCyclomaticComplexityAnalysis through ControlFlowSupport at the current cursor and sorts
 * the value into a ComplexityThreshold band. It then writes the class name, method name, argument
 * types, value and band label into complexityTable. The addMarker option decides whether a
 * SearchResult marker with the value and band is also attached to the method.
 */
package org.dorlerio.analysis.java.controlflow.search;

import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Column;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Option;
import org.dorlerio.Preconditions;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.analysis.java.JavaFileChecker;
import org.dorlerio.analysis.java.controlflow.ControlFlowSupport;
import org.dorlerio.analysis.java.controlflow.DirectCyclomaticComplexityAnalysis;
import org.dorlerio.analysis.java.controlflow.table.ComplexityTable;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.SearchResult;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindCyclomaticComplexity extends Recipe {
    
    /**
     * One row of the complexity data table; the threshold column holds the band's label text, such
     * as "Moderate", not the enum constant name.
     */
    @Value
    public static class MethodComplexity {
        @Column(displayName = "Class name",
                description = "The fully qualified class name")
        String className;
        
        @Column(displayName = "Method name",
                description = "The method name")
        String methodName;
        
        @Column(displayName = "Argument types",
                description = "The method argument types")
        String argumentTypes;
        
        @Column(displayName = "Cyclomatic complexity",
                description = "The calculated cyclomatic complexity value")
        int complexity;
        
        @Column(displayName = "Complexity threshold",
                description = "The complexity category (Simple, Moderate, Complex, Very Complex)")
        String threshold;
    }
    
    /**
     * The bands are contiguous and do not overlap: 1 to 10, 11 to 20, 21 to 50, and 51 up to
     * Integer.MAX_VALUE, all bounds inclusive.
     */
    public enum ComplexityThreshold {
        SIMPLE("Simple", 1, 10),
        MODERATE("Moderate", 11, 20),
        COMPLEX("Complex", 21, 50),
        VERY_COMPLEX("Very Complex", 51, Integer.MAX_VALUE);
        
        private final String description;
        private final int minValue;
        private final int maxValue;
        
        ComplexityThreshold(String description, int minValue, int maxValue) {
            this.description = description;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }
        
        /**
         * Checks the bands in declaration order and returns the first whose inclusive range holds
         * the value; for example, 15 fails SIMPLE because 15 > 10 and then matches MODERATE.
         */
        public static ComplexityThreshold fromComplexity(int complexity) {
            for (ComplexityThreshold threshold : values()) {
                if (complexity >= threshold.minValue && complexity <= threshold.maxValue) {
                    return threshold;
                }
            }
            // Reached only for values below 1, such as 0 or a negative number, because the last
            // band already runs up to Integer.MAX_VALUE.
            return VERY_COMPLEX;
        }
        
        /**
         * Returns the readable label, which is the text stored in the table row and shown in the
         * marker.
         */
        @Override
        public String toString() {
            return description;
        }
    }
    
    /**
     * Being transient, the table is left out of the equals and hashCode that Lombok generates for
     * this recipe.
     */
    transient ComplexityTable complexityTable = new ComplexityTable(this);

    /**
     * Both null and false mean no marker; only Boolean.TRUE adds one.
     */
    @Option(displayName = "Add marker to method",
            description = "Add a marker with the cyclomatic complexity value and threshold.",
            required = false)
    @Nullable
    private Boolean addMarker;

    String displayName = "Find cyclomatic complexity";
    
    String description = "Calculates the cyclomatic complexity of methods and produces a data table containing the class name, " +
            "method name, argument types, complexity value, and complexity threshold.";

    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new JavaFileChecker<>(), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Declarations without a body, such as abstract methods, are skipped and get
                // neither a row nor a marker.
                if (method.getBody() != null) {
                    // The cursor points at this method declaration, so the analysis covers this
                    // method; when it returns null the method gets no row and no marker.
                    Integer complexity = ControlFlowSupport.analyze(getCursor(), new DirectCyclomaticComplexityAnalysis());
                    if (complexity != null) {
                        String className = getClassName();
                        // Constructors are listed under the fixed name "<constructor>" instead of
                        // a simple name.
                        String methodName = method.isConstructor() ? "<constructor>" : method.getSimpleName();
                        String argumentTypes = getArgumentTypes(method);
                        ComplexityThreshold threshold = ComplexityThreshold.fromComplexity(complexity);
                        
                        // Insert data for this method
                        complexityTable.insertRow(ctx, new MethodComplexity(
                                className,
                                methodName,
                                argumentTypes,
                                complexity,
                                threshold.toString()
                        ));
                        
                        if (Boolean.TRUE.equals(addMarker)) {
                            // The marker wraps the result of visiting the method's children, so
                            // method declarations nested inside the body are still visited and get
                            // rows of their own.
                            return SearchResult.found(super.visitMethodDeclaration(method, ctx), 
                                "Cyclomatic complexity " + complexity + " (" + threshold + ")");
                        }
                    }
                }
                // Children are always visited, so nested method declarations are reached even when
                // no row was written here.
                return super.visitMethodDeclaration(method, ctx);
            }
            
            /**
             * Helper method to get the current class name
             * 
             * @return the current class name or "Unknown" if not found
             */
            private String getClassName() {
                // Uses the nearest enclosing class declaration, so a method of a nested class is
                // reported under that nested class's fully qualified name; if no class is found or
                // its type is unresolved, the result is "Unknown".
                J.ClassDeclaration classDecl = getCursor().firstEnclosing(J.ClassDeclaration.class);
                if (classDecl != null && classDecl.getType() != null) {
                    return classDecl.getType().getFullyQualifiedName();
                }
                return "Unknown";
            }
            
            /**
             * Helper method to extract argument types from a method declaration
             * 
             * @param method the method declaration
             * @return comma-separated list of argument types
             */
            private String getArgumentTypes(J.MethodDeclaration method) {
                // A parameter list whose entries are all filtered out below also ends up as "()",
                // because the join of an empty stream is an empty string.
                if (method.getParameters().isEmpty()) {
                    return "()";
                }
                
                return "(" + method.getParameters().stream()
                        .filter(param -> param instanceof J.VariableDeclarations)
                        .map(param -> {
                            J.VariableDeclarations varDecl = (J.VariableDeclarations) param;
                            // Each parameter's type comes from its declaration; an unresolved type
                            // gives the entry "Unknown", so the result can look like "(int,
                            // Unknown)".
                            JavaType type = varDecl.getType();
                            if (type != null) {
                                return getSimpleTypeName(type);
                            }
                            return "Unknown";
                        })
                        .collect(Collectors.joining(", ")) + ")";
            }
            
            /**
             * Helper method to extract simple type name from a JavaType
             * 
             * @param type the Java type
             * @return simplified type name
             */
            private String getSimpleTypeName(JavaType type) {
                // Recursive: an int[][] parameter is an array of int arrays, giving "int" + "[]" +
                // "[]" = "int[][]", and a parameterized type joins its base name with its type
                // arguments, separated by ", ".
                if (type instanceof JavaType.Primitive) {
                    return ((JavaType.Primitive) type).getKeyword();
                } else if (type instanceof JavaType.Class) {
                    JavaType.Class classType = (JavaType.Class) type;
                    return classType.getClassName();
                } else if (type instanceof JavaType.Array) {
                    JavaType.Array arrayType = (JavaType.Array) type;
                    return getSimpleTypeName(arrayType.getElemType()) + "[]";
                } else if (type instanceof JavaType.Parameterized) {
                    JavaType.Parameterized parameterized = (JavaType.Parameterized) type;
                    String base = getSimpleTypeName(parameterized.getType());
                    String params = parameterized.getTypeParameters().stream()
                            .map(this::getSimpleTypeName)
                            .collect(Collectors.joining(", "));
                    return base + "<" + params + ">";
                }
                // Any other kind of type falls back to its own toString text.
                return type.toString();
            }
        });
    }
}
