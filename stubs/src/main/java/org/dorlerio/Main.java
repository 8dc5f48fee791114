/*
 * Stand-in for the host framework: the start. It parses Java sources, runs one recipe on them as
 * the host would, prints each changed file with its markers, and prints the data tables.
 *
 * Usage: <recipe class> [option=value ...] [-cp <classpath>] <file or folder> ...
 */
package org.dorlerio;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dorlerio.java.JavaParser;
import org.dorlerio.java.tree.J;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        try {
            run(args, System.out);
        } catch (UsageException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        }
    }

    static void run(String[] args, PrintStream out) throws UsageException {
        if (args.length == 0) {
            throw new UsageException("Usage: <recipe class> [option=value ...] [-cp <classpath>] <file or folder> ...");
        }
        List<String> options = new ArrayList<>();
        List<Path> classpath = new ArrayList<>();
        List<Path> files = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if ("-cp".equals(args[i]) && i + 1 < args.length) {
                for (String entry : args[++i].split(File.pathSeparator)) {
                    classpath.add(Paths.get(entry));
                }
            } else if (args[i].contains("=") && !Files.exists(Paths.get(args[i]))) {
                options.add(args[i]);
            } else {
                files.addAll(javaFiles(Paths.get(args[i])));
            }
        }
        Recipe recipe = recipe(args[0], options);
        List<J.CompilationUnit> sources = JavaParser.parse(files, classpath);
        RecipeRun run = RecipeRun.run(recipe, sources);
        for (SourceFile changed : run.getChanged()) {
            out.println("--- " + changed.getSourcePath());
            out.print(changed.printAll());
            out.println();
        }
        for (Map.Entry<DataTable<?>, List<Object>> table : run.getDataTables()) {
            out.println("=== " + table.getKey().getName());
            out.println(DataTable.columns(table.getValue().get(0).getClass()).stream()
                    .map(field -> field.getAnnotation(Column.class).displayName())
                    .collect(Collectors.joining(", ")));
            for (Object row : table.getValue()) {
                out.println(RecipeRun.values(row).stream().map(String::valueOf).collect(Collectors.joining(", ")));
            }
        }
    }

    private static List<Path> javaFiles(Path path) throws UsageException {
        if (!Files.exists(path)) {
            throw new UsageException("No such file or folder: " + path);
        }
        try (Stream<Path> walk = Files.walk(path)) {
            return walk.filter(p -> p.toString().endsWith(".java")).sorted(Comparator.naturalOrder())
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UsageException("Cannot read " + path + ": " + e.getMessage());
        }
    }

    /**
     * Makes the recipe with its options: a constructor's parameters start as null, then each
     * option value is set on the {@link Option} field of its name.
     */
    private static Recipe recipe(String className, List<String> options) throws UsageException {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new UsageException("No such recipe class: " + className);
        }
        if (!Recipe.class.isAssignableFrom(type) || Modifier.isAbstract(type.getModifiers())) {
            throw new UsageException("Not a recipe: " + className);
        }
        Recipe recipe;
        try {
            Constructor<?> constructor = Stream.of(type.getConstructors())
                    .min(Comparator.comparingInt(Constructor::getParameterCount))
                    .orElseThrow(() -> new UsageException("No public constructor in " + className));
            Object[] arguments = new Object[constructor.getParameterCount()];
            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = defaultValue(constructor.getParameterTypes()[i]);
            }
            recipe = (Recipe) constructor.newInstance(arguments);
            for (String option : options) {
                String name = option.substring(0, option.indexOf('='));
                String value = option.substring(option.indexOf('=') + 1);
                Field field = optionField(type, name);
                if (field == null) {
                    throw new UsageException("Unknown option " + name + " for " + className);
                }
                field.setAccessible(true);
                field.set(recipe, convert(value, field.getType()));
            }
        } catch (ReflectiveOperationException e) {
            throw new UsageException("Cannot make " + className + ": " + e);
        }
        return recipe;
    }

    private static Field optionField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && field.isAnnotationPresent(Option.class)) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Object convert(String value, Class<?> type) throws UsageException {
        if (type == String.class) {
            return value;
        } else if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(value);
        } else if (type == Integer.class || type == int.class) {
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                throw new UsageException("Not a number: " + value);
            }
        }
        throw new UsageException("Options of type " + type.getSimpleName() + " are not supported");
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        } else if (type.isPrimitive()) {
            return type == char.class ? (Object) '\0' : (Object) 0;
        }
        return null;
    }

    static final class UsageException extends Exception {
        UsageException(String message) {
            super(message);
        }
    }
}
