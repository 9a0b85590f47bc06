/*
 * Turns a CSV or TSV file into one pipeline document per parsed record. doShouldSplit accepts the
 * file only when its size is unknown or above the configured minimum and its id ends with ".csv"
 * or ".tsv". splitContainer builds a CsvIterator over the stream and writes each record document
 * to the callback as it is produced, so records are parsed lazily rather than loaded up front.
 * Field names come from configured column names, then the parsed header, then a positional
 * fallback.
 */
package com.ixsadex.apollo.pipeline.index.stages.split.splitters;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.stages.split.ContainerSplitterConfig;
import com.ixsadex.apollo.pipeline.index.stages.split.Splitter;
import com.ixsadex.apollo.pipeline.index.stages.split.SplitterCallback;
import com.ixsadex.apollo.pipeline.index.stages.split.commons_csv.CSVFormat;
import com.ixsadex.apollo.pipeline.index.stages.split.commons_csv.CSVParser;
import com.ixsadex.apollo.pipeline.index.stages.split.commons_csv.CSVRecord;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.tika.parser.txt.CharsetDetector;

@AutoBindSingleton(multiple = true, baseClass = Splitter.class)
public class CsvSplitter extends Splitter {

    /**
     * Suffixes are compared case-sensitively in isCSV, so "DATA.CSV" does not match.
     */
    public static final List<String> extensions = Arrays.asList(".csv", ".tsv");
    public static final List<String> mimeTypes = Arrays.asList("text/csv", "text/tab-separated-values");

    public CsvSplitter() {
        super("csv");
    }

    /**
     * With a minimum of 1000, a 200-byte "x.csv" stays whole, while an "x.csv" of unknown
     * (negative) size is split.
     */
    protected boolean doShouldSplit(InputStream is, String id, String mimeType, long size, ContainerSplitterConfig config) throws IOException {
        // TODO add MIME type handling if 'id' ends with ambiguous extension
        if ((size >= 0 && size <= config.getArchiveMinSize()) || !isCSV(id)) {
            return false;
        }
        return true;
    }

    private boolean isCSV(String id) {
        for (String ext : extensions) {
            if (id.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void splitContainer(String id, PipelineDocument container, InputStream is, SplitterCallback callback, ContainerSplitterConfig config) throws IOException {
        Iterator<PipelineDocument> iterator = new CsvIterator(id,
                container,
                is,
                config.getCsvParseFormat(),
                config.getTsvParseFormat(),
                config.getFieldNamesMap());

        while (iterator.hasNext()) {
            callback.write(iterator.next());
        }
    }

    /**
     * The parser reads the stream on demand, so the stream must stay open until hasNext returns
     * false.
     */
    public static class CsvIterator implements Iterator<PipelineDocument> {

        protected String url;
        protected PipelineDocument container;
        protected InputStream is;
        protected CSVParser parser;
        protected Iterator<CSVRecord> iterator;
        /**
         * Column index to header name, inverted from the parser's name-to-index map.
         */
        protected Map<Integer, String> headerNames = new HashMap<>();
        /**
         * Configured names by column index; these take precedence over header names.
         */
        protected Map<Integer, String> fieldNames;
        /**
         * Numbers the documents from zero, so the first record of "a.csv" becomes "a.csv#0".
         */
        protected int docCounter = 0;

        public CsvIterator(String url, PipelineDocument container, InputStream is, CSVFormat csvFormat, CSVFormat tsvFormat, Map<Integer, String> fieldNames) throws IOException {
            this.url = url;
            this.container = container;
            this.is = is;

            // The format is chosen by a case-insensitive suffix: only ".tsv" selects the TSV
            // format, and anything else falls back to CSV.
            String n = url.toLowerCase(Locale.US);
            CSVFormat format;
            if (n.endsWith(".tsv")) {
                format = tsvFormat;
            } else {
                format = csvFormat;
            }
            this.fieldNames=fieldNames;
            // Tika's charset detection picks the decoding, with UTF-8 given as the declared
            // encoding.
            parser = new CSVParser(new CharsetDetector().getReader(is, "UTF-8"), format);
            iterator = parser.iterator();
            Map<String, Integer> headerMap = parser.getHeaderMap();
            // The header map is null when the format does not read a header row, leaving
            // headerNames empty.
            if (headerMap != null) {
                for (Map.Entry<String, Integer> e : headerMap.entrySet()) {
                    headerNames.put(e.getValue(), e.getKey());
                }
            }
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public PipelineDocument next() {
            CSVRecord r = iterator.next();

            // A null record produces a null element rather than a document.
            if (r == null) {
                return null;
            }

            PipelineDocument d = container != null ? new PipelineDocument(container) : new PipelineDocument();
            d.setId(url + "#" + docCounter);
            docCounter++;
            for (int i = 0; i < r.size(); i++) {
                String val = r.get(i);
                if (val != null) {
                    String name=null;
                    // Name precedence per column: configured name, then header name, then
                    // "field_<index>"; for example, column 2 with neither a configured name nor a
                    // header becomes "field_2".
                    if (!fieldNames.isEmpty())
                        name=fieldNames.get(i);
                    if (name==null) {
                        name = headerNames.get(i);
                    }
                    if (name == null) {
                        name = "field_" + i;
                    }
                    d.addField(name,val, "creator", "ContainerSplitter");
                    d.addHint(name, "type_string");

                }
            }
            // A comment attached to the record by the parser is kept as its own field.
            if (r.getComment() != null) {
                d.addField("_csv_comment",r.getComment(), "creator", "ContainerSplitter");
                d.addHint("_csv_comment","type_string");
            }
            // The parser's own record number is stored, independent of docCounter in the id.
            d.addField("_csv_record",String.valueOf(r.getRecordNumber()), "creator", "ContentSplitter"); // TODO ContentSplitter ?
            d.addHint("_csv_record", "type_string");
            return d;
        }

        @Override
        public void remove() {
            // Records come from a forward-only parser, so removal is not supported.
            throw new UnsupportedOperationException("remove");
        }
    }
}
