/*
 * Produces a weighted list of recommended document ids for the requesting user and leaves the
 * query message itself untouched. The collection comes from the stage configuration or else the
 * context's collection property. The stage returns early when that collection is unknown, its
 * signals feature is absent or disabled, or the request sets disableRecommendations to true.
 * Otherwise it asks the RecommendationClientResource for items related to the user_id parameter,
 * reads the related document id list from the first item, and turns that order into descending
 * weights between the configured bounds. The list is stored in the context under the configured
 * result key.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Optional;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.client.resources.RecommendationClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.RecommendationResponse;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.graphs.SolrElement;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactory;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.UserRecommendationStageConfig;
import com.tinkerpop.blueprints.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query stage that fetches user-to-item recommendations from the recommendation API and stores the weighted
 * document ids in the context under the configured result key.
 */
@AutoDiscover(type = "user-recommendation", factory = UserRecommendationStage.Factory.class)
public class UserRecommendationStage extends QueryStage<UserRecommendationStageConfig> {
    private static Logger LOG = LoggerFactory.getLogger(UserRecommendationStage.class);

    private final CollectionComponent collectionComponent;
    private final ClientComponent clientComponent;

    @Inject
    public UserRecommendationStage(@Assisted StageAssistFactoryParams params, CollectionComponent collectionComponent, ClientComponent clientComponent) {
        super(params);
        this.collectionComponent = collectionComponent;
        this.clientComponent = clientComponent;
    }

    @Override
    public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
        String collectionId = getConfiguration().getCollection();

        if (collectionId == null) {
            collectionId = context.getProperty("collection", String.class);
        }

        if (collectionId == null) {
            // A missing collection id fails the stage, whereas an unknown collection or a disabled
            // signals feature below just returns the message.
            throw new IllegalStateException("Missing required 'collection' property");
        }

        // Do nothing if there is no collection.
        Optional<Collection> collectionOptional = collectionComponent.getCollection(collectionId);
        if (!collectionOptional.isPresent()) {
            return message;
        }

        // Do nothing if the signals feature is not enabled
        Collection collection = collectionOptional.get();
        Optional<Feature> signalsFeature = collection.getFeature("signals");

        if (!signalsFeature.isPresent() || !signalsFeature.get().enabled) {
            return message;
        }

        Integer numRecs = getConfiguration().getNumRecommendations();
        String aggrType = getConfiguration().getAggrType();
        // parseBoolean yields false for an absent parameter, so recommendations stay on unless the
        // request sends true, in any letter case.
        boolean disabled = Boolean.parseBoolean(message.request.getFirstParam("disableRecommendations"));
        if (disabled) {
            return message;
        }

        LOG.info("StageConfig = " + getConfiguration().toString());

        // Get recommendations
        Optional<RecommendationClientResource> maybeResource = clientComponent.getResourceClient(RecommendationClientResource.class);

        // Weight bounds default to 10 and 1 when unset; both feed the linear scale below.
        Double maxWeight = getConfiguration().getMaxPosWeight();
        if (maxWeight == null) {
            maxWeight = 10d;
        }

        Double minWeight = getConfiguration().getMinPosWeight();
        if (minWeight == null) {
            minWeight = 1d;
        }

        if (maybeResource.isPresent()) {
            try {
                RecommendationClientResource resource = maybeResource.get();
                String userId = message.request.getFirstParam("user_id");
                if (userId == null) {
                    LOG.info("no userID passed in; cannot retrieve recommendations");
                    // Without a user id an empty list is stored under the result key, whereas a
                    // missing resource or a REST error stores nothing.
                    context.setProperty(getConfiguration().getResultKey(), Collections.emptyList());
                    return message;
                }
                RecommendationResponse<Map<String, Object>> recResponse = resource.getRelatedItems(collectionId, userId, aggrType, numRecs);
                // Convert the document-based result (map output) to an id-based result
                List<DocumentResult> results = new ArrayList<>(recResponse.getItems().size());
                List<Map<String, Object>> items = recResponse.getItems();
                // An empty reply likewise stores the empty list before returning.
                if (items.isEmpty()) {
                    context.setProperty(getConfiguration().getResultKey(), results);
                    return message;
                }
                // Only the first returned item is read; its related-ids property holds the ordered
                // recommendations.
                Map<String, Object> item = items.get(0);
                String elementID = SolrElement.getElementID(item);
                Element result = new SolrVertex(item, elementID);

                Object recs = result.getProperty("related_"+ FieldUtils.DOCIDS + "_ss");
                if (recs != null) {
                    // The property is cast unchecked to a collection of strings; a value of any
                    // other type fails with ClassCastException here or in the loop.
                    java.util.Collection<String> recColl = (java.util.Collection<String>) recs;
                    int count = recColl.size();
                    int i = 0;
                    for (String docId : recColl) {
                        // dumb linear scale, depending on how many are in the list
                        double weight = maxWeight - ((maxWeight - minWeight) + 1) * ((double)i / (double)count);
                        results.add(new DocumentResult(docId, weight));
                        i++;
                    }
                }
                // Inject the recommendations into the context object
                context.setProperty(getConfiguration().getResultKey(), results);
            } catch (RESTError e) {
                // REST failures are logged and the message returned without setting the result
                // key.
                LOG.warn("Could not retrieve recommendations", e);
            }

        } else {
            LOG.debug("Recommendation resource not yet available. Returning message unaltered");
        }

        return message;
    }

    @Override
    public Class<UserRecommendationStageConfig> getStageConfigClass() {
        return UserRecommendationStageConfig.class;
    }

    /**
     * Assisted-injection factory type named in the AutoDiscover annotation; it adds nothing to
     * StageAssistFactory.
     */
    public interface Factory extends StageAssistFactory<QueryRequestAndResponse, UserRecommendationStage> {
    }
}
