/*
 * Synchronises autocomplete documents stored as JSON blobs with the autocomplete service.
 * consumeAutocompleteBlobs lists the file blobs that match the autocomplete filter, fetches each
 * blob's body and parses it into a list of AutocompleteDocument. It then asks blobRefreshNeeded
 * whether the summed surface form lengths differ from the indexed sum for the blob's canonical
 * type, and only in that case deletes that type and re-adds the blob's documents. The two wrapper
 * classes carry the blob id through the stream and mark fetch or parse failures so that later
 * filters can drop them.
 */
package com.ixsadex.apollo.autocomplete.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.SystemAutocompleteClientResource;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.AutocompleteDocument;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.names.BlobResourceType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutocompleteBlobToStream {

  private static final Logger LOG = LoggerFactory.getLogger(AutocompleteBlobToStream.class);

  /**
   * Only the manifest listing throws to the caller; errors on single blobs are logged and that
   * blob is skipped. The stream is sequential, so each blob is fetched, parsed, checked and
   * refreshed before the next blob is fetched.
   */
  public static void consumeAutocompleteBlobs(FusionClient fusionClient, ObjectMapper objectMapper) throws RESTError {
    // Get all autocomplete blobs
    BlobFilterParams filterParams = new BlobFilterParams();
    filterParams.setBlobType(BlobResourceType.FILE.getName());
    String dirFilter = "autocomplete";

    // orThrow turns a failed listing response into a RESTError, which ends the method before any
    // blob is touched.
    Collection<Blob> blobs = fusionClient.target(BlobClientResource.class).get(resource -> resource.listBlobManifests(dirFilter, false, false, filterParams)).orThrow();

    // Each blob is fetched and parsed into a list of autocomplete documents; blobs that fail to load or parse
    // are dropped. A type is refreshed (delete/add) only when its surface form sizes differ from what is indexed.

    blobs.stream()
        .map(Blob::getId)
        .map(blobId -> {
          try {
            InputStream inputStream = fusionClient.target(BlobClientResource.class).get(resource -> resource.getBlob(blobId)).orThrow().readEntity(InputStream.class);
            // If no Exception on retrieve of blob data a wrapper of inputStream and blobId is returned
            return new AutocompleteBlobToStream.ACInputStreamWrapper(blobId, inputStream);
          } catch (RESTError restError) {
              LOG.error("", restError);
              // The one-argument constructor sets notEmpty to false, so the next filter discards
              // this blob.
              return new AutocompleteBlobToStream.ACInputStreamWrapper(blobId);
            }
          }
        )
        .filter(AutocompleteBlobToStream.ACInputStreamWrapper::isNotEmpty)
        .map(inputStreamWrapper -> {
          // Can throw an exception on deserialization of JSON data in blob so filtered stream returned
          try {
            List<AutocompleteDocument>
                autocompleteDocuments = objectMapper.readValue(inputStreamWrapper.getInputStream(), new TypeReference<List<AutocompleteDocument>>() { });
            return new AutocompleteBlobToStream.ACListWrapper(inputStreamWrapper.getFilename(), autocompleteDocuments);
          } catch (IOException e) {
            LOG.error("", e);
            // A parse failure yields an empty document list, which the filter below removes along
            // with blobs whose JSON was an empty array.
            return new AutocompleteBlobToStream.ACListWrapper(inputStreamWrapper.getFilename());
          }
        })
        .filter(acListWrapper -> !acListWrapper.getAutocompleteDocuments().isEmpty())
        .filter(listWrapper -> AutocompleteBlobToStream.blobRefreshNeeded(listWrapper, fusionClient))
        .forEach(listWrapper -> {
          // The whole blob is handled as one type. Only the first document's type is deleted, and
          // if that succeeds all of the blob's documents are added.
          String blobCanonicalType = listWrapper.getAutocompleteDocuments().get(0).getCanonicalType();
          LOG.info(String.format("Refreshing autocomplete docs from blob for type %s with a delete/add ", blobCanonicalType));
          try {
            fusionClient.target(SystemAutocompleteClientResource.class).queryParam("logError", "true").get(resource -> resource.deleteDocsByType(true, blobCanonicalType)).orThrow();
          } catch (RESTError restError) {
            LOG.error(String.format("Problem deleting autocomplete docs for type %s from file %s", blobCanonicalType, listWrapper.getFilename()), restError);
            // A failed delete is logged and this return skips only the current blob, so its
            // documents are not added on top of the old ones; the remaining blobs still run.
            return;
          }
          // Sends every document of the blob, including any whose canonical type differs from the
          // first document's.
          fusionClient.target(SystemAutocompleteClientResource.class).queryParam("logError", "true").get(resource -> resource.addAutocompleteDoc(true, listWrapper.getAutocompleteDocuments()));
        });

  }

  /**
   * Compares the total character count of the blob's surface forms with the indexed total for the
   * first document's canonical type. Example: surface forms "abc" and "de" give 5; an indexed
   * total of 5 returns false and the blob is skipped, while 7 returns true. A blob total of 0
   * returns false whatever is indexed, and a failed lookup is logged and returns false.
   */
  private static boolean blobRefreshNeeded(ACListWrapper listWrapper, FusionClient fusionClient) {
    List<AutocompleteDocument> autocompleteDocuments = listWrapper.getAutocompleteDocuments();
    if (null == autocompleteDocuments || autocompleteDocuments.size() == 0) {
      return false;
    } else {
      int surfaceFormLength = autocompleteDocuments.stream()
          .mapToInt(doc -> {
            // Null or empty surface forms count as zero characters.
            String surfaceForm = doc.getSurfaceForm();
            if (StringUtils.isNotEmpty(surfaceForm)) {
              return surfaceForm.length();
            } else {
              return 0;
            }
          })
          .sum();
      String canonicalType = autocompleteDocuments.get(0).getCanonicalType();
      Integer sizeSurfaceForm = null;
      try {
        sizeSurfaceForm = fusionClient.target(SystemAutocompleteClientResource.class)
            .get(resource -> resource.getSurfaceFormSizesSummationForType(canonicalType))
            .orThrow()
            .readEntity(Integer.class);
        LOG.info(String.format("Newer data found in the blob %s so a refresh of autocomplete from this blob should happen", listWrapper.filename));
        return 0 < surfaceFormLength && sizeSurfaceForm != surfaceFormLength;
      } catch (RESTError restError) {
          LOG.error(String.format("Problem get sum of surface form sizes for type canonical type %s from file %s", canonicalType, listWrapper.filename), restError);
          return  false;
        }
    }
  }

  /**
   * Pairs a blob id with its parsed documents; an empty list marks a blob whose JSON could not be
   * read.
   */
  static class ACListWrapper {
    private final String filename;
    private final List<AutocompleteDocument> autocompleteDocuments;

    public ACListWrapper(String filename, List<AutocompleteDocument> autocompleteDocuments) {
      this.filename = filename;
      this.autocompleteDocuments = autocompleteDocuments;
    }

    public ACListWrapper(String filename) {
      this.filename = filename;
      autocompleteDocuments = Collections.EMPTY_LIST;
    }

    public String getFilename() {
      return filename;
    }

    public List<AutocompleteDocument> getAutocompleteDocuments() {
      return autocompleteDocuments;
    }
  }

  /**
   * Pairs a blob id with its fetched body; notEmpty records whether the fetch succeeded, not
   * whether the body has content.
   */
  static class ACInputStreamWrapper {
    private final String filename;
    private final InputStream inputStream;
    private final boolean notEmpty;

    public ACInputStreamWrapper(String filename, InputStream inputStream) {
      this.filename = filename;
      this.inputStream = inputStream;
      notEmpty = true;
    }

    public ACInputStreamWrapper(String filename) {
      this.filename = filename;
      // The placeholder stream holds an empty JSON array, but the notEmpty flag set below makes
      // the filter drop this wrapper before anything reads it.
      this.inputStream = new ByteArrayInputStream("[]".getBytes());
      notEmpty = false;
    }

    public String getFilename() {
      return filename;
    }

    public InputStream getInputStream() {
      return inputStream;
    }

    public boolean isNotEmpty() {
      return notEmpty;
    }
  }


}
