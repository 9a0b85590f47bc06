/*
 * Reacts to change notifications for a collection's search-logs feature. When the feature's
 * strategy enables signals, events are routed to the collection's _signals collection. Otherwise,
 * enabling creates a dedicated search-logs Solr collection whose layout comes from layered
 * configuration, and links it as a dependency of the primary collection. Disabling with purge
 * deletes that dedicated collection and removes the link. Without purge, disabling changes
 * nothing.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Optional;
import com.ixsadex.apollo.client.resources.SearchLogsClientResource;
import com.ixsadex.apollo.common.SearchLogsConstants;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.CollectionStore;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.Date;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName(value = "searchLogs")
@Path("/searchLogs")
public class SearchLogsResource extends AbstractResource implements SearchLogsClientResource {

  private static final Logger LOG = LoggerFactory.getLogger(SearchLogsResource.class);
  private ConfigurationComponent config;
  private final CollectionComponent cache;
  private final CollectionManager collectionManager;
  private final CollectionStore collectionStore;
  private final LinkManager linkManager;

  @Inject
  public SearchLogsResource(ConfigurationComponent config,
                            CollectionComponent cache,
                            CollectionManager collectionManager,
                            CollectionStore collectionStore,
                            ServiceInstanceFactory serviceInstanceFactory,
                            LinkManager linkManager) {
    super(serviceInstanceFactory);
    this.config = config;
    this.cache = cache;
    this.collectionManager = collectionManager;
    this.collectionStore = collectionStore;
    this.linkManager = linkManager;
  }

  @POST
  @Path("_changed")
  @Consumes(MediaType.APPLICATION_JSON)
  @Timed
  public void changeCallback(Feature feature) throws RESTError {
    LOG.info(feature.name+" feature for "+feature.collectionId+" was changed; enabled? "+
        feature.enabled+"; params="+feature.params);

    // A failed lookup becomes a 500, while an absent collection only logs a warning and returns.
    Optional<Collection> collectionOption = null;
    try {
      collectionOption = cache.getCollection(feature.collectionId);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Unable to read collection " + feature.collectionId, e);
    }

    if (collectionOption.isPresent()) {
      Collection collection = collectionOption.get();

      // When signals are enabled, search log events go to the signals collection,
      // which is not created or deleted here.
      boolean signalsEnabled = signalsEnabledOnFeature(feature);
      LOG.info("Index search log events into signals for "+collection.id+"? "+signalsEnabled);
      // For example, collection "products" with signals enabled targets "products_signals";
      // otherwise the configuration component supplies the name.
      String searchLogsCollectionName = (signalsEnabled) ? collection.id+"_signals" :
          config.getSearchLogsCollectionName(collection.id);
      String searchLogsClusterName = config.getSearchLogsClusterName(collection.id);

      MapConfiguration featureParamConfig = new MapConfiguration(feature.params);
      // Apache Commons Configuration splits values on commas by default, so disabling that keeps
      // comma-containing feature parameters as single strings.
      featureParamConfig.setDelimiterParsingDisabled(true);

      FusionResource searchLogsResource = FusionResource.collection(searchLogsCollectionName);
      FusionResource primaryResource = FusionResource.collection(feature.collectionId);
      // The link runs from the primary collection to the search-logs collection and is built for
      // both branches, so create and purge refer to the same link.
      Link link = Link.create(primaryResource, searchLogsResource, LinkType.DependsOn);

      if (feature.enabled) {
        // if enabled true, create the collection
        try {
          // If the store already holds the name, nothing is created or linked; in signals mode
          // with no existing item, nothing happens either.
          if (!collectionStore.hasItem(searchLogsCollectionName)) {
            if (!signalsEnabled) {
              int commitWithin = config.solrCommitWithin;
              Collection searchLogsCollection = new Collection(searchLogsCollectionName,
                  new Date(),
                  searchLogsClusterName, commitWithin, null, null);
              searchLogsCollection.type = Collection.CollectionType.SEARCHLOGS;
              searchLogsCollection.setRelatedCollectionId(feature.collectionId);

              // Sources are ordered from highest to lowest priority: feature params, the
              // per-collection subset, the searchlogs default subset, then the cluster's subset.
              collectionManager.configureCollectionLayout(searchLogsCollection, searchLogsClusterName,
                  new Configuration[]{
                      featureParamConfig, // highest priority 1st
                      config.getConfiguration().subset("com.ixsadex.apollo.solr.searchlogs." + searchLogsCollectionName),
                      config.getConfiguration().subset("com.ixsadex.apollo.solr.searchlogs.default"),
                      config.getConfiguration().subset(searchLogsClusterName) // lowest configuration priority last
                  });

              collectionManager.createCollection(searchLogsCollection, false);
              // The link is added only after the collection is created; if creation throws, no
              // link is added.
              linkManager.addLinkIfNotExists(link);
            }
          } else {
            LOG.debug("Solr collection {} already exists, nothing to do", searchLogsCollectionName);
          }
        } catch (Exception e) {
          String error = "Unable to create " + feature.name + " collection";
          LOG.error(error, e);
          // Any failure while checking, configuring, creating or linking is logged and reported as
          // a 500.
          throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, error, e);
        }
      } else {

        Boolean purge = false;
        // Parsed the same way as elsewhere: only a value whose string form is "true" in any case
        // turns purge on.
        if (feature.params.get("purge") != null)
          purge = Boolean.parseBoolean(feature.params.get("purge").toString());

        if (purge) {
          try {
            // Existence is checked against the collection cache here, unlike the store check in
            // the enable path.
            if (cache.hasCollection(searchLogsCollectionName)) {
              if (!signalsEnabled) {
                collectionManager.deleteCollection(searchLogsCollectionName, true, false, false, IfMatchHeader.DEFAULT.toInt());
              }
            } else {
              LOG.debug("No Solr collection {}, nothing to do", searchLogsCollectionName);
            }
            // The link is removed whenever purge is set, even when the collection was absent or
            // signals mode skipped the deletion.
            linkManager.deleteLink(link);
          } catch (Exception e) {
            String error = "Unable to delete " + feature.name + " collection";
            LOG.error(error, e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, error, e);
          }
        }
      }
    } else {
      LOG.warn("We don't know about collection {}, nothing to do", feature.collectionId);
    }
  }

  /**
   * A missing strategy parameter counts as signals enabled, so by default search logs go to the
   * signals collection; otherwise SearchLogsConstants decides from the strategy value.
   */
  private boolean signalsEnabledOnFeature(Feature f) {
    return f.params.containsKey("strategy") ? SearchLogsConstants.signalEnabled(f.params.get("strategy")) : true;
  }
}
