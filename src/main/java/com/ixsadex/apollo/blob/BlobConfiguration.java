/*
 * Holds the blob store settings that Governator fills from the com.ixsadex.apollo.blobs.*
 * configuration keys, with the field initializers as defaults. Supplier fields are read through
 * get() at each use, while plain fields hold a single value.
 */
package com.ixsadex.apollo.blob;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.netflix.governator.annotations.Configuration;

public class BlobConfiguration {
  @Configuration(value = "com.ixsadex.apollo.blobs.buffer.size.bytes", documentation = "How many bytes of the Blob to read in at once while writing")
  public Supplier<Integer> bufferSize = Suppliers.ofInstance(16777216);

  @Configuration(value = "com.ixsadex.apollo.blobs.max.size.bytes", documentation = "Maximum size in bytes for a Blob")
  public Supplier<Long> maxSize = Suppliers.ofInstance(8589934592L); // 8 * 1024 * 1024 * 1024L

  @Configuration(value = "com.ixsadex.apollo.blobs.solr.collection", documentation = "The Solr collection to use for the Solr Blob backend")
  public String solrCollection = "system_blobs";

  @Configuration(value = "com.ixsadex.apollo.blobs.max.number", documentation = "Max number of Blobs returned by listBlobManifests")
  public int maxNumber = 10_000;

  @Configuration(value = "com.ixsadex.apollo.blobs.solr.read.batch.size", documentation = "The number of partial Blob chunks to read at once when reconstituting the Blob")
  public Supplier<Integer> readBatchSize = Suppliers.ofInstance(10);

  @Configuration(value = "com.ixsadex.apollo.blobs.solr.cleanup.interval.ms", documentation = "The interval in milliseconds that we clean up orphaned partial Blob chunks")
  public int cleanupIntervalMs = 5 * 1000 * 60;

  @Configuration(value = "com.ixsadex.apollo.blobs.solr.cleanup.optimize.threshold.mb", documentation = "The threshold in Mb for size of deleted blobs before calling optimize and reclaiming the disk space")
  public int cleanupOptimizeThresholdInMb = 512;

  @Override
  public String toString() {
    // Calls get() on each Supplier, so it prints the values in effect at the moment of the call.
    return "BlobConfiguration{" +
        "bufferSize=" + bufferSize.get() +
        ", maxSize=" + maxSize.get() +
        ", solrCollection='" + solrCollection + '\'' +
        ", readBatchSize=" + readBatchSize.get() +
        ", cleanupIntervalMs=" + cleanupIntervalMs +
        ", cleanupOptimizeThresholdInMb=" + cleanupOptimizeThresholdInMb +
        '}';
  }
}
