/*
 * Maintains and serializes per-entity co-occurrence counts. getNewCooccurrenceMap builds a
 * size-bounded cache from an entity key to a map of co-occurring entities. For each event's entity
 * map, updateCooccurrenceCounts bumps every primary entity's "aggr_count_i" tally and the counts
 * of the other entities that appeared alongside it. getJSONDocumentFromEntityMap later turns one
 * cached entry into a flat field map, grouping neighbours by type and mapping each type to a field
 * name through FieldUtils. Entity keys carry the entity text and its type, split by
 * EntityFrequency.getKeyElements, and the shared skip list keeps timestamp and count fields out of
 * both paths.
 */
package com.ixsadex.apollo.service.aggregation.em.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.ixsadex.apollo.common.chars.BytesCharSequence;
import com.ixsadex.apollo.common.util.QueryUtils;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.graphs.FieldUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CooccurrenceUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CooccurrenceUtils.class);
    private static final String TITLE_SUFFIX = ":title_s";
    /**
     * Keys whose text is "null" are ignored as both primary and adjacent entities in
     * updateCooccurrenceCounts.
     */
    private static final BytesCharSequence NULL = BytesCharSequence.of("null");

    private CooccurrenceUtils() {
    }

    /**
     * When the cache exceeds maxCacheSize it evicts entries and passes them to the listener, which
     * is where counts leave the cache. Stats are recorded for monitoring. A lookup of an unseen
     * key loads an empty map, so get never returns null.
     */
    public static LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> getNewCooccurrenceMap(int
                                                                                                              maxCacheSize, RemovalListener<CharSequence, Map<CharSequence, EntityFrequency>>
                                                                                                              listener) {
        return CacheBuilder.newBuilder().maximumSize(maxCacheSize).removalListener(listener).recordStats().build(new
                                                                                                                         CacheLoader<CharSequence, Map<CharSequence, EntityFrequency>>() {
                                                                                                                             @Override
                                                                                                                             public Map<CharSequence, EntityFrequency>
                                                                                                                             load(CharSequence key) {
                                                                                                                                 return new HashMap<CharSequence,
                                                                                                                                         EntityFrequency>(2);
                                                                                                                             }
                                                                                                                         });
    }

    /**
     * Reserved entry in each co-occurrence map. Its entity and type are both this key, so
     * getJSONDocumentFromEntityMap can tell it apart from real neighbours by type.
     */
    private static final BytesCharSequence AGGR_COUNT_KEY = BytesCharSequence.of("aggr_count_i");

    /**
     * Event metadata types that are not entities. Keys of these types are neither counted nor
     * serialized.
     */
    private static final Set<String> skipFields =
            new HashSet<>(Arrays.asList("count_i", "timestamp_tdt", "timestamp_dt"));

    /**
     * Every entity in one event counts the others. Example: event 1 holds A and B, so A's map
     * becomes {aggr:1, B:1} and B's becomes {aggr:1, A:1}. Event 2 holds A and C, so A's map
     * becomes {aggr:2, B:1, C:1}. The aggregate entry thus counts the events the entity appeared
     * in.
     */
    public static void updateCooccurrenceCounts(Map<CharSequence, EntityFrequency> entityFrequencyMap,
                                                LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> entityCooccurrenceMap) {

        for (Map.Entry<CharSequence, EntityFrequency> entry : entityFrequencyMap.entrySet()) {
            final BytesCharSequence entityKey = BytesCharSequence.of(entry.getKey());
            if (entityKey != null && !entityKey.equals(NULL)) {
                List<CharSequence> keyElements = EntityFrequency.getKeyElements(entityKey);

                // The second key element is the type; the first is the entity text, as
                // getJSONDocumentFromEntityMap reads them.
                String type = keyElements.get(1).toString();
                if (!skipFields.contains(type)) {
                    Map<CharSequence, EntityFrequency> cooccurringEntitiesMap;
                    try {
                        cooccurringEntitiesMap = entityCooccurrenceMap.get(entityKey);
                    } catch (ExecutionException exception) {
                        // The loader only allocates a map, so a failure here is surfaced unchecked
                        // rather than forcing callers to handle ExecutionException.
                        throw new IllegalStateException(exception);
                    }

                    EntityFrequency aggrCount = cooccurringEntitiesMap.get(AGGR_COUNT_KEY);
                    if (aggrCount == null) {
                        cooccurringEntitiesMap.put(AGGR_COUNT_KEY, new EntityFrequency(AGGR_COUNT_KEY, 1,
                                AGGR_COUNT_KEY));
                    } else {
                        aggrCount.incrementAndGet();
                    }

                    for (Map.Entry<CharSequence, EntityFrequency> mapEntry : entityFrequencyMap.entrySet()) {
                        CharSequence adjacentEntityKey = BytesCharSequence.of(mapEntry.getKey());
                        if (adjacentEntityKey != null && !adjacentEntityKey.equals(NULL) &&
                                !adjacentEntityKey.equals(entityKey)) { // skip the "primary" entity
                            if (cooccurringEntitiesMap.containsKey(adjacentEntityKey)) {
                                // The cached map is mutated in place, so the increment lands in
                                // the cache entry without a put.
                                cooccurringEntitiesMap.get(adjacentEntityKey).incrementAndGet();
                            } else {
                                EntityFrequency entityFrequency = mapEntry.getValue();
                                // A new neighbour copies entity and type from this event's
                                // frequency but starts at 1, not at that frequency's value.
                                EntityFrequency adjacentEntityFrequency =
                                        new EntityFrequency(entityFrequency.getEntity(), 1,
                                                entityFrequency.getType());
                                cooccurringEntitiesMap.put(adjacentEntityKey, adjacentEntityFrequency);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an empty map when the key does not split into exactly two elements or its type is in
     * the skip list. When no ID can be made, it returns the query_orig_s field at most. Otherwise
     * it holds entity_id_s, entity_type_s, aggr_count_i and one field per mappable co-occurring
     * type.
     */
    public static Map<String, Object> getJSONDocumentFromEntityMap(CharSequence entityKey,
                                                                   Map<CharSequence, EntityFrequency>
                                                                           entityFrequenciesMap,
                                                                   int maxElementsPerField,
                                                                   boolean prefixedCounts) {
        Map<String, Object> jsonDocument = new HashMap<>(5);
        List<CharSequence> keyElements = EntityFrequency.getKeyElements(entityKey);

        if (keyElements.size() == 2) {
            String entity = keyElements.get(0).toString();
            String type = keyElements.get(1).toString();
            String entityUUID = entity;

            final String sourceField = type.trim();
            if (!skipFields.contains(sourceField)) {
                // Query entities are identified by a UUID from QueryUtils instead of the raw text,
                // which is kept in query_orig_s.
                if (sourceField.equals("query_s")) {
                    jsonDocument.put("query_orig_s", entity);
                    entityUUID = QueryUtils.getQueryUUID(entity.toString());
                }

                if (null == entityUUID || entityUUID.equals("")) {
                    LOG.warn("Unable to generate valid ID for entity key: " + entityKey);
                } else {
                    jsonDocument.put("entity_id_s", entityUUID);
                    jsonDocument.put("entity_type_s", type);

                    // Sorting before grouping keeps each per-type list in FREQUENCY_ORDER, which
                    // the truncation and the first-value choice below rely on.
                    EntityFrequency[] entityFrequencies =
                            EntityFrequency.getSortedArrayFromCharSequenceMap(entityFrequenciesMap,
                                    EntityFrequency.FREQUENCY_ORDER);

                    Map<CharSequence, List<EntityFrequency>> cooccurringEntities = new HashMap<>();

                    for (EntityFrequency entityFrequency : entityFrequencies) {
                        CharSequence entityType = entityFrequency.getType();
                        if (cooccurringEntities.containsKey(entityType)) {
                            cooccurringEntities.get(entityType).add(entityFrequency);
                        } else {
                            // add 1st entry
                            List<EntityFrequency> entities = new ArrayList<>(2);
                            entities.add(entityFrequency);
                            cooccurringEntities.put(entityType, entities);
                        }
                    }

                    for (Map.Entry<CharSequence, List<EntityFrequency>> cooccur : cooccurringEntities.entrySet()) {
                        List<EntityFrequency> cooccurringEntityFrequencies = cooccur.getValue();
                        CharSequence cooccurType = cooccur.getKey();
                        if (cooccurType.equals(AGGR_COUNT_KEY)) {
                            // Only the reserved aggregate entry carries this type, so the sum is
                            // normally that single count.
                            int cnt = 0;
                            // accumulate the aggregated counts for all the entity frequencies of this primary
                            // entity
                            for (EntityFrequency ef : cooccurringEntityFrequencies) {
                                cnt += ef.get();
                            }
                            jsonDocument.put("aggr_count_i", cnt);
                        } else {
                            final String cooccurTypeStr = cooccurType.toString();
                            // Field names depend on both the neighbour's type and the primary's
                            // type. A null or empty name drops that type from the document.
                            String solrFieldName = FieldUtils.getSolrFieldName(cooccurTypeStr, sourceField);

                            if (null != solrFieldName && !solrFieldName.equals("")) {
                                // A limit of zero or less keeps all entries. Example: a limit of 3
                                // and a list of 5 keeps the first 3 in sort order.
                                cooccurringEntityFrequencies = maxElementsPerField > 0 &&
                                        cooccurringEntityFrequencies.size() > maxElementsPerField ?
                                        cooccurringEntityFrequencies.subList(0, maxElementsPerField) :
                                        cooccurringEntityFrequencies;

                                // Names ending in "_ss" take all kept values. Any other name takes
                                // only the first entity in sort order.
                                if (solrFieldName.endsWith("_ss")) {
                                    EntityFrequency.storeEntityFrequencies(jsonDocument, solrFieldName,
                                            cooccurringEntityFrequencies, prefixedCounts);
                                } else { // capture just the first value:
                                    jsonDocument.put(solrFieldName,
                                            cooccurringEntityFrequencies.get(0).getEntity().toString());
                                }
                            }
                        }
                    }
                }
            }
        } else {
            LOG.warn("Invalid key string: " + entityKey);
        }
        return jsonDocument;
    }
}
