/*
 * Stand-in for the host framework: the Java parser. It hands parsing and type attribution on to
 * the JDK's own compiler, all files of a run in one compilation, and converts its trees.
 */
package org.dorlerio.java;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.Trees;

import org.dorlerio.java.tree.J;

public final class JavaParser {
    private JavaParser() {
    }

    /**
     * Parses the files, whose paths are kept as their source paths.
     */
    public static List<J.CompilationUnit> parse(List<Path> files, List<Path> classpath) {
        Map<Path, String> sources = new LinkedHashMap<>();
        for (Path file : files) {
            try {
                sources.put(file, Files.readString(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return parseSources(sources, classpath);
    }

    /**
     * Parses source texts, each under the source path it is given.
     */
    public static List<J.CompilationUnit> parseSources(Map<Path, String> sources, List<Path> classpath) {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        List<JavaFileObject> files = new ArrayList<>();
        Map<URI, Path> paths = new LinkedHashMap<>();
        Map<URI, String> texts = new LinkedHashMap<>();
        int index = 0;
        for (Map.Entry<Path, String> source : sources.entrySet()) {
            String fileName = source.getKey().getFileName().toString();
            JavaFileObject file = new SimpleJavaFileObject(
                    URI.create("string:///" + (index++) + "/" + fileName), JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return source.getValue();
                }
            };
            files.add(file);
            paths.put(file.toUri(), source.getKey());
            texts.put(file.toUri(), source.getValue());
        }
        List<String> options = new ArrayList<>(List.of("-proc:none", "-nowarn", "-Xlint:none",
                // Attribution goes on past names that do not resolve; they get an unknown type.
                "-XDshould-stop.ifError=FLOW", "-XDshould-stop.ifNoError=FLOW"));
        if (!classpath.isEmpty()) {
            options.add("-classpath");
            options.add(classpath.stream().map(Path::toString).collect(Collectors.joining(java.io.File.pathSeparator)));
        }
        JavacTask task = (JavacTask) compiler.getTask(null, null, diagnostic -> {
        }, options, null, files);
        try {
            Iterable<? extends CompilationUnitTree> units = task.parse();
            task.analyze();
            Trees trees = Trees.instance(task);
            TypeMapping types = new TypeMapping(task.getElements());
            List<J.CompilationUnit> result = new ArrayList<>();
            for (CompilationUnitTree unit : units) {
                URI file = unit.getSourceFile().toUri();
                result.add(new TreeConverter(unit, texts.get(file), trees, types).convert(paths.get(file), classpath));
            }
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
