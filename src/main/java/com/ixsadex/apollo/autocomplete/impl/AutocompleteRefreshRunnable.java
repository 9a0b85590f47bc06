/*
 * Refreshes the system autocomplete index in two steps. run first hands the blob sync to
 * AutocompleteBlobToStream and turns its RESTError into an unchecked exception, so a failed blob
 * listing stops the run before the export step. Then, only when the connectors target reports
 * itself available, consumeExportObjects downloads the object export, turns it into autocomplete
 * documents, groups them by canonical form and replaces each group through the component built
 * once in the constructor.
 */
package com.ixsadex.apollo.autocomplete.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.autocomplete.AutocompleteComponent;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.AutocompleteDocumentFactory;
import com.ixsadex.apollo.common.AutocompleteEntityViewer;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.AutocompleteDocument;
import com.ixsadex.apollo.common.models.ExportContainer;
import com.ixsadex.apollo.common.util.AutocompleteDocumentUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutocompleteRefreshRunnable implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(AutocompleteRefreshRunnable.class);

  private final FusionClient fusionClient;
  private final ObjectMapper objectMapper;
  private final AutocompleteDocumentFactory autocompleteDocumentFactory;
  private final AutocompleteComponent autocompleteComponent;
  private final AutocompleteEntityViewer autocompleteEntityViewer;

  @Inject
  AutocompleteRefreshRunnable(FusionClient fusionClient, ObjectMapper objectMapper, AutocompleteDocumentFactory autocompleteDocumentFactory,
                              AutocompleteComponentFactory autocompleteComponentFactory, AutocompleteEntityViewer autocompleteEntityViewer) {
    this.fusionClient = fusionClient;
    this.objectMapper = objectMapper;
    this.autocompleteDocumentFactory = autocompleteDocumentFactory;
    this.autocompleteEntityViewer = autocompleteEntityViewer;
    this.autocompleteComponent = autocompleteComponentFactory.getSystemAutocomplete();
  }

  @Override
  public void run() {
    // Consume autocomplete blobs
    try {
      AutocompleteBlobToStream.consumeAutocompleteBlobs(fusionClient, objectMapper);
    } catch (RESTError restError) {
      // Runnable.run cannot throw checked exceptions, so the RESTError is wrapped as the cause of
      // a RuntimeException.
      throw new RuntimeException("Problem loading autocomplete blobs", restError);
    }

    //Consume Export Objects
    if (fusionClient.target("connectors").isAvailable()) {
      consumeExportObjects();
    } else {
      LOG.warn("Autocomplete refresh couldn't execute because Connectors service is not available.");
    }
  }

  public void consumeExportObjects() {
    // Consume all export objects
    LOG.info("Refreshing system autocomplete documents");
    FusionValueResponse<Response> resp = fusionClient.target("objects").header("Accept", "application/json").get(resource -> resource.proxyGetWithPath("objects", "export"));

    // A failed export response skips all deletes and adds and ends in the RuntimeException below,
    // with the response's error as its cause.
    if (resp.isSuccessful()) {
      Response jaxRsResp = resp.get();
      ExportContainer export = jaxRsResp.readEntity(ExportContainer.class);

      List<AutocompleteDocument> allObjectDocs = AutocompleteDocumentUtils.extractAutocompleteDocsFromExport(export, autocompleteDocumentFactory, autocompleteEntityViewer);

      // Group documents by their canonical form
      Map<String, List<AutocompleteDocument>> docsByCanonical = allObjectDocs
          .stream()
          .collect(Collectors.groupingBy(AutocompleteDocument::getCanonicalForm,
              LinkedHashMap::new,
              Collectors.toList()));

      // For each list of documents, persist to autocomplete system
      docsByCanonical.forEach((canonicalForm, docs) -> {
        try {
          // The delete comes first so that the add replaces the form's old documents; if the
          // delete throws, the add for that form is skipped. The delete passes send false and the
          // add passes send true.
          autocompleteComponent.deleteByCanonicalForm(canonicalForm, false);

          autocompleteComponent.add(docs, true);
        } catch (ComponentError error) {
          // This return leaves only the current form's lambda; forEach then goes on to the next
          // canonical form.
          if (error.getRecommendedHttpStatus().equals(Response.Status.SERVICE_UNAVAILABLE)) {
            LOG.debug("System autocomplete is not available, aborting this refresh.");
            return;
          }
          // Any other failure is logged and the remaining forms are still processed.
          LOG.warn("Failed to index new autocomplete docs for " + canonicalForm, error);
        }
      });
    } else {
      throw new RuntimeException("Failed to get objects from export service", resp.getError());
    }
  }

}
