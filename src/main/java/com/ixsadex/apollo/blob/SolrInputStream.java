/*
 * Streams a stored blob back out of Solr from its list of part document ids. read hands out bytes
 * from an in-memory buffer and, when the buffer is used up, calls fetch. fetch queries the next
 * batch of ids through fetchBatch, checks that every requested part came back, copies the raw
 * bytes in sequence order into the buffer and verifies each chunk's MD5. The start index, buffer
 * and read position carry state between these calls.
 */
package com.ixsadex.apollo.blob;

import com.ixsadex.apollo.component.BlobConfiguration.Field;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.ModifiableSolrParams;

public class SolrInputStream extends InputStream {
  final SolrClient server;
  private final String filename;
  private final List<String> parts;
  private final BlobConfiguration config;
  private final AtomicBoolean closed = new AtomicBoolean(false);

  public SolrInputStream(SolrClient server, String filename, List<String> partIds, BlobConfiguration config) {
    this.server = server;
    this.filename = filename;
    this.parts = partIds;
    this.config = config;
  }

  private ByteBuffer buffer;
  private int position = 0;
  private int start = 0;

  public long bytesRead = 0;

  protected SolrDocumentList fetchBatch() throws SolrServerException, IOException {
    ModifiableSolrParams query = new ModifiableSolrParams();
    // Builds a query like "id:p20 OR id:p21 ..." covering at most readBatchSize ids from start;
    // with 25 parts, a batch size of 10 and start at 20, it names p20 to p24.
    StringBuffer queryStr = new StringBuffer("id:" + parts.get(start));
    for (int i = start + 1; i < start + config.readBatchSize.get() && i < parts.size(); i++)
      queryStr.append(" OR id:" + parts.get(i));
    query.set("q", queryStr.toString());
    query.set("rows", config.readBatchSize.get());
    query.set("sort", Field.SEQUENCE.getFieldName() + " asc");
    QueryResponse resp = this.server.query(query);
    return resp.getResults();
  }


  protected ByteBuffer fetch() throws SolrServerException, IOException {
    if (this.parts == null || this.parts.size() == 0 || start >= this.parts.size())
      return null;

    SolrDocumentList res = fetchBatch();
    // For the 25-part example at start 20 this is min(10, 5) = 5, so a missing part document fails
    // the read instead of yielding a short blob.
    int requested = Math.min(config.readBatchSize.get(), this.parts.size() - start);
    if (res.size() != requested)
      throw new IOException("Blob part missing, expected " + requested + " parts but found " + res.size());

    if (res.size() == 0)
      return null;

    // determine the total bytes we need to be able to read all the listed parts
    int bufferSize = 0;
    for (SolrDocument d : res) {
      for (Object v : d.getFieldValues(Field.RAWDATA.getFieldName())) {
        byte[] data = (byte[]) v;
        // bytesRead counts bytes fetched from Solr, which can run ahead of the bytes already
        // returned by read.
        bytesRead += data.length;
        bufferSize += data.length;
      }
    }

    // allocate or adjust buffer
    if (buffer == null || buffer.capacity() < bufferSize)
      buffer = ByteBuffer.allocate(bufferSize);

    buffer.flip();
    buffer.clear();
    buffer.limit(bufferSize);

    // read all the parts into the buffer
    for (SolrDocument d : res) {
      for (Object v : d.getFieldValues(Field.RAWDATA.getFieldName())) {
        byte[] data = (byte[]) v;
        buffer.put(data, 0, data.length);

        String md5 = DigestUtils.md5Hex(data);
        // Each RAWDATA value is compared, case-insensitively, with the document's single MD5 field
        // value.
        if (!md5.equalsIgnoreCase(d.getFieldValue(Field.MD5.getFieldName()).toString()))
          throw new IOException("Checksum error in Blob part, md5 did not match");
      }
    }

    // Advances by the number of ids requested.
    start += requested;
    return buffer;
  }

  public int read() throws IOException {
    if (closed.get())
      throw new IOException("Blob InputStream is already closed");

    if (this.parts == null)
      return -1;

    // initial state of the buffer is null and the limit is always at the currently written-to position
    if (buffer == null || buffer.limit() == position) {
      // the fetch method throws SolrServerException when something goes wrong so we're catching that here
      try {
        if (fetch() == null) {
          return -1;
        }
      } catch (SolrServerException e) {
        // Solr failures are reported as IOException.
        throw new IOException(e);
      }

      if (buffer == null) {
        return -1;
      }

      position = 0;
    }

    // Adding 256 and taking the remainder maps the signed byte to 0..255, e.g. -1 becomes 255, so
    // only end of stream returns -1.
    return (256 + buffer.get(position++)) % 256;
  }

  public void close() throws IOException {
    // compareAndSet makes a second close a no-op; read checks the flag first, so any read after
    // close throws.
    if (closed.compareAndSet(false, true)) {
      buffer = null;
    }
  }
}
