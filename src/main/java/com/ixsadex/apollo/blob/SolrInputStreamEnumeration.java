/*
 * Enumerates a blob's content as one in-memory stream per stored part, the shape
 * java.io.SequenceInputStream accepts. Each call to nextElement queries Solr for the next part id
 * in list order, takes the first matching document, and checks it before returning it. The check
 * requires the raw-data field to be a byte array whose MD5 hex matches the document's stored MD5.
 * Lookup and checksum failures surface as IllegalStateException, since Enumeration cannot throw
 * checked exceptions.
 */
package com.ixsadex.apollo.blob;

import com.ixsadex.apollo.component.BlobConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.ModifiableSolrParams;

public class SolrInputStreamEnumeration implements Enumeration<InputStream> {

  private final SolrClient server;
  private final String filename;
  private final List<String> parts;
  /**
   * Index of the next part to fetch; it advances on every nextElement call, even one that fails.
   */
  private int position = 0;

  public SolrInputStreamEnumeration(SolrClient server, String filename, List<String> partIds) {
    this.server = server;
    this.filename = filename;
    this.parts = partIds;
  }

  public boolean hasMoreElements() {
    return position < parts.size();
  }

  @Override
  public InputStream nextElement() {
    try {
      // The post-increment fetches the current index and then advances. The error message below
      // therefore shows the failed index plus one, e.g. "part 1" when the first part fails.
      return new ByteArrayInputStream(getData(selectNextDoc(position++)));
    } catch (IOException | SolrServerException e) {
      throw new IllegalStateException("Error reading Blob part " + position, e);
    }
  }

  /**
   * Retrieves a single part by its position
   *
   * @param id position
   * @return the Solr document holding the part
   * @throws SolrServerException if there is an error communicating with Solr
   * @throws IOException         if there is a problem with the part
   */
  private SolrDocument selectNextDoc(int id) throws SolrServerException, IOException {
    ModifiableSolrParams query = new ModifiableSolrParams();
    // Queries by the stored id of the part; only the first hit is used if several match.
    query.set("q", new String[]{"id:" + this.parts.get(id)});
    QueryResponse resp = server.query(query);
    SolrDocumentList results = resp.getResults();
    // An empty result means the part document is gone, reported with the blob name and the missing
    // part id.
    if (results.size() < 1) {
      throw new IOException("Corrupted blob '" + this.filename + "', missing part: " + this.parts.get(id));
    }
    return results.get(0);
  }

  /**
   * Package-private. Takes the first value of the raw-data field, rejects null or non-byte[]
   * values with an IOException naming the document id and MD5, then verifies the bytes' MD5.
   */
  byte[] getData(SolrDocument doc) throws IOException {
    final Object dataObject = doc.getFirstValue(BlobConfiguration.Field.RAWDATA.getFieldName());
    if (null == dataObject) {
      throw new IOException(String.format("Found a solr document with ID=%s, MD5=%s where fieldName %s is expected to be of type  byte[] " +
                                          "but instead was null.",
                                          doc.getFieldValue("id"),
                                          doc.getFieldValue(BlobConfiguration.Field.MD5.getFieldName()),
                                          BlobConfiguration.Field.RAWDATA.getFieldName()));
    }
    if (!(dataObject instanceof byte[])) {
      throw new IOException(String.format("Found a solr document with ID=%s, MD5=%s where fieldName %s is expected to be of type  byte[] " +
                                          "but instead was %s",
                                          doc.getFieldValue("id"),
                                          doc.getFieldValue(BlobConfiguration.Field.MD5.getFieldName()),
                                          BlobConfiguration.Field.RAWDATA.getFieldName(),
                                          dataObject.getClass().getName()));
    }
    byte[] data = (byte[]) dataObject;

    if (data == null) {
      throw new IOException("Corrupted Blob part [" + doc.getFirstValue(BlobConfiguration.Field.ID.getFieldName()) +
                            "] , missing " + BlobConfiguration.Field.RAWDATA.getFieldName() + " field");
    }
    // md5Hex yields lowercase hex and the comparison ignores case, so a stored uppercase digest
    // still matches.
    String md5 = DigestUtils.md5Hex(data);
    if (!md5.equalsIgnoreCase(doc.getFieldValue(BlobConfiguration.Field.MD5.getFieldName()).toString())) {
      throw new IOException("Checksum error in Blob part [" + doc.getFirstValue(BlobConfiguration.Field.ID.getFieldName()) +
                            "], md5 did not match");
    }
    return data;
  }
}
