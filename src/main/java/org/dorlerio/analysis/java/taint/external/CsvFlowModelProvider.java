/*
 * Builds a FlowModelProvider from two CSV sources, one of flow models and one of sink models, read
 * either from the classpath or from the file system. Each factory loads the flow source first,
 * then the sink source, and passes both lists and a descriptive name to the private constructor,
 * which exposes them as read-only views. Both kinds of source go through the same UTF-8 parsing
 * path. A reader is opened, univocity parses every row, and the header row is dropped. Each row
 * with enough columns becomes one model, and shorter rows are skipped silently.
 */
package org.dorlerio.analysis.java.taint.external;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * CSV-based implementation of FlowModelProvider.
 * Loads flow models from external CSV files.
 */
public class CsvFlowModelProvider implements FlowModelProvider {

    private final List<MethodFlowModel> flowModels;
    private final List<MethodSinkModel> sinkModels;
    private final String name;

    /**
     * Create a CsvFlowModelProvider from resources on the classpath.
     *
     * @param flowModelResource  Path to the flow model CSV resource
     * @param sinkModelResource  Path to the sink model CSV resource
     * @return CsvFlowModelProvider instance
     */
    public static CsvFlowModelProvider fromResources(String flowModelResource, String sinkModelResource) {
        // Flows are loaded before sinks, so a missing or unreadable flow resource fails with
        // IllegalStateException before the sink resource is opened.
        List<MethodFlowModel> flows = loadFlowModelsFromResource(flowModelResource);
        List<MethodSinkModel> sinks = loadSinkModelsFromResource(sinkModelResource);
        // The name records both paths: resources "/a.csv" and "/b.csv" give "Classpath: /a.csv,
        // /b.csv".
        return new CsvFlowModelProvider("Classpath: " + flowModelResource + ", " + sinkModelResource, flows, sinks);
    }

    /**
     * Create a CsvFlowModelProvider from files on the file system.
     *
     * @param flowModelFile Path to the flow model CSV file
     * @param sinkModelFile Path to the sink model CSV file
     * @return CsvFlowModelProvider instance
     */
    public static CsvFlowModelProvider fromFiles(Path flowModelFile, Path sinkModelFile) throws IOException {
        // A missing file raises IllegalArgumentException, and other I/O failures propagate as
        // IOException, whereas the resource factory wraps them in IllegalStateException.
        List<MethodFlowModel> flows = loadFlowModelsFromFile(flowModelFile);
        List<MethodSinkModel> sinks = loadSinkModelsFromFile(sinkModelFile);
        return new CsvFlowModelProvider("Files: " + flowModelFile + ", " + sinkModelFile, flows, sinks);
    }

    /**
     * The lists passed in are freshly parsed and no other code keeps them, so the read-only views
     * wrapped below never change after construction.
     */
    private CsvFlowModelProvider(String name, List<MethodFlowModel> flowModels, List<MethodSinkModel> sinkModels) {
        this.name = name;
        // Read-only views of the loaded models
        this.flowModels = Collections.unmodifiableList(flowModels);
        this.sinkModels = Collections.unmodifiableList(sinkModels);
    }

    /**
     * Returns the same unmodifiable list on every call, so mutators on it throw
     * UnsupportedOperationException.
     */
    @Override
    public Collection<MethodFlowModel> getFlowModels() {
        return flowModels;
    }

    @Override
    public Collection<MethodSinkModel> getSinkModels() {
        return sinkModels;
    }

    @Override
    public String getName() {
        return name;
    }

    private static List<MethodFlowModel> loadFlowModelsFromResource(String resourcePath) {
        // Class.getResourceAsStream resolves a path starting with "/" from the classpath root and
        // any other path relative to this class's package, and it returns null rather than
        // throwing when nothing is found.
        try (InputStream is = CsvFlowModelProvider.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new IllegalStateException("Flow model resource not found: " + resourcePath);
            }
            return parseFlowModels(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Only I/O errors from reading or closing the stream arrive here; the not-found
            // IllegalStateException above is not an IOException and passes through unchanged.
            throw new IllegalStateException("Failed to load flow models from resource: " + resourcePath, e);
        }
    }

    private static List<MethodFlowModel> loadFlowModelsFromFile(Path file) throws IOException {
        // Checked up front so that an absent file yields a message naming it, instead of the
        // NoSuchFileException that opening the reader would throw.
        if (!Files.exists(file)) {
            throw new IllegalArgumentException("Flow model file not found: " + file);
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return parseFlowModels(reader);
        }
    }

    private static List<MethodSinkModel> loadSinkModelsFromResource(String resourcePath) {
        // Uses the same lookup and error handling as the flow-model resource loader, with
        // sink-specific messages.
        try (InputStream is = CsvFlowModelProvider.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new IllegalStateException("Sink model resource not found: " + resourcePath);
            }
            return parseSinkModels(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load sink models from resource: " + resourcePath, e);
        }
    }

    private static List<MethodSinkModel> loadSinkModelsFromFile(Path file) throws IOException {
        if (!Files.exists(file)) {
            throw new IllegalArgumentException("Sink model file not found: " + file);
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return parseSinkModels(reader);
        }
    }

    private static List<MethodFlowModel> parseFlowModels(Reader reader) {
        CsvParserSettings settings = new CsvParserSettings();
        // The separator is preset to "\n", but detection is enabled below, so the parser takes the
        // separator from the input itself and "\r\n" files parse as well.
        settings.getFormat().setLineSeparator("\n");
        // Header extraction consumes the first row as column names, so parseAll returns only data
        // rows; a header-only input yields an empty list.
        settings.setHeaderExtractionEnabled(true);
        settings.setLineSeparatorDetectionEnabled(true);

        CsvParser parser = new CsvParser(settings);
        // The whole input is parsed into memory before any model is built.
        List<String[]> rows = parser.parseAll(reader);
        List<MethodFlowModel> models = new ArrayList<>();

        for (String[] row : rows) {
            // Flow rows need at least ten columns; extra columns are ignored and shorter rows are
            // dropped without error.
            if (row.length >= 10) {
                // Column 2 goes through Boolean.parseBoolean, so only "true" in any letter case
                // gives true, while "yes", "1", an empty cell or null give false.
                models.add(new MethodFlowModel(
                        row[0],
                        row[1],
                        Boolean.parseBoolean(row[2]),
                        row[3],
                        row[4],
                        row[5],
                        row[6],
                        row[7],
                        row[8],
                        row[9]
                ));
            }
        }

        return models;
    }

    private static List<MethodSinkModel> parseSinkModels(Reader reader) {
        CsvParserSettings settings = new CsvParserSettings();
        settings.getFormat().setLineSeparator("\n");
        settings.setHeaderExtractionEnabled(true);
        settings.setLineSeparatorDetectionEnabled(true);

        CsvParser parser = new CsvParser(settings);
        List<String[]> rows = parser.parseAll(reader);
        List<MethodSinkModel> models = new ArrayList<>();

        for (String[] row : rows) {
            // Sink rows need nine columns, one fewer than flow rows, and their third column is
            // read as a boolean in the same way.
            if (row.length >= 9) {
                models.add(new MethodSinkModel(
                        row[0],
                        row[1],
                        Boolean.parseBoolean(row[2]),
                        row[3],
                        row[4],
                        row[5],
                        row[6],
                        row[7],
                        row[8]
                ));
            }
        }

        // An empty or header-only source gives an empty list, not an error.
        return models;
    }
}
