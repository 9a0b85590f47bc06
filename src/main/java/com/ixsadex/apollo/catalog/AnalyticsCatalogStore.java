/*
 * Keeps catalog data assets as JSON blobs in a BlobStore, each stored under the key "catalog."
 * plus the asset id and carrying searchable metadata derived from the asset. Create and update
 * both serialize the asset with the ObjectMapper and attach the map from buildMetadataForAsset.
 * Reads deserialize a blob and copy the blob's version onto the asset, so a later updateAsset can
 * pass that version back to the store. findAssets first turns client filter names into metadata
 * query keys, then reads each matching blob. Deleting a project asset also removes every blob
 * whose catalog_project_s equals the project id.
 */
package com.ixsadex.apollo.catalog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.inject.Singleton;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.blob.SolrBlobStore;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.catalog.DataAsset;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.names.BlobResourceType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AnalyticsCatalogStore {

  private static final Logger log = LoggerFactory.getLogger(AnalyticsCatalogStore.class);

  public static final String CATALOG_BLOB_PREFIX = "catalog.";
  
  private final ObjectMapper objectMapper;
  private final BlobStore blobStore;


  @Inject
  public AnalyticsCatalogStore(BlobStore blobStore, ObjectMapper objectMapper) {
    this.blobStore = blobStore;
    this.objectMapper = objectMapper;
  }

  /**
   * Maps client filter names to blob-store query keys. For example, project "p1" with {keyword:
   * "sales  q1", tags: "x", Owner: "bob"} gives catalog_project_s=p1,
   * q=catalog_keywords_txt_en:(sales q1), catalog_tag_ss=x and catalog_asset_owner_s=bob.
   */
  Map<String,String> clientToBlobFilters(String projectId, Map<String, String> clientFilters) {
    Map<String,String> blobFilters = new HashMap<String, String>();

    if (projectId != null)
      blobFilters.put("catalog_project_s", projectId);

    if (clientFilters != null && clientFilters.isEmpty() == false) {

      // This lookup uses the exact key "keyword", while the loop below compares lowercased keys.
      String keyword = clientFilters.get("keyword");
      if (keyword != null) {
        // Runs of whitespace collapse to one space and the ends are trimmed, so " a \t b " becomes
        // "a b". An all-blank keyword becomes empty and adds no q entry.
        keyword = keyword.replaceAll("\\s+"," ").trim();
        if (keyword.isEmpty() == false) {
          // For example, red car becomes (red car), while "red car" in quotes or (red OR car) is
          // kept as given.
          if (keyword.indexOf(" ") != -1 && !keyword.startsWith("\"") && !keyword.startsWith("(")) {
            // wrap multiple unquoted terms in parens
            keyword = "(" + keyword + ")";
          }
          blobFilters.put("q", "catalog_keywords_txt_en:" + keyword);
        }
      }

      for (Map.Entry<String,String> entry : clientFilters.entrySet()) {
        // The English locale keeps lowercasing independent of the default locale. Two keys that
        // differ only in case map to the same blob key, so only one of their values is kept.
        String filter = entry.getKey().toLowerCase(Locale.ENGLISH);
        if ("keyword".equals(filter))
          continue; // skip the keyword if provided, we pick that off above
          
        if ("tags".equals(filter))
          filter = "catalog_tag_ss";
        else if ("assettype".equals(filter))
          filter = "catalog_asset_type_s";
        else if ("rows".equals(filter))
          filter = "rows";
        else
          filter = "catalog_asset_" + filter + "_s";
      
        // The client value is passed through unchanged. Only rows keeps its name, and every other
        // unknown key becomes catalog_asset_<key>_s.
        blobFilters.put(filter, entry.getValue());
      }
    }

    // if no filters were given, match any asset that has a name
    if (blobFilters.isEmpty())
      blobFilters.put("catalog_asset_name_s", "[* TO *]");

    return blobFilters;
  }

  /**
   * Find all assets in the catalog (or within a project) that match the given filters
   */
  public List<DataAsset> findAssets(String projectId, Map<String,String> clientFilters) throws IOException {
    // The result is never empty, so the store always receives at least one filter.
    Map<String, String> blobFilters = clientToBlobFilters(projectId, clientFilters);
    Collection<Blob> matchingBlobs = blobStore.findBlobs(null, false, false, blobFilters);
    if (log.isDebugEnabled())
      log.debug("Found {} matching blobs for catalog query: {}", matchingBlobs.size(), blobFilters);

    List<DataAsset> matchingAssets = new LinkedList<DataAsset>();
    // Any blob that fails to read throws IOException and aborts the whole search. The order of the
    // result follows the collection returned by the store.
    for (Blob blob : matchingBlobs) {
        matchingAssets.add(readAssetBlob(blob));
    }

    return matchingAssets;
  }

  /**
   * Callers rely on the version being copied from the blob, because updateAsset later hands it
   * back to putBlob.
   */
  protected DataAsset readAssetBlob(Blob blob) throws IOException {
    DataAsset asset = null;
    InputStream blobIn = null;
    try {
      blobIn = blob.open();
      asset = objectMapper.readValue(blobIn, DataAsset.class);
    }finally {
      // The stream is closed in finally, and close errors are swallowed so they cannot replace the
      // outcome of the read.
      if (blobIn != null)
        try { blobIn.close(); } catch (Exception ignore) {}
    }
    asset.setVersion(blob.getVersion());
    return asset;
  }

  /**
   * Test if an asset exists in the catalog
   */
  public boolean hasAsset(String assetId) throws IOException {
    // Ids get the same prefix as on write, so a bare asset id is expected here.
    return blobStore.getBlob(CATALOG_BLOB_PREFIX+assetId).isPresent();
  }

  /**
   * Get an asset from the catalog
   */
  public Optional<DataAsset> getAsset(String assetId) throws IOException {
    Optional<Blob> maybeBlob = blobStore.getBlob(CATALOG_BLOB_PREFIX+assetId);
    if (!maybeBlob.isPresent())
      return Optional.absent();

    Blob blob = maybeBlob.get();
    return Optional.of(readAssetBlob(blob));
  }

  /**
   * Update an existing asset in the catalog
   */
  public void updateAsset(DataAsset toUpdate) throws IOException, BlobStore.BlobException {
    // The timestamp is set before the metadata is built, so catalog_asset_updated_tdt reflects
    // this update.
    toUpdate.setUpdatedOn(new Date());
    Map<String, String> metadata = buildMetadataForAsset(toUpdate);
    try {
      // Passes the version the asset carried when it was read. createAsset passes 0 instead.
      blobStore.putBlob(CATALOG_BLOB_PREFIX+toUpdate.id, toUpdate.getVersion(), "application/json", metadata, getAssetBytes(toUpdate));
    } catch (BlobStore.BlobTooLargeException tooLarge) {
      // Only the too-large case is converted to IOException. Any other BlobException reaches the
      // caller.
      throw new IOException(tooLarge);
    }
  }

  public InputStream getAssetBytes(DataAsset asset) throws IOException {
    // The whole asset is serialized into memory before it is stored.
    return new ByteArrayInputStream(objectMapper.writeValueAsBytes(asset));
  }

  /**
   * Create a new asset in the catalog.
   */
  public void createAsset(DataAsset toCreate) throws IOException, BlobStore.BlobException {
    Map<String, String> metadata = buildMetadataForAsset(toCreate);
    try {
      // updatedOn is not set here, so the metadata's updated timestamp falls back to createdOn
      // when the asset has none.
      blobStore.putBlob(CATALOG_BLOB_PREFIX+toCreate.id, 0L, "application/json", metadata, getAssetBytes(toCreate));
    } catch (BlobStore.BlobTooLargeException tooLarge) {
      throw new IOException(tooLarge);
    }
  }

  Map<String, String> buildMetadataForAsset(DataAsset dataAsset) {
    Map<String, String> metadata = new HashMap<String, String>();
    // Collects space-separated words from the asset's fields into the catalog_keywords_txt_en
    // entry, which findAssets searches through the keyword filter.
    StringBuilder tagWords = new StringBuilder();

    metadata.put("catalog_asset_name", dataAsset.name);
    tagWords.append(" ").append(dataAsset.name);

    metadata.put("catalog_asset_type", dataAsset.assetType.name());
    // Project assets have no project or format, so these keys are left out for them.
    if (dataAsset.assetType != DataAsset.DataAssetType.project) {
      metadata.put("catalog_project", dataAsset.projectId);
      tagWords.append(" ").append(dataAsset.projectId);

      metadata.put("catalog_asset_format", dataAsset.format);
      tagWords.append(" ").append(dataAsset.format);
    }

    metadata.put("catalog_asset_description", dataAsset.description);
    tagWords.append(" ").append(dataAsset.description);

    // Created and updated timestamps use the same Solr date formatting. With no updatedOn, both
    // hold the created value.
    String createdOnTs = DateUtils.solrFormat(dataAsset.createdOn);
    metadata.put("catalog_asset_created_tdt", createdOnTs);
    metadata.put("catalog_asset_updated_tdt",
        dataAsset.getUpdatedOn() != null ? DateUtils.solrFormat(dataAsset.getUpdatedOn()) : createdOnTs);

    if (dataAsset.owner != null) {
      metadata.put("catalog_owner", dataAsset.owner);
      tagWords.append(" ").append(dataAsset.owner);
    }

    // Tags are joined with commas for the metadata and added to the keywords separately. For
    // example, ["a","b"] gives "a,b" and adds " a b".
    if (!dataAsset.tags.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      int t = 0;
      for (String tag : dataAsset.tags) {
        if (t > 0)
          sb.append(",");

        sb.append(tag);
        tagWords.append(" ").append(tag);
        ++t;
      }
      metadata.put("catalog_tag_ss", sb.toString().trim());
    }

    // if the asset is backed by solr, then add the collection and fields to the keywords
    if ("solr".equals(dataAsset.format)) {
      // An option "collection -> logs" adds "logs" to the keywords, and "fields -> id,ts" adds "id
      // ts". Other options are ignored.
      for (String option : dataAsset.options) {
        if (option.startsWith("collection -> ")) {
          tagWords.append(" ").append(option.substring("collection -> ".length()));
        } else if (option.startsWith("fields -> ")) {
          tagWords.append(" ").append(option.substring("fields -> ".length()).replace(',', ' '));
        }
      }
    }

    metadata.put("catalog_keywords_txt_en", tagWords.toString().trim());

    metadata.put("resourceType", BlobResourceType.CATALOG.getName());
    
    return metadata;
  }

  public void deleteAsset(DataAsset dataAsset) throws IOException {

    // Children are found by catalog_project_s matching the project id and deleted with their own
    // blob ids and versions, before the project blob itself.
    if (dataAsset.assetType == DataAsset.DataAssetType.project) {
      // delete all assets in the project
      Collection<Blob> matchingBlobs = blobStore.findBlobs(null, false, false, Collections.singletonMap("catalog_project_s", dataAsset.id));
      log.info("Deleting "+matchingBlobs.size()+" assets for project "+dataAsset.id);
      for (Blob child : matchingBlobs) {
        blobStore.deleteBlob(child.getId(), child.getVersion());
      }
    }

    blobStore.deleteBlob(CATALOG_BLOB_PREFIX+dataAsset.id, dataAsset.getVersion());

    // Cleanup runs only for a SolrBlobStore. Its failure is only logged, because the asset has
    // already been deleted by then.
    if (blobStore instanceof SolrBlobStore) {

      // now cleanup old parts
      SolrBlobStore solrBlobStore = (SolrBlobStore)blobStore;
      try {
        solrBlobStore.deleteOldParts();
      } catch (Exception exc) {
        log.warn("Failed to delete old parts in SolrBlobStore after deleting " + dataAsset.id + " due to: " + exc);
      }
    }
  }
}
