package org.dorlerio.analysis;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorlerio.Cursor;
import org.dorlerio.Recipe;
import org.dorlerio.RecipeRun;
import org.dorlerio.SourceFile;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.JavaParser;
import org.dorlerio.java.tree.J;

/**
 * Parses test sources and runs recipes on them the way the start does.
 */
public final class Sources {
    private Sources() {
    }

    /**
     * Parses sources given as file name, text, file name, text, ...
     */
    public static List<J.CompilationUnit> parse(String... namesAndTexts) {
        Map<Path, String> sources = new LinkedHashMap<>();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            sources.put(Paths.get(namesAndTexts[i]), namesAndTexts[i + 1]);
        }
        return JavaParser.parseSources(sources, Collections.emptyList());
    }

    public static RecipeRun run(Recipe recipe, String... namesAndTexts) {
        return RecipeRun.run(recipe, parse(namesAndTexts));
    }

    /**
     * The printed text of the changed file with this name, or null when the run left it alone.
     */
    public static String changed(RecipeRun run, String name) {
        for (SourceFile file : run.getChanged()) {
            if (file.getSourcePath().toString().equals(name)) {
                return file.printAll();
            }
        }
        return null;
    }

    /**
     * The cursor of the first method with this name in the file, as a visitor sees it; its value
     * is the J.MethodDeclaration.
     */
    public static Cursor method(J.CompilationUnit cu, String name) {
        Cursor[] found = new Cursor[1];
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, Integer p) {
                if (found[0] == null && method.getSimpleName().equals(name)) {
                    found[0] = getCursor();
                }
                return super.visitMethodDeclaration(method, p);
            }
        }.visit(cu, 0);
        if (found[0] == null) {
            throw new IllegalArgumentException("no method " + name);
        }
        return found[0];
    }
}
