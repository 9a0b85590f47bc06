/*
 * Checks that splitting a ten-byte input into chunks of at most four bytes, with no delimiter set,
 * loses no bytes. It collects each emitted chunk's content as UTF-8 text. Joining the chunks must
 * give back the exact input, so no byte is dropped or repeated where one chunk ends and the next
 * begins.
 */
package com.ixsadex.apollo.pipeline.index.stages.split.splitters;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.stages.split.ContainerSplitterConfig;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BinarySplitterTest {

  @Test
  public void chunksWithoutDelimiterKeepEveryByte() throws Exception {
    ContainerSplitterConfig config = new ContainerSplitterConfig();
    config.setAdditionalProperty(BinarySplitter.BIN_MAX_LENGTH, 4);
    List<String> chunks = new ArrayList<>();
    new BinarySplitter().splitContainer("data.bin", new PipelineDocument("data.bin"),
        new ByteArrayInputStream("abcdefghij".getBytes(StandardCharsets.UTF_8)),
        doc -> chunks.add(new String(doc.getContent(), StandardCharsets.UTF_8)), config);
    assertEquals("abcdefghij", String.join("", chunks));
  }
}
