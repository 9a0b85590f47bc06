/*
 * Writes two synonym entries through the resource's CSV message body writer into a temporary file,
 * then reads the file back to check for one header line followed by one line per entry in order.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.client.resources.SynonymsClientResource.SynonymEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The CSV export of synonyms writes a header and every entry to the response stream.
 */
public class SynonymsResourceTest {

  @Test
  public void csvExportWritesEveryEntry() throws Exception {
    File file = File.createTempFile("synonyms", ".csv");
    // deleteOnExit removes the temporary file when the JVM exits.
    file.deleteOnExit();
    List<SynonymEntry> items = Arrays.asList(new SynonymEntry("1", "tv,television"), new SynonymEntry("2", "usa,america"));
    try (OutputStream os = new FileOutputStream(file)) {
      // The nulls fill the JAX-RS writeTo parameters for type, generic type, annotations, media
      // type and headers; only the entity list and the stream are given.
      new SynonymsResource.CsvMessageBodyWriter().writeTo(items, null, null, null, null, null, os);
    }
    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    // Three lines are one header plus the two entries.
    assertEquals(3, lines.size());
    assertTrue(lines.get(1).contains("tv,television"));
    assertTrue(lines.get(2).contains("usa,america"));
  }
}
