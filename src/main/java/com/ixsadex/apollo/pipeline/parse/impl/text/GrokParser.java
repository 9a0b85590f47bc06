/*
 * Parses line-oriented text with a single Grok expression, turning each line into a pipeline
 * document of named captures. init must run first: it loads the bundled pattern files from the
 * classpath, then any user-supplied definitions, and compiles the configured expression into the
 * one Grok instance that isParseable and parse share. isParseable tries only the first peeked
 * line. parse emits one document per non-empty line and stores a line that does not match under
 * the unmatched field rather than dropping it.
 */
package com.ixsadex.apollo.pipeline.parse.impl.text;

import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.PipelineDocumentUtils;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.GrokParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;

import io.thekraken.grok.api.Grok;
import io.thekraken.grok.api.Match;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Parse using a Grok pattern
 */
@ParserDiscoveryAnnotation(type = "grok")
public class GrokParser extends AbstractTextParser<GrokParserStageConfig>{

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(GrokParser.class);

    private static final List<String> TYPES = ImmutableList.copyOf(Arrays.asList("text/plain", "text/x-log"));

    public static final String UNMATCHED_PROPERTY_NAME = "unmatched";

    /**
     * Classpath directory of bundled pattern files; its name also identifies the directory entry
     * itself during the walk in init.
     */
    private String GROK_PATTERN_DIR = "/grok-patterns";

    /**
     * Holds the loaded patterns and the compiled expression across calls, so it can only match
     * after init.
     */
    private final Grok grok = new Grok();

    @Override
    protected boolean isParseable(String peek, ParserContext context, GrokParserStageConfig parserConfig) {

        // Only the first line is tested; an empty peek gives an empty string here, because split
        // returns one empty element.
        String line = peek.split("\n")[0];

        // Attempt to match a single line from the stream
        try {
            grok.match(line);
        }
        catch (Exception e) {
            // Only a thrown exception makes the stream not parseable; the match result itself is
            // not inspected.
            context.addNotParseableCause(this.getClass(), "Could not parse stream with Grok pattern: " + parserConfig.getGrokPattern());
            return false;
        }

        return true;
    }

    @Override
    protected boolean parse(Reader reader, ParserContext context, GrokParserStageConfig parserConfig, Emitter emitter) throws IOException {

        BufferedReader bbr = new BufferedReader(reader);
        String line;

        while ((line = bbr.readLine()) != null) {

            // Blank lines produce no document at all, not even an unmatched one.
            if (line.isEmpty())
                continue;

            Match gm = grok.match(line);
            // toMap reads the map that captures() fills, so this call must come first.
            gm.captures();

            PipelineDocument doc;
            if (!gm.isNull())
                doc = PipelineDocumentUtils.fromMap(gm.toMap());
            else {
                // Add unmatched line to the document
                doc = PipelineDocumentUtils.fromMap(Collections.singletonMap(UNMATCHED_PROPERTY_NAME, line));
            }

            emitter.emitDocument(doc, context);
        }

        return true;

    }

    @Override
    public List<String> getDefaultMediaTypes() {
        return TYPES;
    }

    @Override
    public void init(GrokParserStageConfig parserConfig) {

        FileSystem fileSystem = null;
        boolean isJar = false;

        try {

            // The URI scheme shows whether the patterns sit inside a jar or on the plain file
            // system.
            URI uri = getClass().getResource(GROK_PATTERN_DIR).toURI();
            Path myPath;

            if (uri.getScheme().equals("jar")) {
                // Jar entries can be walked as paths only through a zip file system opened on the
                // jar URI; the finally block closes it.
                fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap());
                myPath = fileSystem.getPath(GROK_PATTERN_DIR);
                isJar = true;
            } else {
                myPath = Paths.get(uri);
            }

            // Depth 1 lists the directory and its direct entries without descending into
            // subdirectories.
            try (final Stream<Path> walk = Files.walk(myPath, 1)) {

            for (final Iterator<Path> it = walk.iterator(); it.hasNext();) {

                Path path = it.next();

                // The walk yields the starting directory first, and skipping paths that end with
                // its name leaves only the pattern files.
                if (!path.toString().endsWith(GROK_PATTERN_DIR)) {
                    InputStream is;

                    if (isJar) {
                        is = getClass().getResourceAsStream(path.toString());
                    } else {
                        is = new FileInputStream(path.toFile());
                    }

                    if (is != null) {
                        Reader r = new InputStreamReader(is);
                        grok.addPatternFromReader(r);
                    }
                }

            }
            }

            LOG.debug("Loaded {} predefined Grok patterns", grok.getPatterns().size());

        }
        catch (URISyntaxException | IOException e) {
            // Load failures are only logged and init continues, so an expression that uses only
            // user-defined patterns can still compile.
            LOG.error("Failed to load predefined grok patterns");
        }
        catch (io.thekraken.grok.api.exception.GrokException e) {
            LOG.error("Failed to parse predefined grok patterns");
        }
        finally {
            if (fileSystem != null) {
                try {
                    fileSystem.close();
                }
                catch (IOException e) {
                    LOG.error("Failed to clean up grok parser resources");
                }
            }
        }

        // Init user-defined Grok patterns
        if (parserConfig.getGrokDefinition() != null && !parserConfig.getGrokDefinition().isEmpty()) {

            try {
                // User definitions are added after the bundled ones and before compiling, so the
                // expression can refer to either.
                grok.addPatternFromReader(new StringReader(parserConfig.getGrokDefinition()));
            }
            catch (io.thekraken.grok.api.exception.GrokException e) {
                LOG.error("Failed to parse user-defined grok patterns");
            }
        }

        // Compile the grok pattern
        try {
            // A compile failure is logged and reported to the caller.
            grok.compile(parserConfig.getGrokPattern());
        }
        catch (io.thekraken.grok.api.exception.GrokException e) {
            LOG.error("Failed to compile grok pattern");
            // Unlike the pattern loading above, a compile failure aborts init.
            throw new IllegalStateException("Failed to compile grok pattern", e);
        }
    }
}
