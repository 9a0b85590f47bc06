package com.ixsadex.apollo.pipeline.index.stages.split.splitters;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.stages.split.SplitterCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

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
        PipelineDocument d = container != null ? new PipelineDocument(container) : new PipelineDocument();
        d.setId(url + "#" + filename);
        d.addField("filename", filename, "creator", "ContainerSplitter");
        d.addHint("filename", "type_string");

        d.addField("MediaType", mediaType.toString(), "creator", "ContainerSplitter");
        d.addHint("MediaType", "type_string");

        if (mediaType.equals("application/mbox")) {
            StringWriter writer = new StringWriter();
            try {
                IOUtils.copy(stream, writer, "UTF-8");
            } catch (IOException e) {
                LOG.warn("Could not convert the InputStream into String");
            }
            d.addField("body", writer.toString());
        }

        try
        {
            d.setContent(IOUtils.toByteArray(stream));
        }
        catch (IOException e)
        {
            LOG.warn("Exception while setting document content", e);
        }

        callback.write(d);
    }
}
