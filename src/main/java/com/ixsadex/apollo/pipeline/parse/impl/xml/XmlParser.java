/*
 * Turns XML input into one map per record and emits each map as a pipeline document. isParseable
 * only checks that the peeked bytes reach a first start element. parse opens a StAX reader and
 * pulls maps from a lazy iterator that tracks the chain of open element names on a stack. When
 * that chain equals a configured root path, Jackson reads the element's whole subtree into a map
 * while a size-limiting filter trims what it passes on. The factory, mapper and logger are static
 * and shared by every instance. Unchecked XmlParsingException and stream errors are both rethrown
 * from parse as IOException.
 */
package com.ixsadex.apollo.pipeline.parse.impl.xml;

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.common.collect.AbstractIterator;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.PipelineDocumentUtils;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.JsonParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.XmlParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParserDiscoveryAnnotation(type = "xml")
public class XmlParser implements Parser<XmlParserStageConfig> {
    private static final Logger LOG = LoggerFactory.getLogger(XmlParser.class);
    /**
     * Shared by parse, parseXmlStream and isValidXmlStream; the static block turns off external
     * entity support before any reader is created from it.
     */
    private static final XMLInputFactory factory = XMLInputFactory.newInstance();
    private static final XmlMapper xmlMapper;

    static {
        //do not resolve external entities
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        JacksonXmlModule xmlModule = new JacksonXmlModule();
        // Jackson stores an element's text under the key "_txt" when the text cannot simply become
        // the element's value, for example when the element also has attributes.
        xmlModule.setXMLTextElementName("_txt");
        // readDoc reads with Object.class as the target, so every record map is built through this
        // deserializer.
        xmlModule.addDeserializer(Object.class, new FixedUntypedObjectDeserializer());
        xmlMapper = new XmlMapper(xmlModule);
    }

    @Override
    public boolean isParseable(byte[] peek, ParserContext context, XmlParserStageConfig parserConfig) {
        // The concrete class is passed so that any not-parseable cause recorded on the context is
        // attributed to this parser.
        return isValidXmlStream(this.getClass(), peek, context);
    }

    @Override
    public boolean parse(InputStream inputStream, ParserContext context, XmlParserStageConfig parserConfig, Emitter emitter) throws IOException {
        try {
            // The reader is closed in the finally block below; under StAX, closing a reader does
            // not close the underlying input stream.
            XMLStreamReader reader = factory.createXMLStreamReader(inputStream);
            try {
                // The iterator reads only as far as the next matching element on each hasNext, so
                // records are emitted while the stream is still being read.
                Iterator<Map<String, Object>> iterator = parseXmlStream(parserConfig.getRootPaths(), reader, parserConfig.getMaxSize());
                while (iterator.hasNext()) {
                    Map<String, Object> map = iterator.next();
                    // The XML stage config reuses the JSON list-handling enum; only INDEX_NUMBERED
                    // turns the flag on.
                    PipelineDocument document = PipelineDocumentUtils.fromMap(map, JsonParserStageConfig.ListHandling.INDEX_NUMBERED.equals(parserConfig.getListHandling()));
                    // The record number is advanced before emitting, so the context carries the
                    // number of the document being emitted.
                    context.incrementRecordNumber();
                    emitter.emitDocument(document, context);
                }
                return true;
            } finally {
                reader.close();
            }
        } catch (XMLStreamException | XmlParsingException e) {
            throw new IOException("Could not parse XML stream", e);
        }
    }

    @Override
    public List<String> getDefaultMediaTypes() {
        return Arrays.asList("text/xml", "application/xml");
    }

    @Override
    public List<ParserConfig.SyntaxAndPattern> getDefaultPathPatterns() {
        String globPattern = "**/*.xml";
        // A single glob that matches files ending in .xml at any directory depth.
        ParserConfig.SyntaxAndPattern syntaxAndPattern = new ParserConfig.SyntaxAndPattern(ParserConfig.SyntaxAndPattern.Syntax.GLOB, "**/*.xml");
        return Arrays.asList(syntaxAndPattern);
    }


    /**
     * Root paths are absolute chains of element local names such as "/catalog/book"; the path "/"
     * makes the whole document a single record.
     */
    private static Iterator<Map<String, Object>> parseXmlStream(final List<String> rootPaths, final XMLStreamReader reader,
                                                                int maxSize) throws XMLStreamException {
        // Exact-match lookup of built paths; duplicate root paths collapse into one entry.
        final Set<String> splitPaths = new HashSet<>(rootPaths);
        // One filter for the whole stream; it is restarted for each record and stopped between
        // records, so scanning outside records is never counted or trimmed.
        final SizeLimitingStreamFilter filter = new SizeLimitingStreamFilter(maxSize);
        final XMLStreamReader filteredReader = factory.createFilteredReader(reader, filter);
        // Local names of the elements that are open and have not been consumed by readDoc, from
        // the root down.
        final Stack<String> currentPath = new Stack<>();
        return new AbstractIterator<Map<String, Object>>() {
            // Checks that the end tag matches the innermost open element and reports line:column
            // otherwise. The call after readDoc depends on readDoc leaving the reader on the end
            // tag of the subtree it read.
            private void popCurrentPath() throws XMLStreamException {
                final String expectedEnd = currentPath.pop();
                if (!filteredReader.getLocalName().equals(expectedEnd)) {
                    throw new XMLStreamException("Expected end of " +
                            expectedEnd + ", found " + filteredReader.getLocalName() + " at " + filteredReader.getLocation().getLineNumber() + ":" + filteredReader.getLocation().getColumnNumber());
                }
            }

            @Override
            protected Map<String, java.lang.Object> computeNext() {
                try {
                    while (filteredReader.hasNext()) {
                        int eventType = filteredReader.next();
                        switch (eventType) {
                            case XMLStreamConstants.START_ELEMENT:
                                // An empty stack means this start element is the document root.
                                if (currentPath.isEmpty()) {
                                    if (splitPaths.contains("/")) {
                                        // The root's name is pushed, but the document has been
                                        // fully read by the time it could be popped, so the next
                                        // call reaches the end of the stream.
                                        filter.start("/");
                                        currentPath.push(filteredReader.getLocalName());
                                        final Map<String, java.lang.Object> doc = readDoc(filteredReader);
                                        filter.stop();
                                        return doc;
                                    } else {
                                        final String rootNodeName = filteredReader.getLocalName();
                                        // A prefix test only decides whether to keep scanning;
                                        // exact matching happens below. If no root path starts
                                        // with "/" followed by the root's name, iteration ends
                                        // without reading the rest of the input.
                                        final Optional<String> startingWithRootNodeName = splitPaths
                                                .stream()
                                                .filter(s -> s.startsWith("/" + rootNodeName)).findAny();
                                        if (!startingWithRootNodeName.isPresent()) {
                                            return endOfData();
                                        }
                                    }
                                }
                                currentPath.push(filteredReader.getLocalName());
                                // For the open elements catalog then book, the path built is
                                // "/catalog/book".
                                final String path = "/" + StringUtils.join(currentPath, "/");
                                if (splitPaths.contains(path)) {
                                    filter.start(path);
                                    // readDoc consumes the matched element and its whole subtree,
                                    // so any root path nested inside it is never matched
                                    // separately.
                                    final Map<String, java.lang.Object> res = readDoc(filteredReader);
                                    filter.stop();
                                    // The matched element's end tag was consumed by readDoc, so
                                    // its name is popped here instead of in the END_ELEMENT case.
                                    popCurrentPath();
                                    return res;
                                }
                                // A start element that does not match only extends the path, and
                                // the scan continues into its children.
                                break;

                            case XMLStreamConstants.END_ELEMENT:
                                popCurrentPath();
                                break;
                        }
                    }
                    // The stream ended without another match.
                    return endOfData();
                } catch (XMLStreamException e) {
                    // computeNext cannot throw checked exceptions, so stream errors leave it
                    // wrapped in the unchecked type.
                    throw new XmlParsingException("Could not parse XML stream", e);
                }
            }
        };
    }


    /**
     * Carries checked failures out of the iterator and out of Jackson reads; parse unwraps it into
     * an IOException.
     */
    private static class XmlParsingException extends RuntimeException {
        private static final long serialVersionUID = 4344301117989225953L;

        public XmlParsingException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, java.lang.Object> readDoc(XMLStreamReader reader) {
        try {
            // Reads from the filtered reader, so events the filter rejects never reach Jackson.
            // The cast assumes that an element is deserialized as a map.
            final Map<String, Object> res = (Map<String, Object>) xmlMapper.readValue(reader, Object.class);
            LOG.trace("Parsed doc from XML stream: {}", res);
            return res;
        } catch (IOException e) {
            throw new XmlParsingException("Could not parse XML stream", e);
        }
    }

    /**
     * Filter used to limit size of processed XML Stream.
     * Any tag that appears after cumulative
     * text size of all preceding tags is larger than maxSize is trimmed,
     * as well as any tags that appear after all currently opened XML tags are closed.
     */
    public static class SizeLimitingStreamFilter implements StreamFilter {

        /**
         * Budget in approximate characters, compared against curLength.
         */
        private final long maxSize;

        /**
         * Used only to build the document id in the size-limit warning.
         */
        private String globalPath;
        /**
         * Elements opened since start. The matched element itself is not on it, because its start
         * tag passed while the filter was stopped.
         */
        private Stack<String> currentPath = new Stack<>();
        /**
         * Running size estimate of the current record: tag names, attributes and text.
         */
        private long curLength = 0;
        /**
         * Snapshot of the open elements at the moment the limit was crossed. Their end tags are
         * still accepted, so the trimmed output stays well-formed.
         */
        private Stack<String> rewindPath = new Stack<>();
        /**
         * Starts at -1 so the first start gives 0; it counts records across the whole stream and
         * is never reset.
         */
        private int num = -1;
        /**
         * Starts true, so everything passes until the first start.
         */
        private boolean stopped = true;

        public SizeLimitingStreamFilter(long maxSize) {
            this.maxSize = maxSize;
        }

        /**
         * Resets the filter's state
         *
         * @param globalPath identifier of the document in relation to whole resource
         */
        public void start(String globalPath) {
            // Resets the stacks and the size for the new record while keeping num increasing.
            this.globalPath = globalPath;
            currentPath = new Stack<>();
            curLength = 0;
            rewindPath = new Stack<>();
            num++;
            stopped = false;
        }

        /**
         * Disables filtering until the next start
         */
        public void stop() {
            stopped = true;
        }

        @Override
        public boolean accept(XMLStreamReader reader) {
            // While stopped, events are neither counted nor trimmed.
            if (stopped) return true;
            int eventType = reader.getEventType();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                case XMLStreamConstants.END_ELEMENT:
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.ATTRIBUTE:
                case XMLStreamConstants.CDATA:
                    // The push happens before the limit check so that the pop at each end tag
                    // stays balanced, even for elements that are being dropped.
                    if (eventType == XMLStreamConstants.START_ELEMENT) {
                        String elementName = reader.getLocalName();
                        currentPath.push(elementName);
                    }

                    // Once over the limit, only end tags can pass. Example: the limit is crossed
                    // inside title, so rewindPath is [title]. The end of title matches, both
                    // stacks pop, and it is accepted. A later author start is pushed and rejected,
                    // and its end tag ([author] against []) pops and is rejected. The matched
                    // element's own end tag finds currentPath empty and is accepted.
                    if (curLength > maxSize) {
                        if (eventType == XMLStreamConstants.END_ELEMENT) {
                            if (currentPath.isEmpty()) return true;
                            if (currentPath.equals(rewindPath)) {
                                currentPath.pop();
                                rewindPath.pop();
                                return true;
                            } else currentPath.pop();
                        }
                        return false;
                    }

                    // The guard keeps the end tag of the matched element, which was never pushed,
                    // from popping an empty stack.
                    if (eventType == XMLStreamConstants.END_ELEMENT && !currentPath.isEmpty()) {
                        currentPath.pop();
                    }

                    //approximation of length of tags
                    if (eventType == XMLStreamConstants.START_ELEMENT) {
                        // Example: <title id="7"> adds 5*2+5 = 15 for the tags, plus 2+1+4 = 7 for
                        // the attribute, giving 22.
                        curLength += reader.getLocalName().length() * 2 + "<></>".length();
                        for (int i = 0; i < reader.getAttributeCount(); i++) {
                            curLength += reader.getAttributeLocalName(i).length();
                            curLength += reader.getAttributeValue(i).length();
                            curLength += 4;
                        }
                    }

                    //read length of CData or text
                    if (eventType == XMLStreamConstants.CHARACTERS || eventType == XMLStreamConstants.CDATA) {
                        curLength += reader.getTextLength();
                    }

                    // The event that crosses the limit is itself rejected.
                    if (curLength > maxSize) {
                        rewindPath.addAll(currentPath);
                        // A crossing start tag is dropped, so its name is removed from the
                        // snapshot; its end tag then falls into the rejected branch above.
                        if (eventType == XMLStreamConstants.START_ELEMENT) {
                            //don't rewind opening tag, will be trimmed on the next invocation of accept
                            rewindPath.pop();
                        }
                        // For example, "/catalog/book#2" for the third record started on this
                        // filter.
                        String docId = globalPath + "#" + num;
                        LOG.warn("XML document \"{}\" has reached maximum size limit ({}), ignoring all other data", docId, maxSize);
                        return false;
                    }
                    return true;
                default:
                    // Other events, such as comments, processing instructions and document events,
                    // pass through and are not counted.
                    return true;
            }
        }
    }

    /**
     * Skips any prolog, comments and whitespace until the first start element; anything after it
     * in the peek is not examined. Having no start element, or a stream error before one, records
     * a cause on the context and returns false.
     */
    static boolean isValidXmlStream(Class<? extends Parser> callerKlass, byte[] peek, ParserContext context) {
        try {
            XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(peek));
            for (; ; ) {
                if (!reader.hasNext()) {
                    LOG.debug("Could not find start element tag in XML stream");
                    context.addNotParseableCause(callerKlass, "Stream does not contain start element tag");
                    return false;
                }
                int eventType = reader.next();
                if (eventType == XMLStreamConstants.START_ELEMENT) break;
            }
            return true;
        } catch (XMLStreamException e) {
            context.addNotParseableCause(callerKlass, "Stream does not look like valid XML stream: " + e.getMessage());
            LOG.debug("Could not parse a peek for XML stream", e);
            return false;
        }
    }
}
