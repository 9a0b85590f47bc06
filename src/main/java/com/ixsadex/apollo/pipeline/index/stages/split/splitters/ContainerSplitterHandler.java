/*
 * Receives each resource that Tika extracts from a container and turns it into a child pipeline
 * document. The document is copied from the container when there is one, gets the id
 * "<url>#<filename>" and string-typed filename and MediaType fields, and holds the resource's
 * bytes as content. A read failure is only logged, and the document is still written without
 * content.
 */
package com.ixsadex.apollo.pipeline.index.stages.split.splitters;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.stages.split.SplitterCallback;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.tika.extractor.EmbeddedResourceHandler;
import org.apache.tika.mime.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerSplitterHandler implements EmbeddedResourceHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(ContainerSplitterHandler.class);

    private PipelineDocument container;
    private String url;
    private SplitterCallback callback;

    public ContainerSplitterHandler(String url, PipelineDocument container, SplitterCallback callback) {
        this.url = url;
        this.callback = callback;
        this.container = container;
    }

    @Override
    public void handle (String filename, MediaType mediaType, InputStream stream)
    {
        // A null container yields a fresh document with none of the parent's fields.
        PipelineDocument d = container != null ? new PipelineDocument(container) : new PipelineDocument();
        d.setId(url + "#" + filename);
        d.addField("filename", filename, "creator", "ContainerSplitter");
        d.addHint("filename", "type_string");

        d.addField("MediaType", mediaType.toString(), "creator", "ContainerSplitter");
        d.addHint("MediaType", "type_string");

        byte[] content = null;
        try
        {
            content = IOUtils.toByteArray(stream);
            d.setContent(content);
        }
        catch (IOException e)
        {
            // The failure is swallowed so that one unreadable resource does not stop the
            // extraction of the others.
            LOG.warn("Exception while setting document content", e);
        }

        // the stream is read once, so the mbox body is taken from the same bytes as the content
        if (content != null && mediaType.getBaseType().toString().equals("application/mbox")) {
            // getBaseType drops parameters, so "application/mbox; charset=..." still matches, and
            // the body is always decoded as UTF-8.
            d.addField("body", new String(content, StandardCharsets.UTF_8));
        }

        // Written once per handled resource, whether or not its content could be read.
        callback.write(d);
    }
}
