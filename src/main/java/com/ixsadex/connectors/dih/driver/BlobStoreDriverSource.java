/*
 * Lists uploaded JDBC driver blobs and exposes each one as a DriverContext. When several blobs
 * share an id, only the newest is kept. Each context downloads its blob only when its stream is
 * requested.
 */
package com.ixsadex.connectors.dih.driver;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.util.BlobPathUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class BlobStoreDriverSource implements JDBCDriverSource {

  private final BlobClientResource blobStore;

  public BlobStoreDriverSource(BlobClientResource blobStore) {
    this.blobStore = blobStore;
  }

  @Override
  public List<DriverContext> getAll(String collection) {

    // Narrows the manifest listing to blobs tagged as JDBC drivers.
    BlobFilterParams filters = new BlobFilterParams();
    filters.put("resourceType", BlobResourceType.JDBC_DRIVER.getName());

    // The set is local to each call. Set.add returns false for an id it has already seen, so after
    // the newest-first sort only the first blob of each id passes. For example, with times t2 > t1
    // for the same id, t2 is kept and t1 is dropped.
    Set<String> processed = Sets.newHashSet();
    try {
      return blobStore.listBlobManifests(null, false, false, filters)
          .stream()
          .sorted(Comparator.comparing(Blob::getModifiedTime).reversed()) // newest versions first, so only the newest of each id is kept
          .filter(b -> processed.add(b.getId()))
          .map(blob -> new DriverContext() {
            @Override
            public String getName() {
              // stripStart removes every leading separator character, so the name carries no
              // leading path separator.
              return StringUtils.stripStart(blob.getId(), BlobPathUtils.PATH_SEPARATOR_STRING_VALUE);
            }

            @Override
            public long getLength() {
              return blob.getSize();
            }

            @Override
            public InputStream getInputStream() throws FileNotFoundException {
              try {
                // Each call issues a new fetch and returns a fresh stream. RESTError is wrapped
                // unchecked because this method may throw only FileNotFoundException.
                return blobStore.getBlob(blob.getId()).readEntity(InputStream.class);
              } catch (RESTError restError) {
                throw new RuntimeException(restError);
              }
            }
          })
          .collect(Collectors.toList());
    } catch (RESTError restError) {
      // A failed listing is wrapped the same way, so getAll never returns a partial list.
      throw new RuntimeException(restError);
    }
  }
}
