package com.ixsadex.apollo.pipeline.index.stages.split.splitters;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.stages.split.ContainerSplitterConfig;
import com.ixsadex.apollo.pipeline.index.stages.split.Splitter;
import com.ixsadex.apollo.pipeline.index.stages.split.SplitterCallback;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.tika.mime.MediaType;

/**
 * Identical to {@link TextSplitter} except content is byte[] (avoid encoding issues).
 *
 * TODO common base class with TextSplitter
 */
@AutoBindSingleton(multiple = true, baseClass = Splitter.class)
public class BinarySplitter extends Splitter {

    public static final String BIN_DELIMITER = "bin_delimiter";
    public static final String BIN_COUNT = "bin_count";
    public static final String BIN_MAX_LENGTH = "bin_max_length";
    public static final int DEFAULT_BIN_MAX_LENGTH = 1024 * 1024 * 10;

    public BinarySplitter() {
        super("binary");
    }

    protected boolean doShouldSplit(InputStream is, String id, String mimeType, long size, ContainerSplitterConfig config) throws IOException {
        if ((size >= 0 && size <= config.getArchiveMinSize())) {
            return false;
        }
        // TODO add support for accurately specifying Content-Type
        return true;
    }


    private final static byte[] EMPTY = new byte[0];

    @Override
    public void splitContainer(String id, PipelineDocument container, InputStream is, SplitterCallback callback, ContainerSplitterConfig config) throws IOException {
        String delimiterString = config.getStringProperty(BIN_DELIMITER, "");
        byte[] delimiter = null;
        if (delimiterString.length() == 0) {
            delimiter = EMPTY;
        } else if (delimiterString.startsWith("0x") && (delimiterString.length() & 0x1) == 0) {
            try {
                delimiter = Hex.decodeHex(delimiterString.substring(2).toCharArray());
            } catch (DecoderException de) {
                delimiter = delimiterString.getBytes("UTF-8");
            }
        } else {
            delimiter = delimiterString.getBytes("UTF-8");
        }
        int delimiterStart = -1;
        if (delimiter.length > 0) {
            // unsigned, to compare with the values returned by read()
            delimiterStart = delimiter[0] & 0xFF;
        }
        byte[] delimiterSuffix = null;
        if (delimiter.length > 1) {
            delimiterSuffix = new byte[delimiter.length - 1];
            System.arraycopy(delimiter, 1, delimiterSuffix, 0, delimiter.length - 1);
        }
        int delimiterLength = delimiter.length;

        int delimiterCount = (int) config.getLongProperty(BIN_COUNT, 1L);
        int maxLength = (int) config.getLongProperty(BIN_MAX_LENGTH, DEFAULT_BIN_MAX_LENGTH);

        List<ByteArrayOutputStream> records = new ArrayList<>(delimiterCount);
        ByteArrayOutputStream currentRecord = new ByteArrayOutputStream();
        byte[] buf = null;
        if (delimiterLength > 1) {
            buf = new byte[delimiterLength - 1];
        }
        AtomicInteger recordCounter = new AtomicInteger(0);

        int code;
        if (!is.markSupported()) {
            is = new BufferedInputStream(is);
        }
        while ((code = is.read()) != -1) {
            if (delimiterStart == code) {
                if (buf == null) {
                    maybeSend(recordCounter, records, currentRecord, delimiter, delimiterCount, callback, container, id, false);
                    currentRecord = new ByteArrayOutputStream();
                } else {
					/* If a multi-byte delimiter was used, one character was already stolen to make it easier to detect. Now read the rest
					 * and test to see if they match too.
					 */
                    is.mark(delimiterLength);
                    int count = is.read(buf);
                    if (count != (delimiterLength - 1) || !Arrays.equals(delimiterSuffix, buf)) {
                        is.reset();
                        if (currentRecord != null) {
                            currentRecord.write(0xFF & code);
                        }
                    } else {
                        maybeSend(recordCounter, records, currentRecord, delimiter, delimiterCount, callback, container, id, false);
                        currentRecord = new ByteArrayOutputStream();
                    }
                }
            } else if (currentRecord != null) {
				/*
				 * Append to current record
				 */
                if (currentRecord.size() < maxLength)   // don't exceed maxLength
                {
                    currentRecord.write(0xFF & code);
                } else {
                    maybeSend(recordCounter, records, currentRecord, delimiter, delimiterCount, callback, container, id, false);
                    if (delimiterStart != -1) {
                        currentRecord = null;
                    } else {
                        currentRecord = new ByteArrayOutputStream();
                        currentRecord.write(0xFF & code);
                    }
                }
            }
        }

        // Take care of potential trailing data when there's no delimiter.
        if (currentRecord != null) {
            if (currentRecord.size() == 0)
                currentRecord = null;
        }
        maybeSend(recordCounter, records, currentRecord, delimiter, delimiterCount, callback, container, id, true);
    }

    /**
     * Potentially sends the current contents of {@code currentRecord} to the content callback to be indexed.
     *
     * @param flush          Normally, the current record will not be sent to the callback until it contains {@code delimiterCount} records (where a
     *                       record is separated from the following by a delimiter). However, if {@code flush} is {@code true}, any current content
     *                       will be sent immediately. This is useful when we get to the end of the input.
     */
    private void maybeSend(AtomicInteger recordCounter, List<ByteArrayOutputStream> records,
                           ByteArrayOutputStream currentRecord,
                           byte[] delimiter, int delimiterCount, SplitterCallback callback, PipelineDocument container, String id, boolean flush) {
        if ((records.size() < delimiterCount) && (currentRecord != null)) {
            records.add(currentRecord);
        }
        if (records.isEmpty())
            return;

        if (flush || records.size() >= delimiterCount) {
            int num = recordCounter.incrementAndGet();
            PipelineDocument doc = new PipelineDocument(container);
            doc.setId(id + "#" + num);

            ByteArrayOutputStream content = new ByteArrayOutputStream();
            for (ByteArrayOutputStream record : records) {
                byte[] data = record.toByteArray();
                try {
                    if (delimiter.length > 0) {
                        if (delimiterCount > 1) {
                            doc.addField("bin_records", data);
                        }
                        if (content.size() > 0) {
                            content.write(delimiter);
                        }
                    }
                    content.write(data);
                } catch (IOException io) {
                    // not thrown by an in-memory stream
                }
            }
            doc.addHints("bin_records", "type_binary", "field_multi_valued");
            doc.setContent(content.toByteArray());
            doc.addField("Content-Type", MediaType.OCTET_STREAM);
            doc.addHint("Content-Type", "type_string");

            callback.write(doc);
            records.clear();
        }
    }
}
