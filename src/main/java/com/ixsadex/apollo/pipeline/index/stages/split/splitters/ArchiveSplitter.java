/*
 * Splits an archive into one pipeline document per file entry. doShouldSplit accepts a container
 * only when its size is unknown (negative) or above the configured archive minimum, and its id
 * ends with a known archive extension. splitContainer then lets Commons Compress detect the format
 * from the stream's leading bytes and walks the entries in order, skipping directories. Each
 * entry's bytes go to the callback as a child document with id "<id>#<entry name>" and a
 * "container" field that points back to the archive.
 */
package com.ixsadex.apollo.pipeline.index.stages.split.splitters;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.stages.split.ContainerSplitterConfig;
import com.ixsadex.apollo.pipeline.index.stages.split.Splitter;
import com.ixsadex.apollo.pipeline.index.stages.split.SplitterCallback;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.poi.util.IOUtils;

@AutoBindSingleton(multiple = true, baseClass = Splitter.class)
public class ArchiveSplitter extends Splitter {
    // TODO check mime type as well to detect these formats...but may be unnecessary
    private static final List<String> extensions;

    static {
        // Matched as suffixes of the lower-cased id, so "Backup.ZIP" and "lib.jar" both qualify.
        String[] ARCHIVE_EXTENSIONS = {".zip", ".tar", ".ar", ".arj", ".jar", ".war", ".ear", ".cpio", ".7z", ".dump"};
        extensions = Arrays.asList(ARCHIVE_EXTENSIONS);
    }

    public ArchiveSplitter() {
        super("archive");
    }

    /**
     * A negative size means unknown and never blocks the split; with a minimum of 1000, a 500-byte
     * "a.zip" is left whole, while "a.zip" of unknown size is split.
     */
    protected boolean doShouldSplit(InputStream is, String id, String mimeType, long size, ContainerSplitterConfig config) throws IOException {
        // looks at the extension only for now
        if ((size >= 0 && size <= config.getArchiveMinSize()) || !isArchive(id)) {
            return false;
        }
        return true;
    }

    private boolean isArchive(String id) {
        // Lower-casing with a fixed locale keeps the suffix test independent of the platform's
        // default locale.
        id=id.toLowerCase(Locale.US);
        for (String ext : extensions) {
            if (id.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void splitContainer(String id, PipelineDocument container, InputStream is, SplitterCallback callback, ContainerSplitterConfig config) throws IOException {
        ArchiveInputStream in = null;
        // Any failure to recognise the stream, not only I/O errors, surfaces as an IOException
        // that names the container id.
        try
        {
            in = new ArchiveStreamFactory().createArchiveInputStream(is);
        } catch (Exception e)
        {
            throw new IOException("Unrecognized archive format in "+id,e);
        }
        ArchiveEntry entry=null;
        try
        {
        // getNextEntry advances the stream to the next entry's data, so reads below return only
        // that entry's bytes.
        while ((entry = in.getNextEntry()) != null)
        {
            if (entry.isDirectory())
                continue;
            // The replacement is a single non-overlapping pass, so "a//b" becomes "a/b" but
            // "a///b" becomes "a//b".
            String name = entry.getName();
            // TODO revisit path normalize
            name = name.replaceAll("//","/");
            // Commons Compress reports -1 when the archive header does not record the size, and
            // that -1 is stored as the Content-Length text unchanged.
            long size = entry.getSize();
            // Reads to the end of the current entry only, because the archive stream signals
            // end-of-data at each entry boundary.
            byte[] content = IOUtils.toByteArray(in);
            // Copying the container carries its fields into every entry document.
            PipelineDocument d = container != null ? new PipelineDocument(container) : new PipelineDocument();
            d.setId(id+"#"+name);
            d.setContent(content);
            d.addField("Content-Length", String.valueOf(size), "creator", "ContainerSplitter");
            d.addHint("Content-Length", "type_string");
            d.addField("container", id);
            d.addHint("container", "type_string");
            // The copied Content-Type belongs to the archive, not the entry, so it is dropped
            // before the document is written.
            d.removeFields("Content-Type");
            callback.write(d);
        }
        } finally
        {
            // Runs even when an entry fails mid-walk, so the archive stream is released on every
            // exit after it was opened.
            in.close();
        }
    }
}
