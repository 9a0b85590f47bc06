/*
 * Splits text content into documents, each holding one or more records separated by a configurable
 * delimiter. doShouldSplit accepts content whose size is unknown or above the configured minimum
 * and that looks like plain text, judged by the name suffix first and by Tika detection otherwise.
 * splitContainer reads characters one at a time, builds the current record, and passes each
 * finished record to maybeSend. maybeSend collects records until the configured count is reached
 * and then writes one document holding them. A final flush sends any partial group left at the end
 * of input.
 */
package com.ixsadex.apollo.pipeline.index.stages.split.splitters;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.stages.split.ContainerSplitterConfig;
import com.ixsadex.apollo.pipeline.index.stages.split.Splitter;
import com.ixsadex.apollo.pipeline.index.stages.split.SplitterCallback;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.tika.detect.CompositeDetector;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.detect.NameDetector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

@AutoBindSingleton(multiple = true, baseClass = Splitter.class)
public class TextSplitter extends Splitter {

    /**
     * Property keys read from the splitter config; the default maximum record length is 32768
     * characters.
     */
    public static final String TXT_DELIMITER = "text_delimiter";
    public static final String TXT_COUNT = "text_count";
    public static final String TXT_CHARSET = "text_charset";
    public static final String TXT_MAX_LENGTH = "text_max_length";
    public static final String TXT_SKIP_EMPTY = "text_skip_empty";
    public static final int DEFAULT_TXT_MAX_LENGTH = 1024 * 32;

    /**
     * "_log" has no dot, so names such as "server_log" qualify, as well as ".txt" and ".log"
     * files.
     */
    public static final List<String> extensions = Arrays.asList(".txt", ".log", "_log");

    private static final Detector detector;

    static {
        // Adds name patterns for ".log" and "_log" files to Tika's default detection, so such
        // files are reported as text/plain.
        Detector defaultDetector = new DefaultDetector();
        Map<Pattern, MediaType> patterns = new HashMap<>();
        patterns.put(Pattern.compile(".*\\.log"), MediaType.TEXT_PLAIN);
        patterns.put(Pattern.compile(".*_log"), MediaType.TEXT_PLAIN);
        Detector nameDetector = new NameDetector(patterns);
        detector = new CompositeDetector(defaultDetector, nameDetector);
    }

    public TextSplitter() {
        super("text");
    }

    protected boolean doShouldSplit(InputStream is, String id, String mimeType, long size, ContainerSplitterConfig config) throws IOException {
        if ((size >= 0 && size <= config.getArchiveMinSize()) || !isTxt(is, id)) {
            return false;
        }
        // TODO add support for accurately specifying Content-Type
        return true;
    }

    /**
     * The suffix check is case-sensitive and, when it matches, short-circuits detection without
     * touching the stream.
     */
    private boolean isTxt(InputStream is, String id) throws IOException {

        // First, check if the file's extension is relevant
        for (String ext : extensions)
            if (id.endsWith(ext))
                return true;

        // If not, fall back to Tika's mime-type detection
        Metadata metadata = new Metadata();
        // Giving the id as the resource name lets the name-based patterns take part alongside
        // content sniffing.
        metadata.add(Metadata.RESOURCE_NAME_KEY, id);
        MediaType type = detector.detect(is, metadata);

        // Comparing base types lets "text/plain; charset=ISO-8859-1" count as text.
        if (type != null)
            return type.getBaseType().equals(MediaType.TEXT_PLAIN);
        return false;

    }

    @Override
    public void splitContainer(String id, PipelineDocument container, InputStream is, SplitterCallback callback, ContainerSplitterConfig config) throws IOException {
        // The delimiter defaults to a newline; an empty delimiter disables splitting on content,
        // so records are cut only at maxLength.
        String delimiter = config.getStringProperty(TXT_DELIMITER, "\n");
        int delimiterStart;
        if (delimiter.length() == 0) {
            delimiterStart = -1;
        } else {
            // The first delimiter character triggers a match attempt, and the rest of the
            // delimiter is checked from delimiterSuffix.
            delimiterStart = delimiter.codePointAt(0);
        }
        char[] delimiterSuffix = null;
        if (delimiter.length() > 1) {
            delimiterSuffix = delimiter.substring(1).toCharArray();
        }
        int delimiterLength = delimiter.length();

        // The number of records gathered into each emitted document.
        int delimiterCount = (int) config.getLongProperty(TXT_COUNT, 1L);

        int maxLength = (int) config.getLongProperty(TXT_MAX_LENGTH, DEFAULT_TXT_MAX_LENGTH);

        // When true, empty records, such as those between two consecutive delimiters, are never
        // collected.
        boolean skipEmpty = config.getBooleanProperty(TXT_SKIP_EMPTY, true);

        String charset = config.getStringProperty(TXT_CHARSET, "UTF-8");

        List<StringBuilder> records = new ArrayList<>(delimiterCount);
        StringBuilder currentRecord = new StringBuilder();
        // The input is decoded with the configured charset; the BufferedReader supplies the
        // mark/reset support that the multi-character look-ahead relies on.
        Reader reader = new BufferedReader(new InputStreamReader(is, charset));
        // FIXME: make sure we are using the most correct charset

        char[] buf = null;
        // The look-ahead buffer for the rest of a multi-character delimiter, sized to the
        // delimiter minus its first character.
        if (delimiterLength > 1) {
            buf = new char[delimiterLength - 1];
        }
        // Numbers the emitted documents from 1, so the ids run "<id>#1", "<id>#2", and so on.
        AtomicInteger recordCounter = new AtomicInteger(0);

        int code;
        while ((code = reader.read()) != -1) {
            if (delimiterStart == code) {
                if (buf == null) {
                    maybeSend(recordCounter, records, currentRecord, delimiter, delimiterCount, callback, container, id, skipEmpty, false);
                    currentRecord = new StringBuilder();
                } else {
					/* If a multi-byte delimiter was used, one character was already stolen to make it easier to detect. Now read the rest
					 * and test to see if they match too.
					 */
                    reader.mark(delimiterLength);
                    // A short read near the end of input counts as a mismatch.
                    int count = reader.read(buf);
                    // On a mismatch, reset rewinds so the look-ahead characters are read again
                    // normally; with delimiter "\r\n" and input "a\rb", the record gets "\r" and
                    // then "b".
                    if (count != (delimiterLength - 1) || !Arrays.equals(delimiterSuffix, buf)) {
                        reader.reset();
                        if (currentRecord != null) {
                            currentRecord.append(Character.toChars(code));
                        }
                    } else {
                        // A full delimiter match ends the record; the delimiter itself is not
                        // stored in it.
                        maybeSend(recordCounter, records, currentRecord, delimiter, delimiterCount, callback, container, id, skipEmpty, false);
                        currentRecord = new StringBuilder();
                    }
                }
            } else if (currentRecord != null) {
				/*
				 * Append to current record
				 */
                if (currentRecord.length() < maxLength) {
                    // Below maxLength the character is kept; the length is counted in UTF-16
                    // chars.
                    currentRecord.append(Character.toChars(code));
                } else {
                    // At maxLength, with delimiter "\n" and a maximum of 5, "abcdefg\nh" sends
                    // "abcde", then drops "f" and "g" because the record is null until the next
                    // "\n"; "h" starts a fresh record.
                    maybeSend(recordCounter, records, currentRecord, delimiter, delimiterCount, callback, container, id, skipEmpty, false);
                    if (delimiterStart != -1) {
                        currentRecord = null;
                    } else {
                        // Without a delimiter, the overflowing character starts the next record,
                        // so "abcdefg" with a maximum of 5 becomes "abcde" and "fg".
                        currentRecord = new StringBuilder();
                        currentRecord.append(Character.toChars(code));
                    }
                }
            }
        }

        // Take care of potential trailing data when there's no delimiter.
        if (currentRecord != null) {
            // An empty trailing record is discarded so that the final flush does not add it.
            if (currentRecord.length() == 0)
                currentRecord = null;
        }
        // flush=true sends any records still held, even when fewer than the count; for example,
        // with a count of 3, "a\nb\nc\nd" yields "a\nb\nc" and then "d".
        maybeSend(recordCounter, records, currentRecord, delimiter, delimiterCount, callback, container, id, skipEmpty, true);
    }

    /**
     * Potentially sends the current contents of {@code currentRecord} to the content callback to be indexed.
     *
     * @param flush          Normally, the current record will not be sent to the callback until it contains {@code delimiterCount} records (where a
     *                       record is separated from the following by a delimiter). However, if {@code flush} is {@code true}, any current content
     *                       will be sent immediately. This is useful when we get to the end of the input.
     */
    private void maybeSend(AtomicInteger recordCounter, List<StringBuilder> records,
                           StringBuilder currentRecord,
                           String delimiter, int delimiterCount, SplitterCallback callback, PipelineDocument container, String id, boolean skipEmpty, boolean flush) {
        // A null record (discarded overflow) is never collected, nor is an empty one when
        // skipEmpty is on.
        if (records.size() < delimiterCount && (currentRecord != null) && !(skipEmpty && currentRecord.length() == 0)) {
            records.add(currentRecord);
        }
        // With nothing collected there is nothing to send, even on flush.
        if (records.isEmpty())
            return;
        else if (flush || (records.size() >= delimiterCount)) {
            int num = recordCounter.incrementAndGet();
            PipelineDocument doc = new PipelineDocument(container);
            doc.setId(id + "#" + num);

            String body;
            // Grouped records are rejoined with the delimiter for the content, and each record is
            // also kept as one value of the multi-valued txt_records field.
            if (delimiter.length() > 0 && delimiterCount > 1) {
                body = StringUtils.join(records, delimiter);
                for (StringBuilder sb : records) {
                    doc.addField("txt_records", sb.toString());
                }
                doc.addHints("txt_records", "type_string", "field_multi_valued");
            } else {
                // This is the single-record case, where the collected record is currentRecord
                // itself.
                body = currentRecord.toString();
            }
            byte[] content;
            try {
                // Content is always stored as UTF-8, whatever charset the input was read with.
                content = body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                content = body.getBytes();
            }
            doc.setContent(content);
            doc.addField("Content-Type", MediaType.TEXT_PLAIN.toString());
            doc.addHint("Content-Type", "type_string");

            callback.write(doc);
            // Clearing the list starts the next group empty.
            records.clear();
        }
    }
}
